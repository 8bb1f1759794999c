/*
 * Shows a dialog for a scanned product with its title, image and online and offline prices, which
 * newInstance packs into arguments and onCreateView unpacks. The layout is chosen by whether the
 * offline price is zero, and a zero price means absent throughout. Tapping anywhere on the dialog
 * either opens a web search for the title when both prices are zero, or opens CardListActivity
 * with the code, title, image reference and product.
 */
package com.cyrarex.kaka.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.CardListActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.mtop.model.ProductInfo;
import com.taobao.statistic.TBS;

import java.net.URLEncoder;

public class ProductDialogFragment extends KaDialogFragment implements View.OnClickListener {
	
	private int mCodeType;
	private String mCode;
	
	private float mOnlinePrice;
	private float mOfflinePrice;
	private String imgRef;
	
	private String mTitle;
	private String mContent;
	
	private ProductInfo mProductInfo;
	
	public static ProductDialogFragment newInstance(boolean bRebate,int type,String code,float onLinePrice,float offLinePrice,String imgRef,String title,String jsonData,String content,ProductInfo product)
	{
		ProductDialogFragment f = new ProductDialogFragment();
		
		Bundle args = new Bundle();
	
		args.putInt("type", type);
		args.putString("code", code);
		args.putFloat("onLinePrice", onLinePrice);
		args.putFloat("offLinePrice", offLinePrice);
		args.putString("imgRef", imgRef);
		args.putString("title", title);
		args.putString("content", content);
		args.putSerializable("product", product);
		
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment must come from newInstance, since every field is read back from those
		// argument keys.
		mCodeType = getArguments().getInt("type");
		mCode = getArguments().getString("code");
		mOnlinePrice = getArguments().getFloat("onLinePrice");
		mOfflinePrice = getArguments().getFloat("offLinePrice");
		imgRef = getArguments().getString("imgRef");
		mTitle = getArguments().getString("title");
		mContent = getArguments().getString("content");
		mProductInfo = (ProductInfo) getArguments().getSerializable("product");
		
		// The base class's init runs before inflation and before mImageBinder is used below.
		init();
		
		View v;
		
		// The exact float comparison treats only 0.0f as no offline price, which selects the
		// compact layout.
		if(mOfflinePrice==0.0f)
		{
			v = inflater.inflate(R.layout.dialog_productinfo_2, container);
			TextView tvContent = (TextView) v.findViewById(R.id.product_content);
			tvContent.setText(mContent);
			
			TextView onlinePrice = (TextView) v.findViewById(R.id.product_online_price);
			// With both prices zero, the content, price and separator are hidden and the search
			// hint is shown instead, matching the search branch of onClick.
			if(mOnlinePrice==0.0f)
			{
				v.findViewById(R.id.product_content).setVisibility(View.GONE);
				v.findViewById(R.id.onlineprice_container).setVisibility(View.GONE);
				v.findViewById(R.id.sep_line).setVisibility(View.GONE);
				v.findViewById(R.id.go_to_tao_search).setVisibility(View.VISIBLE);
			}
			else
			{
				onlinePrice.setVisibility(View.VISIBLE);
				// String.valueOf prints a float with at least one decimal, e.g. 10f shows "￥10.0"
				// and 12.5f shows "￥12.5".
				onlinePrice.setText("￥" + String.valueOf(mOnlinePrice));
			}
		}
		else
		{
			v = inflater.inflate(R.layout.dialog_productinfo, container);
			TextView offlinePrice = (TextView) v.findViewById(R.id.product_offline_price);
			offlinePrice.setText("￥" + String.valueOf(mOfflinePrice));
			
			TextView onlinePriceHint = (TextView) v.findViewById(R.id.product_online_price_hint);
			if(mOnlinePrice < mOfflinePrice)
			{
				String save;
				// Large savings are shown whole and small ones with cents, e.g. 25.5 − 10 = 15.5
				// gives "16", while 12 − 5 = 7 gives "7.00".
				if((mOfflinePrice - mOnlinePrice) > 10.0f)
				{
					save  = String.format("%.0f", mOfflinePrice - mOnlinePrice);
				}
				else
				{
					save  = String.format("%.2f", mOfflinePrice - mOnlinePrice);
				}
				onlinePriceHint.setText(String.format(getResources().getString(R.string.save), save));
			}
			else if(mOnlinePrice >= mOfflinePrice*2)
			{
				// The hint is used when online is at least double offline, e.g. offline 10 and
				// online 20.
				onlinePriceHint.setText(R.string.pieces);
			}
			else
			{
				// For online prices between offline and double offline, e.g. offline 10 and online
				// 15, no hint is shown.
				onlinePriceHint.setVisibility(View.GONE);
			}
			TextView onlinePrice = (TextView) v.findViewById(R.id.product_online_price);
			if(mOnlinePrice==0.0f)
			{
				// A zero online price hides its whole container, not just the text.
				v.findViewById(R.id.onlinepricecontainer).setVisibility(View.GONE);
			}
			else
			{
				onlinePrice.setText("￥" + String.valueOf(mOnlinePrice));
			}
		}
		
		
		// The listener sits on the root view, so a tap anywhere in the dialog triggers onClick.
		v.setOnClickListener(this);

		ImageView imgView = (ImageView) v.findViewById(R.id.product_loadingImageView);

		// The binder comes from the base class; without it or an image reference, the default
		// goods icon is shown.
		if (imgRef != null && mImageBinder != null) {

			mImageBinder.setImageDrawable(imgRef, imgView);
		}
		else
		{
			imgView.setImageResource(R.drawable.goods_icon);
		}
		
		TextView producetTitle = (TextView) v.findViewById(R.id.dialog_product_title);
		// String.valueOf turns a null title into the text "null" instead of throwing.
		producetTitle.setText(String.valueOf(mTitle));
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		// Both prices zero means the scan found no price, so the title is searched on the web
		// instead.
		if(mOfflinePrice==0.0f && mOnlinePrice==0.0f)
		{
			Intent intent = new Intent(getActivity(),WebviewActivity.class);
			String title = mTitle;
			try {
				title = URLEncoder.encode(title, "UTF-8");
			} catch (Exception e) {
			}
			intent.putExtra("url", String.format("http://s.m.taobao.com/search.htm?q=%s", title));
			startActivity(intent);
			
			// The click statistic is recorded after the activity is started.
			TBS.Page.buttonClicked("Dialog_Page_BarCode_Search");
		}
		else
		{
			TBS.Page.buttonClicked("Dialog_Page_BarCode_Success");
			Intent intent = new Intent(getActivity(), CardListActivity.class);
			intent.putExtra("code", mCode);
			intent.putExtra("title", mTitle);		
			intent.putExtra("img", imgRef);
			intent.putExtra("product", mProductInfo);
			startActivity(intent);
		}
		
	}

}
