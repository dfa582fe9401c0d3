/*
 * Surface view that decodes one fixed PNG file when built and draws it at the top-left corner in
 * onDraw; it also sets that bitmap on an ImageView it creates.
 */
package kr.co.welrirex.playercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.widget.ImageView;

public class MTopView extends SurfaceView {
	
	Bitmap mBitmap;
	ImageView mImageView;

	public MTopView(Context context) {
		super(context);
		
		mImageView = new ImageView(context);
		
		mBitmap = BitmapFactory.decodeFile("/mnt/sdcard/Player4UX/Document/f94.png");
		mImageView.setImageBitmap(mBitmap);
	}

	@Override
    protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, null);
    }
}
