/*
 * Builds the order screen from the intent extras alone. onCreate stores the items, trace, company,
 * number and order id in fields, fills the header texts and shows the confirm button only for the
 * shipped status. The click handlers read those same fields. The transit frame passes trace,
 * company and number on to ExpressActivity. The confirm button and each list row go through
 * openWeb to WebviewActivity, with a URL that KakaApiProcesser builds. Item pictures load through
 * an ImagePoolBinder made in onCreate and destroyed in onDestroy.
 */
package com.cyrarex.kaka;

import android.app.Application;
import android.content.Intent;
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

import com.cyrarex.kaka.express.ExpressResult;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.OrderCell;

import java.util.ArrayList;

/**
 * A Taobao order sent under a mail number: the parcel's latest step (opens the whole trace), the
 * shop, the order's items (each opens its item page) and, while the order waits for the buyer,
 * the receipt confirmation page. Extras as CaptureFragment and HistoryFragment put them.
 */
public class ExpressOrderActivity extends KakaLoadActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * orderStatusCode of an order that is sent and waits for the buyer to confirm receipt.
	 */
	private static final String ORDER_STATUS_SHIPPED = "SHIPPED";

	private ArrayList<OrderCell> mCells;
	private ArrayList<ExpressResult.Section> mSections;
	private String mCompany;
	private String mExpressNo;
	private String mOrderId;
	private LayoutInflater mInflater;
	private ImageBinder mImageBinder;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Page_Name = "Page_Order_Detail";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail);
		mInflater = LayoutInflater.from(this);
		mImageBinder = new ImagePoolBinder(R.anim.image_load, "orderdetail", (Application) KakaApplication.getContext(), 1, 0);

		Intent intent = getIntent();
		mCells = (ArrayList<OrderCell>) intent.getSerializableExtra("ordercell_list");
		mSections = (ArrayList<ExpressResult.Section>) intent.getSerializableExtra("section");
		mCompany = intent.getStringExtra("company");
		mExpressNo = intent.getStringExtra("expressno");
		mOrderId = intent.getStringExtra("orderId");

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.frame_transit).setOnClickListener(this);
		TextView tvTransit = (TextView) findViewById(R.id.txt_transit);
		// The first section is taken as the latest step. With no trace, company and number are
		// joined by a space; a missing extra shows as the word null, because that is how string
		// concatenation writes null.
		if (mSections != null && !mSections.isEmpty()) {
			tvTransit.setText(mSections.get(0).desc);
		} else {
			tvTransit.setText(mCompany + " " + mExpressNo);
		}
		((TextView) findViewById(R.id.txt_shopname)).setText(intent.getStringExtra("shopname"));
		((TextView) findViewById(R.id.txt_num)).setText(getString(R.string.orderdetail_total,
				mCells == null ? 0 : mCells.size()));
		// The listener is always attached, but the button stays visible only when orderStatusCode
		// equals SHIPPED. A missing status also hides it, because equals is called on the
		// constant.
		View confirm = findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(this);
		if (!ORDER_STATUS_SHIPPED.equals(intent.getStringExtra("orderStatusCode"))) {
			confirm.setVisibility(View.GONE);
		}

		ListView listView = (ListView) findViewById(R.id.list_ordercell);
		listView.setAdapter(new OrderCellAdapter());
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The binder created in onCreate is destroyed only after super.onDestroy has run.
		mImageBinder.destroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.frame_transit: {
			Intent intent = new Intent(this, ExpressActivity.class);
			// mSections may be null here; ExpressActivity then shows only its header with company
			// and number.
			intent.putExtra("section", mSections);
			intent.putExtra("company", mCompany);
			intent.putExtra("expressno", mExpressNo);
			startActivity(intent);
			break;
		}
		case R.id.btn_confirm:
			// mOrderId is the orderId extra exactly as onCreate received it.
			openWeb(KakaApiProcesser.generateConfrimOrderUrl(mOrderId));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This list has no header views, so the clicked position is the index into mCells.
		openWeb(KakaApiProcesser.generateOrderItemDetailUrl(mCells.get(position).itemId));
	}

	private void openWeb(String url) {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * Reads mCells of the enclosing activity; a null list gives zero rows, so getItem and getView
	 * are only called for existing positions.
	 */
	private class OrderCellAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCells == null ? 0 : mCells.size();
		}

		@Override
		public Object getItem(int position) {
			return mCells.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderCellHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_ordercell, parent, false);
				holder = new OrderCellHolder();
				holder.imgPic = (ImageView) convertView.findViewById(R.id.img_pic);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.txt_title);
				holder.tvDes = (TextView) convertView.findViewById(R.id.txt_des);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.txt_price);
				convertView.setTag(holder);
			} else {
				holder = (OrderCellHolder) convertView.getTag();
			}
			OrderCell cell = mCells.get(position);
			holder.tvTitle.setText(cell.title);
			holder.tvDes.setText(cell.describe);
			holder.tvPrice.setText(cell.price);
			// The view is first bound to null, then to cell.pic, so a recycled row is reset
			// through the binder before it gets this cell's picture.
			mImageBinder.setImageDrawable((String) null, holder.imgPic);
			mImageBinder.setImageDrawable(cell.pic, holder.imgPic);
			return convertView;
		}
	}

	private static class OrderCellHolder {
		ImageView imgPic;
		TextView tvTitle;
		TextView tvDes;
		TextView tvPrice;
	}
}
