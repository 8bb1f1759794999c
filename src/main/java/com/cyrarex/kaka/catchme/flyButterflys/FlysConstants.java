/*
 * Holds the butterfly templates in a random order shuffled when the class loads. A gallery
 * position is mapped through flys to a template index, then to either a drawable resource or the
 * asset file flytemplate plus that index plus .png.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;

import java.io.IOException;
import java.util.Random;

public class FlysConstants {

	/**
	 * 
	 * 需要是png格式
	 * */
	private static int[] FLY_TEMPLATES = new int[] { R.drawable.flytemplate0,
			R.drawable.flytemplate1, R.drawable.flytemplate2,
			R.drawable.flytemplate3, R.drawable.flytemplate4 };

	private static int[] flys;

	static {
		randomInit();
	}

	/**
	 * Fills flys with 0 to size-1 and shuffles it in place by swapping each slot i with a random
	 * slot from i to size-1; with 5 templates, slot 0 may take any of 5 values and slot 4 only
	 * itself. Calling it again reorders every later lookup.
	 */
	public static void randomInit() {
		int size = getFlysSize();
		flys = new int[size];
		int i = 0;
		for (i = 0; i < size; i++) {
			flys[i] = i;
		}
		int p, r;
		for (i = 0; i < size; i++) {
			p = i + new Random().nextInt(size - i);
			r = flys[i];
			flys[i] = flys[p];
			flys[p] = r;
		}
	}

	/**
	 * position must lie in 0 to getFlysSize()-1, or the array access throws.
	 */
	public static Bitmap getBitmapByPosition(int position) {
		int p = flys[position];
		int id = FLY_TEMPLATES[p];
		Bitmap bitmap = BitmapFactory.decodeResource(KakaApplication
				.getContext().getResources(), id);
		return bitmap;
	}
	
	public static Bitmap getTemplateBitmapByPosition(int position) {
		Bitmap template = null;
		int p = flys[position];
		// A missing or unreadable asset is only printed, and the method then returns null.
		try {
			template = BitmapFactory.decodeStream(KakaApplication
					.getContext().getResources().getAssets().open("flytemplate"+p+".png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return template;
	}

	public static int getFlysSize() {
		return FLY_TEMPLATES.length;
	}

}
