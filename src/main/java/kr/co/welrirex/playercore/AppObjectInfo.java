/*
 * Holds one app object's position, size, clip rectangle, opacity and visibility, and can copy and
 * compare them field by field. CoreLib.checkAppObjectInfo takes one of these as its dst argument.
 */
package kr.co.welrirex.playercore;

class AppObjectInfo implements Cloneable {
	public int x;
	public int y;
	public int width;
	public int height;
	
	public boolean clip;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	
	public float opacity;
	public boolean visible;
	
	public AppObjectInfo clone() {
		AppObjectInfo ret = new AppObjectInfo();
		
		ret.x = this.x;
		ret.y = this.y;
		ret.width = this.width;
		ret.height = this.height;
		
		ret.clip = this.clip;
		ret.clipX = this.clipX;
		ret.clipY = this.clipY;
		ret.clipWidth = this.clipWidth;
		ret.clipHeight = this.clipHeight;
		
		ret.opacity = this.opacity;
		ret.visible = this.visible;
		
		return ret;
	}
	
	/**
	 * This overloads Object.equals rather than overriding it, so hash-based collections and
	 * equals(Object) callers still compare identity. Opacity is compared exactly with ==.
	 */
	public boolean equals(AppObjectInfo rhs) {
		return (this.x == rhs.x) && (this.y == rhs.y) && (this.width == rhs.width) && (this.height == rhs.height)
				&& (this.clip == rhs.clip) && (this.clipX == rhs.clipX) && (this.clipY == rhs.clipY)
				&& (this.clipWidth == rhs.clipWidth) && (this.clipHeight == rhs.clipHeight)
				&& (this.opacity == rhs.opacity) && (this.visible == rhs.visible);
	}
}
