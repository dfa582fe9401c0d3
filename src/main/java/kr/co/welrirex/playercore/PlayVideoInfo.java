/*
 * Value holder for a requested video: its mode, pixel region, path and playback options, filled by
 * CoreLib and copied between frames by the renderer.
 */
package kr.co.welrirex.playercore;

class PlayVideoInfo {
    public int mode = ModeNone;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public String path;
    public boolean showControls = false;

    public boolean isUrl = false;
    public int id;
    public float startTime;

    public static final int ModeNone = 0;
    public static final int ModeRegion = 1;
    public static final int ModeFullscreen = 2;
    public static final int ModeStop = 3;
    
    /**
     * Exclusive edges: x 10 with width 100 gives right 110.
     */
    public int right() { return x + width; }
    public int bottom() { return y + height; }

    /**
     * A URL path is used as is; a relative path is joined to dir, so dir "/docs" and path "a.mp4"
     * give "/docs/a.mp4".
     */
    public String getFullPath(String dir) { return isUrl ? path : dir + "/" + path; }

    public void set(PlayVideoInfo rhs) {
        mode = rhs.mode;
        x = rhs.x;
        y = rhs.y;
        width = rhs.width;
        height = rhs.height;
        path = rhs.path;
        showControls = rhs.showControls;
        isUrl = rhs.isUrl;
        id = rhs.id;
        startTime = rhs.startTime;
    }

    public boolean isSameRegion(PlayVideoInfo rhs) {
        return x == rhs.x && y == rhs.y && width == rhs.width && height == rhs.height;
    }

    public boolean isSameState(PlayVideoInfo rhs) {
        return isSameRegion(rhs) && mode == rhs.mode;
    }
}
