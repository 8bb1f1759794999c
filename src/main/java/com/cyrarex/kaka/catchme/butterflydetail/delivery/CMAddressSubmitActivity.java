/*
 * Collects a delivery name, mobile number, zip code and address for a promotion, prefills them
 * from the account's default address, and submits them through CMAddressSubmitDALHelper. On start
 * it reads promotionId and encryptToken from the intent, then either opens the login screen when
 * no sid exists or asks the helper for the default address. The helper answers through the
 * listener methods, which post their UI work to mHandler. When the server reports an invalid sid,
 * the activity clears it and auto-logs in, and mAutoLoginHandler then repeats whichever request
 * requestType names. A successful submit finishes with result 1, and the back button finishes with
 * result 0.
 */
package com.cyrarex.kaka.catchme.butterflydetail.delivery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.model.CMDeliverAddressModel;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class CMAddressSubmitActivity extends KakaLoadActivity implements CMAddressSubmitDALHelper.AddressSubmitResponseListener{

    /**
     * Taken from the launching intent and sent unchanged with the submitted address; either may be
     * null if the extra is absent.
     */
    private String promotionId;
    private String encryptToken;
    
    private ScrollView contentContainer;
    private EditText nameEditor;
    private EditText mobileEditor;
    private EditText zipCodeEditor;
    private EditText addressEditor;
    private Button submitButton;
    
    private CMAddressSubmitDALHelper helper;
    private CMDeliverAddressModel defaultAddress;
    
    /**
     * Created with the activity, so posted runnables touch the views on that thread, whatever
     * thread the helper calls back on.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Receives the auto-login outcome (what == 1 means success) and is also fed message 1 by
     * onActivityResult after a manual login.
     */
    private Handler mAutoLoginHandler;
    private String sid;
    private boolean loginCanceled = false;
    
    private CMDeliverAddressModel addressForSubmit;
    
    //request type enum
    private static class RequestType{
    	public static int getDefaultAddress = 0;
    	public static int submitAddress = 1;
    }
    /**
     * Records which request was last started, so a retry after login repeats the right one and
     * failure dialogs are shown only for submissions.
     */
    private int requestType = RequestType.getDefaultAddress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cm_activity_address_submit);
        
        //fixed portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //get extra from activity intent
        promotionId = (String) getIntent().getStringExtra("promotionId");
        encryptToken = (String) getIntent().getStringExtra("encryptToken");
        TaoLog.Logd("cm_address", "promotionId: " + promotionId + ", encryptToken: " + encryptToken);
        
        contentContainer = (ScrollView)findViewById(R.id.cm_address_content_container);
        nameEditor = (EditText)findViewById(R.id.cm_address_name_edittext);
        mobileEditor = (EditText)findViewById(R.id.cm_address_phone_edittext);
        zipCodeEditor = (EditText)findViewById(R.id.cm_address_post_num_edittext);
        addressEditor = (EditText)findViewById(R.id.cm_address_detail_edittext);
        submitButton = (Button)findViewById(R.id.cm_address_btn_submit);

        helper = new CMAddressSubmitDALHelper(CMAddressSubmitActivity.this);
        
        // Runs after every login attempt, whether automatic or manual, and resumes the interrupted
        // flow.
        mAutoLoginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetWork.isNetworkAvailable(CMAddressSubmitActivity.this)) {
					TaoLog.Logd("cm_address", "network ok");
					// On success the fresh sid is stored, then the pending request is sent again.
					if (msg.what == 1) {
						TaoLog.Logd("cm_address", "autologin succuss");
						sid = Login.getInstance(getApplicationContext()).getSid();
	                    
	                    // Still fetching the default address means nothing was submitted yet, so
	                    // the fetch is retried; otherwise the form is validated and submitted
	                    // again.
	                    if (RequestType.getDefaultAddress == requestType) {
	                        helper.requestDefaultDeliverAddress(CMAddressSubmitActivity.this);
						} else{ //RequestType.submitAddress
							submitAddressRequest();
						}
					} else {
						TaoLog.Logd("cm_address", "autologin failed");
						//如果用户未登录状态下，当前逻辑要求直接跳转到登录界面
						startLoginActivity();
					}
				} else {
					TaoLog.Logd("cm_address", "network broken");
					CMSimpleDialog.showDialogWithTitleInContext(CMAddressSubmitActivity.this,
							getResources().getString(R.string.cm_label_no_network));
				}
			}
		};
		                
        // Not logged in yet: go to the login screen first
        sid = Login.getInstance(CMAddressSubmitActivity.this).getSid();
        // Without a sid the address request cannot be signed, so login comes first and the fetch
        // happens later via onActivityResult.
        if (null == sid) {
            startLoginActivity();
        } else {
            helper.requestDefaultDeliverAddress(CMAddressSubmitActivity.this);
        }
        
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TaoLog.Logd("cm_address", "onActivityResult - requestCode: " + String.valueOf(requestCode) + "; resultCode: " + String.valueOf(resultCode));
		// Result 0 from the login screen means the user backed out; nothing is retried then.
		if(resultCode == 0){
			loginCanceled = true;
		}else{
			loginCanceled = false;
			// Signed in: the pending request is sent again, as after a successful auto-login.
			mAutoLoginHandler.sendEmptyMessage(1);
		}
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Drops the login listener registered under id 6, the same id onAddressRequestSIDInvalid
    	// passes to autologin.
    	Login.getInstance(this).deleteLoadedListener(6);
    }
    
    public void submitButtonOnClick(View v){
    	submitAddressRequest();
    }
    
    public void backButtonOnClick(View v){
    	// Result 0 tells the caller no address was submitted, as opposed to 1 after a successful
    	// submit.
    	setResult(0);
    	finish();
    }
    
    @Override
	public void onGetDetaultAddressResponse(final CMDeliverAddressModel dataSrc) {
    	
    	// A null model arrives when no address in the list has status true, and the form then
    	// stays empty.
    	if (null != dataSrc) {
    		
            mHandler.post(new Runnable() {
    			
    			@Override
    			public void run() {
    				defaultAddress = dataSrc;
    				TaoLog.Logd("cm_address_callback",(defaultAddress.addressString));
    				TaoLog.Logd("cm_address_callback",(defaultAddress.name));
    				TaoLog.Logd("cm_address_callback",(defaultAddress.mobile));
    				TaoLog.Logd("cm_address_callback",(defaultAddress.zipCode));
					// Each field is filled only when both the view and the value exist, so partial
					// addresses leave the other fields as the user left them.
					if (null != nameEditor && null != defaultAddress.name) {
						nameEditor.setText(defaultAddress.name);
					}
					if (null != mobileEditor && null != defaultAddress.mobile) {
						mobileEditor.setText(defaultAddress.mobile);
					}
					if (null != zipCodeEditor && null != defaultAddress.zipCode) {
						zipCodeEditor.setText(defaultAddress.zipCode);
					}
					if (null != addressEditor && null != defaultAddress.addressString) {
						addressEditor.setText(defaultAddress.addressString);
					}
    			}
    		});
    		
    	}else{
    		TaoLog.Logd("cm_address", "default address null");
    	}
	}

	@Override
	public void onSubmitAddressResponseSuccessful() {
		TaoLog.Logd("cm_address", "onSubmitAddressResponseSuccessful");
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Result 1 signals a stored address to the calling activity.
				setResult(1);
				finish();
			}
		});
		
	}


	@Override
	public void onAddressRequestSIDInvalid(String errCode) {
		TaoLog.Logd("cm_address", "onAddressRequestSIDInvalid");
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Auto-login needs the network, so without it only a dialog is shown and the
				// request is not retried.
				if (NetWork.isNetworkAvailable(CMAddressSubmitActivity.this)) {
					// The stale sid is cleared first so autologin fetches a new one rather than
					// reusing it.
					Login.getInstance(CMAddressSubmitActivity.this).cleanSID();
					sid = Login.getInstance(CMAddressSubmitActivity.this).autologin(6,
							mAutoLoginHandler);
				} else {
					TaoLog.Logd("cm_address", "network broken");
					CMSimpleDialog.showAlertDialogWithMessageInContext(
							CMAddressSubmitActivity.this, getResources()
									.getString(R.string.cm_label_no_network));
				}
			}
		});
		
	}


	@Override
	public void onSubmitAddressReSubmit() {
		TaoLog.Logd("cm_address", "onSubmitAddressReSubmit");
		
	}
	
	@Override
	public void onAddressRequestFailed(final String errCode) {
		
		TaoLog.Logd("cm_address", "onAddressRequestFailed");
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				// Matches only the exact constant instance the helper passes for network loss.
				if (errCode == CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN) {
					CMSimpleDialog.showDialogWithTitleInContext(CMAddressSubmitActivity.this,  
										getResources().getString(R.string.cm_label_no_network));
				} else if (CMDeliverAddressErrorEnum.kCMDeliverAddressError_IllegalMobile.equals(errCode)) {
					CMSimpleDialog.showDialogWithTitleInContext(CMAddressSubmitActivity.this,  
							getResources().getString(R.string.cm_deliver_address_mobile_invalid));
				}else{
					
					// Other failures while loading the default address are silent, so the empty
					// form is simply shown.
					if(RequestType.submitAddress == requestType){
						CMSimpleDialog.showDialogWithTitleInContext(CMAddressSubmitActivity.this,  
								getResources().getString(R.string.cm_deliver_address_request_failed));
					}
				}
			}
		});
	}

	private void startLoginActivity() {
		Intent i = new Intent(CMAddressSubmitActivity.this, LoginActivity.class);
		startActivityForResult(i, 1);
	}

	private void submitAddressRequest(){
		
		// Set before validation, so even a rejected form makes later auto-login retries submit
		// rather than refetch.
		requestType = RequestType.submitAddress;
		
		boolean isNameOk = true;
		boolean isMobileOk = true;
		boolean isZipCodeOk = true;
		boolean isAddressOk = true;
		
		// NA stays only when every check passes, in which case it is never used as a list index.
		int errorType = CMDeliverAddressErrorEnum.kCMDeliverAddressError_NA;
		
		// only the first failing field is reported
		if (nameEditor.getText() == null || nameEditor.length() < 1) {
			errorType = CMDeliverAddressErrorEnum.kCMDeliverAddressError_EmptyName;
			isNameOk = false;
		}
		else if (mobileEditor.getText() == null || mobileEditor.length() < 1) {
			errorType = CMDeliverAddressErrorEnum.kCMDeliverAddressError_EmptyMobile;
			isMobileOk = false;
		}else if(mobileEditor.length() != 11){
			errorType = CMDeliverAddressErrorEnum.kCMDeliverAddressError_InvalidMobile;
			isMobileOk = false;
		}
		else if (zipCodeEditor.getText() == null || zipCodeEditor.length() < 1) {
			errorType = CMDeliverAddressErrorEnum.kCMDeliverAddressError_EmptyZipCode;
			isZipCodeOk = false;
		}else if(zipCodeEditor.length() != 6){
			errorType = CMDeliverAddressErrorEnum.kCMDeliverAddressError_InvalidZipCode;
			isZipCodeOk = false;
		}
		else if (addressEditor.getText() == null || addressEditor.length() < 1) {
			errorType = CMDeliverAddressErrorEnum.kCMDeliverAddressError_EmptyAddress;
			isAddressOk = false;
		}
		
		// Checks run as an else-if chain, so at most one flag is false and only the first bad
		// field is reported.
		if (isNameOk && isMobileOk && isZipCodeOk && isAddressOk) {
			Hashtable<String, String> params = new Hashtable<String, String>();
			
			params.put("promotionId", promotionId);
			params.put("encryptToken", encryptToken);
			params.put("fullName", nameEditor.getText().toString());
			params.put("mobile", mobileEditor.getText().toString());
			params.put("postCode", zipCodeEditor.getText().toString());
			params.put("address", addressEditor.getText().toString());
			
			TaoLog.Logd("cm_address", params.toString());
			
			// The outcome comes back asynchronously through onSubmitAddressResponseSuccessful or
			// the failure callbacks.
			helper.submitAddressWithAddressInfo(params, this);
			
		} else {
			// Strings are added in the numeric order of the error codes 0 to 5, so errorType picks
			// its matching message.
			ArrayList<String> errorInfoStringList = new ArrayList<String>();
			 
			errorInfoStringList.add(getString(R.string.str_catchme_deliver_address_error_info_1));
			errorInfoStringList.add(getString(R.string.str_catchme_deliver_address_error_info_2));
			errorInfoStringList.add(getString(R.string.str_catchme_deliver_address_error_info_3));
			errorInfoStringList.add(getString(R.string.str_catchme_deliver_address_error_info_4));
			errorInfoStringList.add(getString(R.string.str_catchme_deliver_address_error_info_5));
			errorInfoStringList.add(getString(R.string.str_catchme_deliver_address_error_info_6));
 
			// For example an empty zip code gives errorType 2 and shows the third message.
			Toast t = Toast.makeText(CMAddressSubmitActivity.this,
					errorInfoStringList.get(errorType), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			t.show();
		}
	}

}
