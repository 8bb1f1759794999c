/*
 * Shows a parcel's trace in a list. onCreate reads the extras, puts company and number into a
 * header view, and hands the list of steps to SectionAdapter. For each step the adapter shows its
 * time, its description and how long ago it was. SectionAdapter reads the activity's mSections and
 * mInflater, so both are set before setAdapter is called.
 */
package com.cyrarex.kaka;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.kaka.express.ExpressResult;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * A parcel's trace as the mailtrace reply gave it: company and number on top, then each step,
 * newest first. Extras: "company", "expressno" and "section" (the ExpressResult's trace).
 */
public class ExpressActivity extends KakaLoadActivity {

	/**
	 * Null when the "section" extra is absent; getCount then gives zero rows and only the header
	 * shows.
	 */
	private ArrayList<ExpressResult.Section> mSections;
	private LayoutInflater mInflater;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place while the base class's
		// onCreate runs.
		Page_Name = "Page_Express";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express);
		mInflater = LayoutInflater.from(this);
		KakaTopNavView navView = (KakaTopNavView) findViewById(R.id.nav_express);
		navView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		mSections = (ArrayList<ExpressResult.Section>) intent.getSerializableExtra("section");
		ListView listView = (ListView) findViewById(R.id.activity_express_sections);
		View header = mInflater.inflate(R.layout.express_header, listView, false);
		((TextView) header.findViewById(R.id.activity_express_company)).setText(intent.getStringExtra("company"));
		((TextView) header.findViewById(R.id.activity_express_no)).setText(intent.getStringExtra("expressno"));
		// false makes the header unselectable; the adapter's positions start after the header, so
		// they index mSections directly.
		listView.addHeaderView(header, null, false);
		listView.setAdapter(new SectionAdapter());
	}

	private class SectionAdapter extends BaseAdapter {
		/**
		 * A time that does not fit this pattern makes parse throw ParseException in getView, and
		 * the since-now text is cleared.
		 */
		private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		@Override
		public int getCount() {
			return mSections == null ? 0 : mSections.size();
		}

		@Override
		public Object getItem(int position) {
			return mSections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SectionHolder holder;
			// Recycled rows carry their SectionHolder in the tag, so the three findViewById
			// lookups run only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_card_express, parent, false);
				holder = new SectionHolder();
				holder.tvSinceNow = (TextView) convertView.findViewById(R.id.express_listitem_sincenow);
				holder.tvTime = (TextView) convertView.findViewById(R.id.express_listitem_statustime);
				holder.tvDesc = (TextView) convertView.findViewById(R.id.express_listitem_statusdesc);
				convertView.setTag(holder);
			} else {
				holder = (SectionHolder) convertView.getTag();
			}
			ExpressResult.Section section = mSections.get(position);
			holder.tvTime.setText(section.time);
			holder.tvDesc.setText(section.desc);
			try {
				// The parsed time goes to Utils.history_SinceNow as milliseconds; tvTime still
				// shows the raw string whether or not the parse succeeds.
				holder.tvSinceNow.setText(Utils.history_SinceNow(mFormat.parse(section.time).getTime()));
			} catch (ParseException e) {
				// Clearing is needed for recycled rows, which would otherwise keep the since-now
				// text of the step they showed before.
				holder.tvSinceNow.setText(null);
			}
			return convertView;
		}
	}

	private static class SectionHolder {
		TextView tvSinceNow;
		TextView tvTime;
		TextView tvDesc;
	}
}
