/*
 * Shows a popup listing share targets. When the view is created it builds one ShareItemView per
 * ShareItem through ShareItemAdapter and adds each to a LinearLayout. show(shareData) stores the
 * data as the dialog's arguments. When an item is clicked, the arguments are attached to that
 * item, the plain listener and the ShareHandler are told if set, and the dialog closes.
 */
package com.cyrarex.kaka.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrarex.kaka.R;

import java.util.List;

/**
 * 分享窗口
 * 
 */
public class ShareDialog extends PoupDialog implements OnItemClickListener,
		View.OnClickListener, View.OnTouchListener {

	private final static String TAG = ShareDialog.class.getSimpleName();

	List<ShareItem> list;

	OnItemClickListener listener;

	ShareHandler shareHandler;

	ShareItemAdapter adapter;

	/**
	 * This constructor routes clicks to a ShareHandler and the next one routes them to a plain
	 * listener. setOnItemClickListener can add a listener later, so both may be notified.
	 */
	public ShareDialog(Context context, ShareHandler shareHandler,
			List<ShareItem> list) {
		super(context);
		this.shareHandler = shareHandler;
		this.list = list;
	}

	public ShareDialog(Context context, OnItemClickListener listener,
			List<ShareItem> list) {
		super(context);
		this.listener = listener;
		this.list = list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The dialog is passed as the adapter's listener, so every item click comes back to
		// onItemClick below.
		adapter = new ShareItemAdapter(getContext(), this, list);
		View view = inflater.inflate(R.layout.dialog_share, container);
		onCreate(view);
		return view;
	}

	private void onCreate(View view) {
		LinearLayout linear = (LinearLayout) view.findViewById(R.id.linear);
		ViewGroup anchor = (ViewGroup) view.findViewById(R.id.scroll);
		Button cancel = (Button) view
				.findViewById(R.id.btn_actionSheet_shareselector_cancel);
		cancel.setOnClickListener(this);
		cancel.setOnTouchListener(this);
		int count = adapter.getCount();
		// Each view is added straight into the layout instead of through an AdapterView, so all
		// items are built at once. The scroll container is passed as the parent so each view can
		// size itself against that container's width.
		for (int i = 0; i < count; i++) {
			View itemView = adapter.getView(i, null, anchor);
			linear.addView(itemView);
		}
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		listener = l;
	}

	/**
	 * The data stored here is read back with getArgs when an item is clicked.
	 */
	public void show(Object shareData) {
		super.show();
		setArguments(shareData);
	}

	@Override
	public void onItemClick(ShareItem item) {
		if (item != null) {
			// The share data is attached to the chosen item before anyone is told about it.
			// ShareHandler's generateContent and getSinaPicPath read it from the item.
			item.setShareData(getArgs());
		}

		if (listener != null)
			listener.onItemClick(item);

		if (shareHandler != null) {
			shareHandler.onItemClick(item);
		}
		dismiss();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.btn_actionSheet_shareselector_cancel)
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				break;
			case MotionEvent.ACTION_MOVE:

				break;
			case MotionEvent.ACTION_UP:

				break;
			}
		return false;
	}
}
