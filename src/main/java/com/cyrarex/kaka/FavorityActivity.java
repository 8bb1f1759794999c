/*
 * Lists the saved favorites. onResume reloads mModels from KakaDbAdapter, switches between the
 * empty tip and the list, and tells FavAdapter to redraw. A tap hands the row's type, code, image
 * and title to the base class's requestBarCode. The adapter and the click handler read the same
 * mModels field, so both see the list loaded by the latest onResume. Pictures load through an
 * ImagePoolBinder that onDestroy releases.
 */
package com.cyrarex.kaka;

import android.app.Application;
import android.os.Bundle;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.kaka.db.FavorityModel;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.view.KakaTopNavView;

import java.util.List;

/**
 * The products liked on their card, newest first; a row opens the product again as a history
 * row does. Reloaded on every resume, so a product unliked on its card leaves the list.
 */
public class FavorityActivity extends KakaListItemActivity implements AdapterView.OnItemClickListener {

	private ListView mFavListView;
	private View mFavTip;
	private FavAdapter mAdapter;
	/**
	 * Null before the first onResume; getCount treats null as zero rows.
	 */
	private List<FavorityModel> mModels;
	private ImageBinder mImageBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Page_Name = "Page_Favorite";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favority);
		KakaTopNavView navView = (KakaTopNavView) findViewById(R.id.nav_favority);
		navView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mImageBinder = new ImagePoolBinder(R.anim.image_load, "favority", (Application) KakaApplication.getContext(), 1, 0);
		mFavTip = findViewById(R.id.fav_tip);
		mFavListView = (ListView) findViewById(R.id.fav_listview);
		mAdapter = new FavAdapter(LayoutInflater.from(this));
		mFavListView.setAdapter(mAdapter);
		mFavListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// null when there are no favorites
		mModels = KakaDbAdapter.getInstance().getFavorites();
		// Only null shows the tip; an empty non-null list would hide the tip and show an empty
		// list instead.
		mFavTip.setVisibility(mModels == null ? View.VISIBLE : View.GONE);
		mFavListView.setVisibility(mModels == null ? View.GONE : View.VISIBLE);
		// The adapter was set once in onCreate, so after each reload notifyDataSetChanged is
		// enough to make it reread mModels.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageBinder.destroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No header views are added to this list, so the position is the index into mModels.
		FavorityModel model = mModels.get(position);
		requestBarCode(model.type, model.code, model.imgRef, model.title);
	}

	private class FavAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		FavAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mModels == null ? 0 : mModels.size();
		}

		@Override
		public Object getItem(int position) {
			return mModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FavItemHolder holder;
			// Recycled rows keep their FavItemHolder in the tag, so the view lookups run only on
			// first inflation.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_fav, parent, false);
				holder = new FavItemHolder();
				holder.imgView = (ImageView) convertView.findViewById(R.id.my_fav_imgref);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.my_fav_title);
				convertView.setTag(holder);
			} else {
				holder = (FavItemHolder) convertView.getTag();
			}
			FavorityModel model = mModels.get(position);
			holder.tvTitle.setText(model.title);
			// The binder is first given null and the view reset to goods_icon. Only a row with an
			// imgRef then asks for a picture, so a recycled row without one shows the default
			// icon, not the previous picture.
			mImageBinder.setImageDrawable((String) null, holder.imgView);
			holder.imgView.setImageResource(R.drawable.goods_icon);
			if (model.imgRef != null) {
				mImageBinder.setImageDrawable(model.imgRef, holder.imgView);
			}
			return convertView;
		}
	}

	private static class FavItemHolder {
		ImageView imgView;
		TextView tvTitle;
	}
}
