/*
 * Shows one image together with a faded reflection strip beneath it. The two ImageViews are looked
 * up in onFinishInflate, so a bitmap can only be set once the view has been inflated from layout;
 * setParams decodes from a resource id or a file path and hands the result to setBitmap, which
 * ignores a null bitmap.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrarex.kaka.R;

public class FlyItemsView extends LinearLayout {

	ImageView image;
	ImageView shadow;
	int id;
	Bitmap bitmap;
	String path;

	public FlyItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	private void init(){
		image = (ImageView) findViewById(R.id.shareflys_item);
		shadow = (ImageView) findViewById(R.id.shareflys_item_shadow);
	}

	public FlyItemsView(Context context) {
		super(context);
	}

	public void setParams(int id) {
		this.id = id;
		Bitmap img = BitmapFactory.decodeResource(getResources(), id);
		setBitmap(img);
	}

	public void setParams(String path) {
		Bitmap img = BitmapFactory.decodeFile(path);
		setBitmap(img);
	}

	public void setBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
			shadow.setImageBitmap(getShadow(bitmap));
		}
	}
	
	/**
	 * Builds the reflection from the bottom quarter of the image: for a 200x100 bitmap that is the
	 * strip from y 75, 25 pixels high, copied through m and drawn onto a new 200x25 ARGB_8888
	 * bitmap with a white gradient shader and alpha 80. h/4 is integer division, so an image under
	 * 4 pixels high gives a zero height, which createBitmap rejects.
	 */
	private Bitmap getShadow(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix m = new Matrix();
		m.preScale(1, -1);
		m.setRotate(180);
		Bitmap shadow = Bitmap.createBitmap(bitmap, 0, h*3/4,w, h/4, m, false);
		Bitmap shadowBimap = Bitmap.createBitmap(w, h/4, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(shadowBimap);
		Paint p = new Paint();
		LinearGradient shader = new LinearGradient(0, 0, w, h/4, 0x70ffffff, 0x00ffffff, Shader.TileMode.MIRROR);
		p.setShader(shader );
		p.setAntiAlias(true);
		p.setAlpha(80);
		Rect src = new Rect(0, 0, w, h/4);
		Rect dst = src;
		c.drawBitmap(shadow, src, dst, p);
		// Only the temporary crop is recycled; the caller's bitmap stays usable.
		shadow.recycle();
		return shadowBimap;
	}

}
