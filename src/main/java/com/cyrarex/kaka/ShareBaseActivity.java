/*
 * Abstract share page built on ShareBase0Activity. It reads a ShareContent list from the intent,
 * gets a callback Handler from the subclass, and uses that handler to build an UpLoadShareManager
 * and a ShareZoneProcesser. It then replaces the parent's ShareHandler with one wired to the
 * processer and creates a ShareDialog around it. Picture uploads and cancels go to the upload
 * manager, and the dialog is shown or hidden through showShareDialog and the back key.
 */
package com.cyrarex.kaka;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrarex.kaka.mtop.model.ShareContent;
import com.cyrarex.kaka.share.ShareConfig;
import com.cyrarex.kaka.share.ShareDialog;
import com.cyrarex.kaka.share.ShareHandler;
import com.cyrarex.kaka.share.ShareItem;
import com.cyrarex.kaka.share.ShareListener;
import com.cyrarex.kaka.share.ShareZoneProcesser;
import com.cyrarex.kaka.share.UpLoadShareManager;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ShareBaseActivity extends ShareBase0Activity implements ShareListener  {
	public  static final String KEY_ORDERITEM_LIST = "key_orderitem_list";
    private UpLoadShareManager uplaodLoadShareManager;
    private ShareZoneProcesser shareZoneProcesser;
    private ShareDialog dialog;
	private Handler callBackHandler;
	private ArrayList<ShareContent> list;
	public    ShareDialog getShareDialog() {
		return dialog;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The list comes from KEY_ORDERITEM_LIST and is handed to createShareOrder right away.
		list = (ArrayList<ShareContent>) intent.getSerializableExtra(KEY_ORDERITEM_LIST);
		// createHandler runs inside this onCreate, so a subclass cannot rely on state it sets
		// after calling super.onCreate.
		callBackHandler = createHandler();
		uplaodLoadShareManager=UpLoadShareManager.newInstance(callBackHandler);
		this. shareZoneProcesser = new ShareZoneProcesser(uplaodLoadShareManager,
				callBackHandler);
		shareZoneProcesser.createShareOrder(list);

		// Replaces the handler built in ShareBase0Activity.onCreate, so here message 4 only shows
		// a toast and does not finish the page.
		handler=new ShareHandler(this,shareZoneProcesser,callBackHandler){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 3:{
					dismissProgressDialog();
					Utils.makeToast((String)msg.obj);
				}break;
				
				case 4:{
					dismissProgressDialog();
					Utils.makeToast((String)msg.obj);
				}break;
				// After binding succeeds, the ShareItem in the message is shared straight away,
				// with the progress dialog showing.
				case 5:{
					showProgressDialog();
					KakaLog.logDebug("binding success");
					ShareItem info = (ShareItem)msg.obj;
					handler.share(info);
				}break;
				default:
					break;
				}		
			}
		};
		// Built after the new handler is assigned, so the dialog posts to this handler.
		dialog = new ShareDialog(this, handler,ShareConfig.getShareZoneItemList());
	}
	
	public ArrayList<ShareContent> newShareContentList(){
		ArrayList<ShareContent> list1 = new ArrayList<ShareContent>();
		// Each entry is cloned so callers get independent copies; an entry that cannot be cloned
		// is logged and left out.
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ShareContent orderitem = (ShareContent) iterator.next();
			try {
				ShareContent clone = (ShareContent) orderitem.clone();
				list1.add(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return list1;
	}
	
	public  abstract Handler createHandler();
	
	public void upLoadPic(String path){
		uplaodLoadShareManager.UpLoad(path);
	}
	public void cancelPic(String path){
		uplaodLoadShareManager.cancelPic(path);
	}
	
	public void showShareDialog(Context context,List<ShareContent> list) {
		// Toggles the dialog: an open dialog is dismissed, otherwise it opens with the given list.
		if(dialog.isShow())
		{
			dialog.dismiss();
		}
		else{
			dialog.show(list);
		}	
	}
	@Override
	public void onBackPressed() {
		// Back closes an open dialog first and leaves the page only when none is showing.
		if(dialog.isShow())
		{
			dialog.dismiss();
		}
		else{
			super.onBackPressed();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to this page's handler instance; super is not called, so the parent's
		// forwarding to ShareHandler.OnActivityResult does not run.
		handler.onActivityResult(requestCode, resultCode, data);
	}
	
}
