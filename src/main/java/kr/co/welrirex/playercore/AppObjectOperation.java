/*
 * Plain record of one app-object operation, the element type of the array
 * CoreLib.checkAppObjectOperations returns. The int constant pairs give the values used for the
 * type, appObjectType and mode fields.
 */
package kr.co.welrirex.playercore;

class AppObjectOperation implements Cloneable{
	public static final int TypeUninit = 0;
	public static final int TypeInit = 1;
	
	public static final int AppImage = 0;
	public static final int AppWebContent = 1;
	
	public static final int ModeUrl = 0;
	public static final int ModeHtml = 1;
	
	public int type;
	public long id;
	public int x;
	public int y;
	public int width;
	public int height;
	public float opacity;
	public boolean visible;
	public int appObjectType;
	public String stringData;
	public int mode;
	
	/**
	 * Shallow copy: the new instance shares the stringData reference, which is harmless because
	 * String is immutable.
	 */
	public AppObjectOperation clone() {
		AppObjectOperation ret = new AppObjectOperation();
		
		ret.type = this.type;
		ret.id = this.id;
		ret.x = this.x;
		ret.y = this.y;
		ret.width = this.width;
		ret.height = this.height;
		ret.opacity = this.opacity;
		ret.visible = this.visible;
		ret.appObjectType = this.appObjectType;
		ret.stringData = this.stringData;
		ret.mode = this.mode;
		
		return ret;
	}
}
