/*
 * Shows a product's properties as name and value rows, taken from a Parcelable array passed in the
 * intent under "prop". The left button of the top bar closes the page.
 */
package com.cyrarex.kaka;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.kaka.mtop.model.ProductProperty;
import com.cyrarex.kaka.view.KakaTopNavView;

public class PropertiesActivity extends KakaLoadActivity {

	private ProductProperty[] mProps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Page_Name = "Page_Product_Parameter";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_properties);
		KakaTopNavView navView = (KakaTopNavView) findViewById(R.id.nav_props);
		navView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The extra must be present. A Parcelable[] cannot be cast to ProductProperty[], so the
		// elements are copied with arraycopy, which checks the type of each element as it copies.
		Parcelable[] parcels = getIntent().getParcelableArrayExtra("prop");
		mProps = new ProductProperty[parcels.length];
		System.arraycopy(parcels, 0, mProps, 0, parcels.length);

		ListView propertyListView = (ListView) findViewById(R.id.propertieslist);
		propertyListView.setAdapter(new PropertiesAdapter(this));
	}

	private class PropertiesAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public PropertiesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// With no properties the list is simply empty.
			return mProps == null ? 0 : mProps.length;
		}

		@Override
		public Object getItem(int position) {
			return mProps[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ListItemHolder in the view tag, so the two text views are
			// looked up only when a row is first inflated.
			View v = convertView;
			ListItemHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.listitem_property, null);
				holder = new ListItemHolder();
				holder.tvName = (TextView) v.findViewById(R.id.property_name);
				holder.tvValue = (TextView) v.findViewById(R.id.property_value);
				v.setTag(holder);
			} else {
				holder = (ListItemHolder) v.getTag();
			}

			holder.tvName.setText(mProps[position].name);
			holder.tvValue.setText(mProps[position].value);
			return v;
		}

	}

	/**
	 * Static because it uses no state from the activity.
	 */
	private static class ListItemHolder {
		TextView tvName;
		TextView tvValue;
	}
}
