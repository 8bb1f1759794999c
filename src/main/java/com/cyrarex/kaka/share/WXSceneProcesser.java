/*
 * Reuses WXProcesser unchanged, except that every share method passes scene 1 instead of 0 to the
 * inherited *Impl methods.
 */
package com.cyrarex.kaka.share;

import android.content.Context;

public class WXSceneProcesser extends WXProcesser {
	
	public WXSceneProcesser(Context context) {
		super(context);
	}

	@Override
	public void shareContent(Context context, String content) {
		shareContentImpl(content, 1);
	}

	@Override
	public void shareContentWithPic(Context context, String content,
			String imgPath) {
		shareContentWithPicImpl(context, content, imgPath, 1);
	}

	@Override
	public void sharePic(String picPath) {
		sharePicImpl(picPath, 1);
	}
}
