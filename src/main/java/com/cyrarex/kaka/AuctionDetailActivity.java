/*
 * Shows one product's details, fetched from the API using the nid and engineSrc extras, with the
 * seller name taken directly from the seller extra. onCreate builds a main-thread Handler before
 * starting the request. The async listener parses the reply into an AuctionDetail and posts it to
 * that handler, which fills the views, loads the image and only then enables the open-web button.
 * Clicking the button opens a web view for the product's link, and onDestroy releases the image
 * binder.
 */
package com.cyrarex.kaka;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;
import com.cyrarex.kaka.mtop.model.AuctionDetail;
import com.cyrarex.kaka.util.TbCdn;
import com.cyrarex.kaka.util.Utils;

public class AuctionDetailActivity extends KakaLoadActivity implements View.OnClickListener{
	private TextView mDetailTitle;
	private TextView mDetailSeller;
	private TextView mDetailTurnOverCount;
	private TextView mDetailService;
	private ImageView mDetailImgRef;
	private View mOpenWeb;
	private AuctionDetail mDetail;
	private ImageView mAuctionSales;
	
	private Handler mHandler;
	private ImageBinder mImageBinder;
	
	private String mSeller;
	private TextView mDetailPrice;
	private TextView mDetailTurnoverCount;
	private TextView mDetailExpressage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageBinder = new ImagePoolBinder(R.anim.image_load, 
				"detail", (Application)KakaApplication.getContext(), 1, 0);
		
		setContentView(R.layout.activity_auctiondetail);
		
		mDetailTitle = (TextView) findViewById(R.id.auction_detail_title);
		mDetailPrice = (TextView) findViewById(R.id.auction_detail_price);
		mDetailSeller = (TextView) findViewById(R.id.auction_detail_seller);
		mDetailService = (TextView) findViewById(R.id.auction_detail_service);
		mDetailImgRef = (ImageView) findViewById(R.id.auction_detail_img);
		mAuctionSales = (ImageView) findViewById(R.id.auction_sales);
		mDetailTurnOverCount = (TextView) findViewById(R.id.detail_turnover_count);
		
		mOpenWeb = findViewById(R.id.aution_detail_open_web);
		mOpenWeb.setOnClickListener(this);
		// Disabled until a detail arrives, so onClick never runs while mDetail is still null.
		mOpenWeb.setEnabled(false);
		getIntent().getIntExtra("type", 0);
		mSeller = getIntent().getStringExtra("seller");
		String nid = getIntent().getStringExtra("nid");
		String engineSrc = getIntent().getStringExtra("engineSrc");
		
			//网络获取数据
			if (!Utils.checkNet()) {
				Utils.makeToast(getResources().getString(R.string.net_error));
			} else {
				
				// Created here on the UI thread, so handleMessage runs there and can update views
				// whichever thread the listener runs on.
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						mDetail = (AuctionDetail) msg.obj;
						mDetailTitle.setText(mDetail.title);
						mDetailPrice.setText("￥"+mDetail.productPrice);
						mDetailSeller.setText(mSeller);
						mDetailService.setText(mDetail.services);
						// Zero sales hides the sales icon and leaves the count text unset.
						if (mDetail.sales != 0) {
							mDetailTurnOverCount.setText(String.format(getResources().getString(R.string.sales), mDetail.sales));
						} else {
							mAuctionSales.setVisibility(View.GONE);
						}
						
						if (mDetail.image != null) {
							// The stored image path is joined to a fixed base address, then TbCdn
							// adds a CDN type before the binder loads the image.
							mImageBinder.setImageDrawable(TbCdn.appendingCdnType("http://img04.taobao.com/bao/uploaded/"+mDetail.image, 18),
															mDetailImgRef);
						}
						mOpenWeb.setEnabled(true);
					}
				};
				
				KakaApiProcesser.getInstance().searchAuthorDetail(nid, engineSrc, new AsyncDataListener() {
					
					@Override
					public void onProgress(String arg0, int arg1, int arg2) {
						
					}
					
					@Override
					public void onDataArrive(ApiResult apiResponse) {
						// A failed transport result is dropped: no toast appears, and the screen
						// stays open with the button disabled.
						if (apiResponse.isSuccess()) {
							KakaApiResponse response = new KakaApiResponse();
							response.parseResult(new String(apiResponse.bytedata));
							if (response.success) {
								
								// The detail sits under data.result.auction in the parsed
								// response.
								JSONObject auction = response.data.getJSONObject("result").getJSONObject("auction");
								// The object is turned back into text and parsed into
								// AuctionDetail through fastjson's field mapping.
								AuctionDetail detail = JSON.parseObject(auction.toString(), AuctionDetail.class);
								Message msg = mHandler.obtainMessage();
								msg.obj = detail;
								msg.sendToTarget();
							} else {
								
								// Falls back to a generic server error when no description is
								// given, then closes the screen.
								if (apiResponse.errDescription == null) {
									Utils.makeToast(R.string.server_error);
								} else {
									Utils.makeToast(apiResponse.errDescription);
								}
								
								finish();
							}
						}
						
					}
				});
			}
		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, WebviewActivity.class);
		// Prefers the mobile link and uses the plain link when wapLink is null or empty.
		intent.putExtra("url", TextUtils.isEmpty(mDetail.wapLink)?mDetail.link:mDetail.wapLink);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageBinder.destroy();
	}
	
	public void backButtonOnClick(View view) {
    	finish();
    }
    
    public void homeButtonOnClick(View view) {
    	// Starts MainActivity with no extra flags.
    	Intent intent = new Intent(AuctionDetailActivity.this, MainActivity.class);
		startActivity(intent);
    }
}
