/*
 * Base activity that turns a code into a product screen. requestBarCode shows the shared progress
 * dialog and sends the code type, the code and the current E6 location to the bar-code search. Its
 * callback then either opens CardListActivity or shows an error toast. Both outcomes are posted to
 * the main looper, where the dialog is dismissed first.
 */
package com.cyrarex.kaka;

import android.content.Intent;
import android.os.Handler;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;

import com.cyrarex.kaka.geo.GeoLoc;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.JSONResultParser;
import com.cyrarex.kaka.mtop.model.ProductInfo;
import com.cyrarex.kaka.util.Utils;

public class KakaListItemActivity extends KakaLoadActivity {
	
	protected void requestBarCode(int type, final String code, final String imgref, final String title) {
		showProgressDialog();
		KakaApiProcesser.getInstance().searchBarCode(type, code, GeoLoc.getInstance().getE6LocationInfo(), new AsyncDataListener() {

					@Override
					public void onProgress(String s, int i, int i1) {
					}

					@Override
					public void onDataArrive(ApiResult apiResult) {
						boolean bSuccess = false;
						String errorInfo = null;
						// onDataArrive may run off the main thread, so all UI work goes through a
						// handler on the main looper.
						Handler handler = new Handler(getMainLooper());
						if (apiResult.isSuccess()) {
							CodeApiResponse resp = new CodeApiResponse();
							resp.parseResult(new String(apiResult.bytedata));
							resp.strCode = code;
							if (resp.success) {
								final ProductInfo pInfo = JSONResultParser
										.parseBarSearch(resp.data);
								int resultCode = resp.data
										.getIntValue("resultCode");
								// Only resultCode 0 counts as a hit. The parsed product, code,
								// title and image reference reach CardListActivity as extras.
								if (resultCode == 0) {
									bSuccess = true;
									handler.post(new Runnable() {

										@Override
										public void run() {
											dismissProgressDialog();
											Intent i = new Intent(KakaListItemActivity.this, CardListActivity.class);
											i.putExtra("code", code);
											i.putExtra("title", title);
											i.putExtra("img", imgref);
											i.putExtra("product", pInfo);
											startActivity(i);
										}
										
									});						
								} else {
									errorInfo = getResources().getString(R.string.server_error);
								}
							} else {
								// A response that reports failure shows the server's own error
								// text when it has one, and the generic server error otherwise.
								if (resp.errInfo == null) {
									errorInfo = getResources().getString(R.string.server_error);
								} else {
									errorInfo = resp.errInfo;
								}
							}
						} else {
							errorInfo = getResources().getString(R.string.net_error);
						}
						// Every path other than a hit ends here. A null message only closes the
						// dialog.
						if (!bSuccess) {
							handler = new Handler(getMainLooper());
							final String info = errorInfo;
							handler.post(new Runnable(){
								@Override
							    public void run() {
							    	dismissProgressDialog();
							    	if (info != null) {
							    	    Utils.makeToast(info);
							        }
							    }	
							});
						}
				}
			});
	}
	
}
