/*
 * Fills the shared detail layout with a joke taken from the object pool entry for this class.
 * onCreate finds the pooled CMButterflyModel and checks that it is type 4 holding a CMJokeModel.
 * It then shows the title, preview image and joke text, and turns the detail button into a share
 * button that hands the joke text to CMJokeContentShareButtonOnClickListener. A failed check
 * returns early and leaves the base layout's defaults.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.butterflydetail.listener.CMJokeContentShareButtonOnClickListener;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMJokeModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Detail screen for a joke butterfly (type 4): the joke's title and text, which the detail button
 * sends on by text message.
 */
public class CMJokeButterflyDetailActivity extends CMBaseButterflyDetailActivity {

	private TextView jokeTitleView;
	private TextView jokeContentView;

	private ImagePoolBinder mImgPoolBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lotteryDetailContainer.addView(inflater.inflate(R.layout.cm_frame_butterfly_detail_joke, null));

		jokeTitleView = (TextView) findViewById(R.id.butterfly_detail_joke_title);
		jokeContentView = (TextView) findViewById(R.id.butterfly_detail_joke_content);

		// Loads the preview image and is destroyed in onDestroy.
		mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, "cm_joke_detail", (Application) KakaApplication.getContext(), 1, 0);

		// The pool entry holds the activity and the butterfly; only the butterfly is shown.
		ArrayList<Object> info = (ArrayList<Object>) CMObjectPool.getObject(getClass());
		if (info == null) {
			return;
		}
		CMButterflyModel butterfly = null;
		for (Object o : info) {
			// The match is on the exact class, so subclasses are skipped, and the last matching
			// entry wins.
			if (o.getClass().equals(CMButterflyModel.class)) {
				butterfly = (CMButterflyModel) o;
			}
		}
		if (butterfly == null || butterfly.type != 4 || !(butterfly.lotteryModel instanceof CMJokeModel)) {
			return;
		}
		CMJokeModel joke = (CMJokeModel) butterfly.lotteryModel;

		if (butterfly.name != null) {
			titleView.setText(butterfly.name);
		}
		if (butterfly.uri2 != null) {
			mImgPoolBinder.setImageDrawable(butterfly.uri2, butterflyPreview);
		}
		// Once the expiry time has passed, the date tag switches to the expired image; a butterfly
		// with no expiry date keeps the default tag.
		if (butterfly.expiredDate != null && new Date().after(butterfly.expiredDate)) {
			dateTagImageView.setImageResource(R.drawable.cm_butterflydetaildatetag2);
		}
		jokeTitleView.setText(joke.jokeTitle);
		jokeContentView.setText(joke.jokeContent);
		lotteryDetailButton.setText(R.string.butterfly_detail_btn_share);
		lotteryDetailButton.setOnClickListener(new CMJokeContentShareButtonOnClickListener(this, joke.jokeContent));
	}

	@Override
	protected void onDestroy() {
		mImgPoolBinder.destroy();
		super.onDestroy();
	}
}
