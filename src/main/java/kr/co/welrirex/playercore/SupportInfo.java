/*
 * Requests from CoreLib, refilled each frame; each set or show flag says whether its paired value
 * should be acted on.
 */
package kr.co.welrirex.playercore;

class SupportInfo {
    public boolean showUrl;
    public String url;

    public boolean setPreserveAspectRatio;
    public boolean preserveAspectRatio;

    public boolean setShowAppLayer;
    public boolean showAppLayer;

    public boolean showAppLaunchUrl;
    public String appLaunchUrl;
}
