/*
 * Builds signed API URLs from the current sid and ecode held by Login, sends them asynchronously
 * through the shared ApiRequestMgr, and turns each reply into one call on an
 * AddressSubmitResponseListener. Both request methods follow the same steps: check the network,
 * build the URL, connect, then decode the body as UTF-8 and classify the ApiResponse. Sid errors
 * go to onAddressRequestSIDInvalid, the resubmit code to onSubmitAddressReSubmit, and transport,
 * decoding and other server errors to onAddressRequestFailed. The default-address lookup also
 * keeps the parsed list and the chosen default in fields of this helper.
 */
package com.cyrarex.kaka.catchme.butterflydetail.delivery;

import android.content.Context;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMJSONParser;
import com.cyrarex.kaka.catchme.model.CMDeliverAddressModel;
import com.cyrarex.kaka.login.Login;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

public class CMAddressSubmitDALHelper {
	private Context context;
    private ApiRequestMgr mReqMgr;
    private String mSid;
    private String mEcode;
    
    /**
     * Kept between calls, so a later lookup that finds no default still reports the one found
     * earlier.
     */
    private CMDeliverAddressModel defaultDeliverAddress;
    private ArrayList<CMDeliverAddressModel> addressList;
    
    
    public CMAddressSubmitDALHelper(Context contextObj){
    	context = contextObj;
    	mReqMgr = ApiRequestMgr.getInstance();
    }
    
    public interface AddressSubmitResponseListener{
    	public void onGetDetaultAddressResponse(CMDeliverAddressModel dataSrc);
    	public void onSubmitAddressResponseSuccessful();
    	public void onAddressRequestSIDInvalid(String errCode);
    	public void onAddressRequestFailed(String errCode);
    	public void onSubmitAddressReSubmit();
    	
    }
    
    /**
     * Returns false only when there is no network, after calling the failure callback right away;
     * true means the request was sent, and its result arrives later through the callback.
     */
    public boolean requestDefaultDeliverAddress(final AddressSubmitResponseListener callback){
    	boolean retValue = true;
    
    	// The single-pass loop lets break jump straight to the return once the offline case is
    	// reported.
    	do{
    		
    		if (NetWork.isNetworkAvailable(context) == false) {
				
				retValue = false;
				
				if (null != callback) {
					callback.onAddressRequestFailed(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
				}
				
				break;
			}
    		
    		// Sid and ecode are read fresh on every call, so a sid renewed by auto-login is picked
    		// up by the retry.
    		mSid = Login.getInstance(context).getSid();
    		mEcode = Login.getInstance(context).getEcode();
    		
    		CMButterflyRequest request = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mEcode, mSid);
    		String reqUrlString = request.generalUrl(context.getString(R.string.str_catchme_api_GetDefaultAddress),true, true, "*", new String[]{"equType", "android"});	
    		TaoLog.Logd("cm_address_dal_helper", reqUrlString);
    		
    		//设置网络连接因为类似IO异常情况下的重试次数
    		mReqMgr.setTimeout(0, 0, 0);
    		mReqMgr.UpdateNetworkStatus();
    		
    		ApiProperty apiProperty = new ApiProperty();
    		// Passed to asyncConnect below for this lookup only.
    		apiProperty.setRetryTimes(1);

    		mReqMgr.asyncConnect(reqUrlString, new AsyncDataListener(){

    			@Override
    			public void onProgress(String api, int prog, int total) {
    				
    			}

    			@Override
    			public void onDataArrive(ApiResult ret) {
    				TaoLog.Logd("cm_address", ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
    				if(ret.isSuccess() == false){
    					// -4: network broken
    					if (ret.resultCode == -4) {
    						if (null != callback) {
    							callback.onAddressRequestFailed(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
							}
    					}else{
    						if (null != callback) {
    							callback.onAddressRequestFailed(ret.errCode);
							}
    					}
    				}else{
    					
    					//Try parse the data
    					String respStr = null;

    					try {
							respStr = new String(ret.bytedata, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							if (null != callback) {
								callback.onAddressRequestFailed(e.getMessage());
							}
							// Stops here so no further callback is made after a decoding failure.
							return;
						}
    					
						ApiResponse resp = new ApiResponse().parseResult(respStr);
						
						
						
						TaoLog.Logd("cm_address_dal_helper", respStr);
						TaoLog.Logd("cm_address_dal_helper", resp.errCode);
						TaoLog.Logd("cm_address_dal_helper", resp.errInfo);
						

						
						// A transport-level success can still carry a server error, which is why
						// the parsed response is checked again.
						if (resp.success) {
							//json data parse into address list
							CMJSONParser parser = new CMJSONParser();
							addressList = parser.parseAddressList(resp.data);
							
							for(CMDeliverAddressModel tmpModel : addressList){
								TaoLog.Logd("cm_address", tmpModel.addressString);
								TaoLog.Logd("cm_address", tmpModel.name);
								TaoLog.Logd("cm_address", tmpModel.mobile);
								TaoLog.Logd("cm_address", tmpModel.zipCode);
								TaoLog.Logd("cm_address", String.valueOf(tmpModel.status));
								
								// Every entry with status true overwrites the choice, so when
								// several are flagged the last one in the list wins.
								if (tmpModel.status == true) {
									defaultDeliverAddress = tmpModel;
								}
							}
							
							if (null != callback) {
								callback.onGetDetaultAddressResponse(defaultDeliverAddress);
							}
							
						} else {
							// An invalid sid gets its own callback so the caller can log in again
							// and retry.
							if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID)) {
								if (null != callback) {
									callback.onAddressRequestSIDInvalid(resp.errCode);
								}
							}else{
								if (null != callback) {
									callback.onAddressRequestFailed(resp.errCode);
								}
							}
							
						}
    				}
    			}
    			
    		},apiProperty);
    		
    		
    	}while(false);
    	
    	return retValue;
    }
    
    /**
     * Sends the address fields as request parameters; it returns false only when offline, and the
     * outcome otherwise comes through the listener.
     */
    public boolean submitAddressWithAddressInfo(Hashtable<String, String> addressInfo, final AddressSubmitResponseListener callback){
    	//create url by addressInfo
    	boolean retValue = true;
    	
    	do{
    		if (NetWork.isNetworkAvailable(context) == false) {
				
				retValue = false;
				
				if (null != callback) {

					callback.onAddressRequestFailed(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);

				}
				
				break;
				
				
			}
    		
    		mSid = Login.getInstance(context).getSid();
    		mEcode = Login.getInstance(context).getEcode();
    		
    		CMButterflyRequest request = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mEcode, mSid);
    		// The hashtable keys become the request parameter names, so they must match what the
    		// server API expects.
    		String reqUrlString = request.generalUrl(context.getString(R.string.str_catchme_api_CommitContact), true, true, "1.0", addressInfo);
    		
    		TaoLog.Logd("cm_address_dal_helper", reqUrlString);
    		mReqMgr.asyncConnect(reqUrlString, new AsyncDataListener(){

    			@Override
    			public void onProgress(String api, int prog, int total) {
    				
    			}

    			@Override
    			public void onDataArrive(ApiResult ret) {
    				TaoLog.Logd("cm_address", ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
    				if(ret.isSuccess() == false){
    					// -4: network broken
    					if (ret.resultCode == -4) {
    						if (null != callback) {
    							callback.onAddressRequestFailed(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
							}
    					}else{
    						if (null != callback) {
    							callback.onAddressRequestFailed(ret.errCode);
							}
    					}
    				}else{
    					
    					//Try parse the data
    					String respStr = null;

    					try {
							respStr = new String(ret.bytedata, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							if (null != callback) {
								callback.onAddressRequestFailed(e.getMessage());
							}
							return;
						}
    					
						ApiResponse resp = new ApiResponse().parseResult(respStr);
						
						
						
						TaoLog.Logd("cm_address_dal_helper", respStr);
						TaoLog.Logd("cm_address_dal_helper", resp.errCode);
						TaoLog.Logd("cm_address_dal_helper", resp.errInfo);
						
						if (resp.success) {
							
							if (null != callback) {
								callback.onSubmitAddressResponseSuccessful();
							}
							
						} else {
							if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID)) {
								if (null != callback) {
									callback.onAddressRequestSIDInvalid(resp.errCode);
								}
							}else if(resp.errCode.equals(CMDeliverAddressErrorEnum.kCMDeliverAddressError_ReSubmit)){
								if (null != callback) {
									callback.onSubmitAddressReSubmit();
								}
							}else{
								if (null != callback) {
									callback.onAddressRequestFailed(resp.errCode);
								}
							}
							
						}
    				}
    			}
    			
    		});
    	}while(false);
    	
    	
    	return retValue;
    }
}
