/*
 * Fragment version of the activity's bar-code lookup, with the same request and result flow. The
 * callback looks up the host activity each time it needs a looper, resources or a context. It then
 * opens CardListActivity on a hit or posts an error toast.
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

public class KakaListItemFragment extends KaFragment {
	

	/**
	 * Same flow as KakaListItemActivity.requestBarCode, but it reaches the activity through
	 * getActivity(); a response that arrives after the fragment was detached is dropped.
	 */
	protected void requestBarCode(int type, final String code, final String imgref, final String title) {
		showProgressDialog();
		KakaApiProcesser.getInstance().searchBarCode(type, code, GeoLoc.getInstance().getE6LocationInfo(), new AsyncDataListener() {

					@Override
					public void onProgress(String s, int i, int i1) {
					}

					@Override
					public void onDataArrive(ApiResult apiResult) {
						// This check comes first because every later step dereferences
						// getActivity().
						if (getActivity() == null) {
							// detached: its pause already closed the progress dialog
							return;
						}
						boolean bSuccess = false;
						String errorInfo = null;
						Handler handler = new Handler(getActivity().getMainLooper());
						if (apiResult.isSuccess()) {
							CodeApiResponse resp = new CodeApiResponse();
							resp.parseResult(new String(apiResult.bytedata));
							resp.strCode = code;
							// If the response reports failure, errorInfo stays null, so the posted
							// runnable closes the dialog without a toast.
							if (resp.success) {
								final ProductInfo pInfo = JSONResultParser
										.parseBarSearch(resp.data);
								int resultCode = resp.data
										.getIntValue("resultCode");
								// resultCode 0 is the only hit; any other code maps to the generic
								// server error string.
								if (resultCode == 0) {
									bSuccess = true;
									handler.post(new Runnable() {

										@Override
										public void run() {
											dismissProgressDialog();
											// getActivity() is read again here, when the runnable
											// runs on the main thread.
											Intent i = new Intent(getActivity(), CardListActivity.class);
											i.putExtra("code", code);
											i.putExtra("title", title);
											i.putExtra("img", imgref);
											i.putExtra("product", pInfo);
											startActivity(i);
										}
										
									});						
								} else {
									errorInfo = getActivity().getResources().getString(R.string.server_error);
								}
							}
						} else {
							// A transport failure maps to the network error string.
							errorInfo = getActivity().getResources().getString(R.string.net_error);
						}
						if (!bSuccess) {
							handler = new Handler(getActivity().getMainLooper());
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
