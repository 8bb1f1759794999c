/*
 * Shows a dialog that cannot be dismissed by back or outside taps and asks the user to accept or
 * refuse data traffic. OK stores whether to show it again and signals the caller's Handler. Cancel
 * closes the whole activity.
 */
package com.cyrarex.kaka.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.Utils;

public class TrafficPromptDialogFragment extends KaDialogFragment implements
		View.OnClickListener {
	private Handler mHandler;
	private CheckBox mShowCheck;

	public static TrafficPromptDialogFragment newInstance() {
		TrafficPromptDialogFragment f = new TrafficPromptDialogFragment();
		// Not cancelable, so the dialog only closes through the OK or cancel button.
		f.setCancelable(false);
		return f;
	}
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A transparent window background lets the inflated layout draw its own dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		View v = inflater.inflate(R.layout.dialog_trafficprompt, container);

		mShowCheck = (CheckBox) v.findViewById(R.id.traffic_show);
		((Button) v.findViewById(R.id.traffic_ok)).setOnClickListener(this);
		((Button) v.findViewById(R.id.traffic_cancel)).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.traffic_ok:
			// A ticked box means do not show again, so the stored flag is its negation.
			Utils.saveNeedShowTraffic(!mShowCheck.isChecked());
			this.dismiss();
			// setHandler must be called before OK is pressed; the handler gets message 0 after 500
			// ms and is then dropped.
			mHandler.sendEmptyMessageDelayed(0, 500);
			mHandler = null;
			
			break;
		case R.id.traffic_cancel:
			this.getActivity().finish();
			break;
		default:
			break;
		}
	}
}
