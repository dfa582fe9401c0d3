/*
 * Draws a bitmap stretched over the whole view, or a solid black rectangle when no bitmap is set.
 */
package kr.co.welrirex.playercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class MImageView extends View {
	
	
	Bitmap mBitmap = null;
	Paint mPaint = new Paint();
	Rect dstRect;
	Rect srcRect;
	 
	MImageView(Context context) {
		super(context);
		
		// Opaque black is the fill colour used when there is no bitmap; right and bottom are set
		// on every draw.
		mPaint.setARGB(255, 0, 0, 0);
		dstRect=new Rect();
		dstRect.top = 0;
		dstRect.left = 0;
	}
	
	void setImageBitmap(Bitmap bitmap) {
		mBitmap=bitmap;
		if (mBitmap!=null) {
			srcRect = new Rect(0,0, mBitmap.getWidth(),mBitmap.getHeight());
		}
		// Filtering smooths the scaled bitmap only while one is set; after null, onDraw takes the
		// fill branch.
		mPaint.setFilterBitmap(bitmap!=null);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		dstRect.right=getWidth();
		dstRect.bottom=getHeight();
		if (mBitmap!=null) {
			canvas.drawBitmap(mBitmap, srcRect, dstRect, mPaint);
		}
		else {
			canvas.drawRect(dstRect, mPaint);
		}
	}
	


}
