/*
 * Shows the signed-in user's butterfly catch notifications as a list that pages from memory ten
 * rows at a time, and lets the user open, delete one or clear all of them. onCreate asks the data
 * helper for the list, sending the user to login first if there is no session. The helper answers
 * through the listener callbacks, whose UI work is posted to mUIThreadHandler. A success replaces
 * the rows with the server list; a failure merges in rows saved in the local database. Both fill
 * allData with every row and data with the visible prefix, which loadMoreResult and
 * requestMoreLocalData extend as the user scrolls.
 */
package com.cyrarex.kaka.catchme.museum.notification;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.butterflydetail.CMPersonalButterflyDetailActivity;
import com.cyrarex.kaka.catchme.model.CMCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMMsgCatchActionModel;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.view.ListLoadListener;
import com.taobao.statistic.TBS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CMMuseumNotificationCenterActivity extends  KakaLoadActivity implements CMMuseumNotificationCenterDALHelper.CMMuseumNotificationCenterResponseListener, ListLoadListener {
	private Context context;
	public CMMuseumNotificationCenterListView listView;
	private CMMuseumNotificationCenterListAdapter adapter;
	public ImagePoolBinder mImgPoolBinder;
	/**
	 * Timestamp sent with every list request; nothing assigns it before onCreate, so requests use
	 * the fixed default set there.
	 */
	private String lastRequestTimeString;
	SharedPreferences storage;
	SimpleDateFormat dateFormat;
	CMMuseumNotificationCenterDALHelper helper;
	private String sid, ecode;
	private Handler mAutoLoginHandler;
	public RelativeLayout noActionMessageLayout;
	/**
	 * Offset into allData of the last page shown; loadMoreResult advances it by count before
	 * copying, and row deletions pull it back by one so it stays aligned with allData.
	 */
	public int startIndex = 0;
	/**
	 * Number of rows in allData, the upper bound for paging.
	 */
	public int sizeOfActionList;
	public boolean mHasMoreLocaldata = false;
	final Handler mHdl = new Handler();
	/**
	 * Page size: how many rows each fill or load-more copies from allData into data.
	 */
	public int count = 10;//显示几条数据
	/**
	 * Id and list position of the row opened in the detail screen, kept so that a 1024 result from
	 * that screen can delete it.
	 */
	public long deleteId = -1;
	public int deletePosition = -1;
	/**
	 * Set when the login screen returns without success; onCreate then skips the request.
	 */
	private boolean loginCanceled = false;
	private boolean isNetworkBroken = false;
	
	private ArrayList<CMMsgCatchActionModel> data = new ArrayList<CMMsgCatchActionModel>();
	/**
	 * Full result set; data holds the rows of allData shown so far, in the same order.
	 */
	private ArrayList<CMMsgCatchActionModel> allData = new ArrayList<CMMsgCatchActionModel>();
	
	final CMMuseumNotificationCenterDALHelper.CMMuseumNotificationCenterResponseListener listener = this;
	final ListLoadListener listLoadListener = this;
    
    Handler mUIThreadHandler;

    /**
     * True when there is nothing to delete; the settings button then shows the empty-list message
     * instead of the clear-all confirmation.
     */
    private boolean msgDeleted = true;
    
    private final int loginRequestCode = 1;
    private final int butterflyDetailRequestCode = 1023;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		this.Page_Name = "page_hudie_message";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm_activity_museum_notifiaction_center);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		noActionMessageLayout = (RelativeLayout)findViewById(R.id.cm_museum_notification_center_no_action_message_layout);
		noActionMessageLayout.setVisibility(View.GONE);
		
		context = this;
        mUIThreadHandler = new Handler();
		
		helper = new CMMuseumNotificationCenterDALHelper(context);
		mImgPoolBinder = new ImagePoolBinder(
				R.anim.image_load, "cm_museum_notification", (Application)KakaApplication.getContext(), 1, 0);
		
		long myUid = Long.valueOf(Login.getInstance(context).getUserId()).longValue();
		// Empty or null falls back to the default start time, so the first request covers
		// everything.
		if (lastRequestTimeString == null || lastRequestTimeString.length() <= 0) {
			lastRequestTimeString = "1990-01-01 00:00:00";
		}
		TaoLog.Logd("cm_action", "PP =========== lastRequestTime: " + lastRequestTimeString);
		
		// Receives the auto-login result started by onMuseumNotificationCenterRequestSidInvalid.
		mAutoLoginHandler = new Handler(){
			public void handleMessage(Message msg){
				if (NetWork.isNetworkAvailable(CMMuseumNotificationCenterActivity.this)) 
				{
					// A what of 1 means auto-login worked: fresh sid and ecode are read and the
					// list request is repeated; any other value sends the user to the login
					// screen.
					if (msg.what == 1) {
						sid = Login.getInstance(CMMuseumNotificationCenterActivity.this).getSid();
						ecode = Login.getInstance(CMMuseumNotificationCenterActivity.this).getEcode();
						
						new Thread(new Runnable() {
							public void run() {
								helper.requestPersonalButterflyActionsList(lastRequestTimeString, listener);
							}
						}).run();
					}else {
						TaoLog.Logd("cm_museum_notification", "autologin failed");
						startLoginActivity();
					}
				}else{
					TaoLog.Logd("cm_museum_notification", "network broken");
					isNetworkBroken = true;
					listView.showLoadMoreView(false);
					CMSimpleDialog.showDialogWithTitleInContext(CMMuseumNotificationCenterActivity.this, 
							CMMuseumNotificationCenterActivity.this.getResources().getString(R.string.cm_label_no_network));
				}
			}
		};
		
		listView = (CMMuseumNotificationCenterListView)findViewById(R.id.cm_museum_notification_center_listview);
		adapter = new CMMuseumNotificationCenterListAdapter(context, data, this.mImgPoolBinder);
		listView.setAdapter(adapter);
		listView.setClickable(false);
		listView.addListLoadListener(listLoadListener);
		
		this.registerForContextMenu(listView);
		
		sid = Login.getInstance(context).getSid();
		ecode = Login.getInstance(context).getEcode();
		
		// Without a session the login screen is opened, and its result (see onActivityResult)
		// retries the request; with a session the list is requested at once.
		startIndex = 0;
		if (NetWork.isNetworkAvailable(context)) {
			if (!loginCanceled) {	
				if (sid == null || sid.length() <= 0 || ecode == null || ecode.length() <= 0) {
					startLoginActivity();
				}else {
					new Thread(new Runnable() {
						public void run() {
							helper.requestPersonalButterflyActionsList(lastRequestTimeString, CMMuseumNotificationCenterActivity.this);
						}
					}).run();
				}
			}else {
				listView.showLoadMoreView(false);
			}
		}else {
			CMSimpleDialog.showDialogWithTitleInContext(context, getResources().getString(R.string.cm_label_no_network));
		}
		
	}
	
	/**
	 * Handles the login and detail screens started with startActivityForResult.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case loginRequestCode:
            	TaoLog.Logd("langneng", "return success1");
            	// A result code of 0 (Activity.RESULT_CANCELED) marks the login as cancelled; any
            	// other code repeats the list request.
            	if(resultCode == 0){
            		loginCanceled = true;
            	}else{
            		loginCanceled = false;
            		helper.requestPersonalButterflyActionsList(lastRequestTimeString, this);
            	}
            		
                break;
            case butterflyDetailRequestCode:
            	TaoLog.Logd("langneng", "return success3:"+String.valueOf(resultCode));
            	// Removes the row saved by the item click from both lists and from the database;
            	// index deletePosition lines up in both because data is a prefix of allData.
            	if(resultCode == 1024){//返回1024表示删除了该消息
            		TaoLog.Logd("langneng", "return success");
            		CMMsgCatchActionModel action = this.data.remove(deletePosition);
            		CMMsgCatchActionModel allAction = this.allData.remove(deletePosition);
            		sizeOfActionList --;
            		startIndex --;
            		if(action != null && allAction != null){
            			adapter.notifyDataSetChanged();
            			helper.mSqlProvider.deletePersonalButterflyCatchAction(deleteId);
            		}    			
            	}
            	break;
            default:
            	TaoLog.Logd("langneng", "return success2");
            	break;
        }
        	
    }
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}
	

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		if (this.helper != null) {
			this.helper.closeDb();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImgPoolBinder.destroy();
	}

	/**
	 * Replaces both lists with the server result after a 500 ms delay on the UI thread, keeping
	 * the first count rows visible. Example: 25 rows give data 10 rows, allData 25 and
	 * mHasMoreLocaldata true.
	 */
	@Override
	public void onMuseumNotificationCenterRequestSuccess(final ArrayList<CMMsgCatchActionModel> actionList, int lastStartIndex,
			int lastCount) {
		TaoLog.Logd("cm_museum_notification", "1>>>>>>>>>>>>>>>>>>> runrunrunrurn === Thread: "+String.valueOf(Thread.currentThread().getId()));
		TaoLog.Logd("cm_museum_notification", "onMuseumNotificationCenterRequestSuccess - actionList_Count: " + actionList.size());
		
		mUIThreadHandler.postDelayed(new Runnable(){
			public void run() {
				TaoLog.Logd("cm_museum_notification", "2>>>>>>>>>>>>>>>>>>> runrunrunrurn === Thread: "+String.valueOf(Thread.currentThread().getId()));
				// Both lists are rebuilt under the data lock so the failure path cannot merge into
				// them halfway.
				synchronized(data){
					ArrayList<CMMsgCatchActionModel> tempActionList = actionList;
					sizeOfActionList=tempActionList.size();
					
					int ActionModelNum=0;
					if(sizeOfActionList > 0){
						// Opening a row records deleteId and deletePosition and starts the detail
						// screen with the butterfly id and owner.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// The guard checks the position against the rows currently
								// shown. A later response installs a new listener over this
								// one.
								if (position < data.size())
								{
									//页面跟踪
									TBS.Page.buttonClicked("page_hudie_message_in");
									CMMsgCatchActionModel actionModel = data.get(position);
									if(actionModel != null){
										TaoLog.Logd("cm_museum_notification", "bid: "+String.valueOf(actionModel.bid) + ", uid_bc: " + String.valueOf(actionModel.uid_bc) + 
												", uid_msgfrom: "+ String.valueOf(actionModel.uid_msgfrom) + ", uid_login: " +String.valueOf(actionModel.uid_login));
										Intent intent = new Intent(context,
												CMPersonalButterflyDetailActivity.class);
										intent.putExtra("kShouldLoadFromLocalPersistence", false);//是否从数据库加载
										intent.putExtra("kShouldRelease", false);
										intent.putExtra("bid", actionModel.bid);
										intent.putExtra("ownerId", actionModel.uid_bc);
										deleteId = actionModel.id;//删除消息id
										deletePosition = position;
										// If the signed-in user owns the butterfly, the catcher
										// passed on is the message sender; otherwise it is the
										// signed-in user.
										if(actionModel.uid_login == actionModel.uid_bc){//抓捕者id  ,判断抓捕者是否是现在登陆用户
											intent.putExtra("catcherId", actionModel.uid_msgfrom);
										}else{
											intent.putExtra("catcherId", actionModel.uid_login);
										}
										startActivityForResult(intent,butterflyDetailRequestCode);
									}

								}	
							}

						});
					}					
					// The new result replaces everything shown before, not appended to it.
					data.clear();		
					allData.clear();
					for(CMMsgCatchActionModel cmMsgCatchActionModel : tempActionList){
						ActionModelNum++;
						if(ActionModelNum <= count){
							data.add(cmMsgCatchActionModel);
						}
						allData.add(cmMsgCatchActionModel);
					}
					// More pages exist only when the result is longer than one page.
					if(sizeOfActionList <= count){
						mHasMoreLocaldata = false;
					}
					else
					{
						mHasMoreLocaldata = true;
					}
				}
				if(mHasMoreLocaldata){
					listView.setHasMore(true);
					listView.setLoading(false);
					listView.setNoMoreResult(false);
				}				
				listView.showLoadMoreView(false);
				noActionMessageLayout.setVisibility(View.GONE);
				if (data != null) {
					TaoLog.Logd("cm_museum_notification", "data count: " + String.valueOf(data.size()));

					adapter.notifyDataSetChanged();
					
					msgDeleted = false;
				}
			}
		}, 500);
		
	}

	/**
	 * Falls back to rows in the local database. Rows already in data (by equals) are skipped; the
	 * first ten new rows are appended to data and every new row goes to allData. Example: data
	 * empty and 14 stored rows give data 10, allData 14, and load-more on. With no stored rows the
	 * empty-list layout is shown and msgDeleted becomes true.
	 */
	@Override
	public void onMuseumNotificationCenterRequestFailed(String errCodeString) {
		TaoLog.Logd("cm_museum_notification", "onMuseumNotificationCenterRequestFailed:"+errCodeString);
		TaoLog.Logd("cm_museum_notification", "3>>>>>>>>>>>>>>>>>>> runrunrunrurn === Thread: "+String.valueOf(Thread.currentThread().getId()));
		mUIThreadHandler.postDelayed(new Runnable(){
				public void run() {
					long myUid = Long.valueOf(Login.getInstance(context).getUserId()).longValue();
					ArrayList<CMMsgCatchActionModel> tempActionList = helper.mSqlProvider.getLocalPersonalButterflyCatchActionList();
					if (tempActionList != null && tempActionList.size() > 0) {
						synchronized(data){
							
							int flag=0;
							int ActionModelNum=0;
							for(CMMsgCatchActionModel cmMsgCatchActionModel : tempActionList){
								if(data.contains(cmMsgCatchActionModel)){
									flag++;
									TaoLog.Logd("gongyangyu","######flag:########"+String.valueOf(flag));
									continue;
								}
								ActionModelNum++;
								if(ActionModelNum <= 10){
									data.add(cmMsgCatchActionModel);
								}
								allData.add(cmMsgCatchActionModel);
							}
							// Paging bounds come from allData so loadMoreResult sees the merged
							// total.
							sizeOfActionList = allData.size();
							mHasMoreLocaldata = sizeOfActionList > data.size();
						}
						TaoLog.Logd("cm_museum_notification", "5>>>>>>>>>>>>>>>>>>> runrunrunrurn === Thread: "+String.valueOf(Thread.currentThread().getId()));
						// "Load more" stays on while allData holds rows not yet shown.
						listView.setHasMore(mHasMoreLocaldata);
						listView.setLoading(false);
						listView.setNoMoreResult(!mHasMoreLocaldata);
						if (data != null) {
							TaoLog.Logd("cm_museum_notification", "data count: " + String.valueOf(data.size()));

							adapter.notifyDataSetChanged();
							
							msgDeleted = false;
						}	
						
					}else {
						TaoLog.Logd("cm_museum_notification", "4>>>>>>>>>>>>>>>>>>> runrunrunrurn === Thread: "+String.valueOf(Thread.currentThread().getId()));
						listView.setHasMore(false);
						listView.setLoading(false);
						listView.setNoMoreResult(true);
						noActionMessageLayout.setVisibility(View.VISIBLE);	
						
						msgDeleted = true;
					}
				}
		}, 500);
	}

	@Override
	public void onMuseumNotificationCenterRequestSidInvalid(String errCodeString) {
		if (NetWork.isNetworkAvailable(context)) {
			Login.getInstance(context).cleanSID();
			Login.getInstance(context).cleanEcode();				
			sid = Login.getInstance(context).autologin(11, this.mAutoLoginHandler);
			
		}else {
			mUIThreadHandler.post(new Runnable() {
				public void run() {
					listView.setHasMore(false);
					listView.setLoading(false);
					listView.setNoMoreResult(true);
					
					listView.showLoadMoreView(false);
					CMSimpleDialog.showDialogWithTitleInContext(CMMuseumNotificationCenterActivity.this, 
							CMMuseumNotificationCenterActivity.this.getResources().getString(R.string.cm_label_no_network));
				}
			});
		}
		
	}

	@Override
	public void onMuseumNotificationCenterDeleteRequestSuccess(final ArrayList<CMCatchActionModel> actionList) {
		if(actionList!=null && actionList.size()>0)
		{
			return;
		}
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				TaoLog.Logd("cm_museum_notification", ">>>>>>>>>>>>>>>>>>> runrunrunrurn === Thread: "+String.valueOf(Thread.currentThread().getId()));
				listView.setHasMore(false);
				listView.setLoading(false);
				listView.setNoMoreResult(true);
				listView.showLoadMoreView(false);
				
				
        if (data != null) {
					
					TaoLog.Logd("cm_museum_notification", "data count: " + String.valueOf(data.size()));
					synchronized(data){
						data.clear();						
					}

					adapter.notifyDataSetChanged();
					
					noActionMessageLayout.setVisibility(View.VISIBLE);
					msgDeleted = true;
				}
			}
		});
		
	}
	
	@Override
    public void loadMoreResult() {
	    TaoLog.Logd("cm_activity_dal_helper", "loadMoreResult");
    	startIndex+=count;
		// isNetworkBroken only records the state here; paging reads from allData and needs no
		// network.
		if (NetWork.isNetworkAvailable(this)) {
			isNetworkBroken = false;
		}else {
			isNetworkBroken = true;
		}
		TaoLog.Logd("langneng", "startIndex:" + startIndex + "sizeOfActionList:" + sizeOfActionList);
		if(startIndex >= sizeOfActionList){
			listView.mHasMore = false;
			listView.showLoadMoreView(false);
    	}else{	
    		mHdl.post(new Runnable(){			
    			@Override
    			public void run() {		    	
    				requestMoreLocalData(startIndex, sizeOfActionList);
    			}
        	});
    		
    	}	
	}
	
	/**
	 * Copies the next rows from allData into data. The parameter startIndex shadows the field, so
	 * the increments below move only the local copy; the field was already advanced by
	 * loadMoreResult. Always returns true.
	 */
	public boolean requestMoreLocalData(int startIndex, int actionListSize){
    	int hasMoreNum = actionListSize - startIndex;
    	
		// A full page is copied when more than count rows remain; otherwise the remainder is
		// copied and the list is marked as having no more results. Example: 25 rows and start 20
		// leave 5, so rows 20–24 are added and paging ends.
		if(hasMoreNum > count){
			for(int i=0; i<count; i++){
				data.add(allData.get(startIndex++));
			}
		}else{
			listView.mHasMore = false;
			listView.setNoMoreResult(true);
			for(int i=0; i<hasMoreNum; i++){	
				data.add(allData.get(startIndex++));
			}
			listView.showLoadMoreView(false);	
			listView.setLoading(true);		
		}
			
		TaoLog.Logd("gongyangyu","startIndex:"+startIndex);
 		// These calls run on both branches, so the list always ends in the not-loading state with
 		// the load-more view hidden.
 		adapter.notifyDataSetChanged(); 	
 		listView.showLoadMoreView(false);
 		listView.setLoading(false);
		return true;
    }
	
	public void backButtonOnClick(View v) {
		this.finish();
	}
	
	/**
	 * When rows are present, asks for confirmation and then clears both lists and every stored
	 * notification.
	 */
	public void settingsButtonOnClick(View v) {
		if (!msgDeleted) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage(context.getResources().getString(R.string.cm_museum_notification_center_delete_msg_confirm_text));
			alert.setCancelable(false);
			
			alert.setNegativeButton(R.string.cm_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			
			alert.setPositiveButton(R.string.cm_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					//页面跟踪
					TBS.Page.buttonClicked("page_hudie_message_del");
					
					//需要清除所有缓存数据
					data.clear();		
					// Both memory lists and the database table are cleared so that neither the
					// paging code nor the failure path can bring the rows back.
					allData.clear();
					helper.mSqlProvider.deleteAllPersonalButterflyCatchAction();
					
					adapter.notifyDataSetChanged();
					
					listView.setHasMore(false);
					listView.setLoading(false);
					listView.setNoMoreResult(true);
					
					noActionMessageLayout.setVisibility(View.VISIBLE);
					msgDeleted = true;
					}
			});
			alert.show();			
		}else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage(context.getResources().getString(R.string.cm_museum_notification_center_no_action_message_label_text));
			alert.setCancelable(false);
			
			alert.setNegativeButton(R.string.cm_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			alert.show();
		}
				
	}
	
	/**
	 * The result arrives in onActivityResult under loginRequestCode.
	 */
	private void startLoginActivity(){
        Intent intent = new Intent(this, LoginActivity.class); 
        startActivityForResult(intent, loginRequestCode);
    }
	
	@Override    
	public boolean onContextItemSelected(MenuItem item) {    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();    
	    
	    // The same index is removed from both lists because data holds the leading rows of allData
	    // in the same order.
	    CMMsgCatchActionModel action = data.remove(info.position);
		CMMsgCatchActionModel allAction = allData.remove(info.position);
		sizeOfActionList --;
		startIndex --;
		boolean flag = false;
		if(action != null && allAction != null){
			adapter.notifyDataSetChanged();
			flag = helper.mSqlProvider.deletePersonalButterflyCatchAction(action.id);
		}
	    return flag;    
	}   
	
	@Override      
	public void onCreateContextMenu(ContextMenu menu, View v,    
	          ContextMenu.ContextMenuInfo menuInfo) {    
	     super.onCreateContextMenu(menu, v, menuInfo);    
	     menu.add(0, v.getId(), 0, "删除");    
	}  
}
