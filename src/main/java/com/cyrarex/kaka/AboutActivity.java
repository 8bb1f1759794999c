/*
 * Shows the about screen, flags a newer version from a stored version code, and runs an update
 * check on request. Tapping the update row checks the network, registers a local broadcast
 * receiver, sets isCheckUpdate and starts CheckUpdateService. The receiver compares the broadcast
 * version code with the installed one, then unregisters itself and clears the flag. onPause
 * unregisters the receiver only while that flag is still set.
 */
package com.cyrarex.kaka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.cyrarex.kaka.view.UpdateDialogFragment;

public class AboutActivity extends KakaLoadActivity implements View.OnClickListener{
	private View newVersionTip;
	private boolean isCheckUpdate;
	private BroadcastReceiver mReceiver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    // Assigned ahead of super.onCreate, so any use of it during the base class's onCreate
	    // already sees this page's value.
	    Page_Name = "Page_Info";
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_about);
	    
	    KakaTopNavView navView = (KakaTopNavView)findViewById(R.id.nav_about);
	    navView.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
	    newVersionTip = findViewById(R.id.new_version);
	    SharedPreferences preference = getSharedPreferences("version", Context.MODE_PRIVATE);
	    // A stored value of 0 means no version was saved, so the tip stays hidden; stored 12
	    // against installed 10 shows it, stored 10 does not.
	    int v = preference.getInt("versioncode", 0);
	    int curV = Utils.getVersionCode(this);
	    if (v != 0 && v > curV) {
	    	newVersionTip.setVisibility(View.VISIBLE);
	    }
	    mReceiver = new UpdateReceiver();
	    
	    findViewById(R.id.about_follow_weibo).setOnClickListener(this);
	    findViewById(R.id.about_follow_wecat).setOnClickListener(this);
	    findViewById(R.id.about_term_for_use).setOnClickListener(this);
	    findViewById(R.id.about_update).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Any receiver from an earlier check has already been removed, either by the receiver
		// itself or by onPause, so each resumed screen starts with none registered.
		isCheckUpdate = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (isCheckUpdate) {
			// Guarded by the flag because the receiver is registered only in checkUpdate and
			// removes itself once a result arrives.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		}
	}

	private void checkUpdate() {
		if (!Utils.checkNet()) {
			Utils.makeToast(R.string.net_error);
		} else {
			Utils.makeToast(R.string.checking_update);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.cyrarex.kaka.checkupdate");
			// Registered before the service starts, so the receiver is already listening when the
			// service sends its broadcast.
			LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
			isCheckUpdate = true;
			
			Intent intent = new Intent(this, CheckUpdateService.class);
			startService(intent);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Only the update row is acted on; clicks on the other rows fall to default and do
		// nothing.
		switch (v.getId()) {
		case R.id.about_update:
			checkUpdate();
			break;

		default:
			break;
		}
		
	}
	
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.cyrarex.kaka.checkupdate")) {
				// A missing extra reads as 1, so it counts as up to date unless the installed code
				// is 0.
				int versionCode = intent.getIntExtra("versioncode", 1);
				if (versionCode <= Utils.getVersionCode(AboutActivity.this)) {
					newVersionTip.setVisibility(View.GONE);
					Utils.makeToast(R.string.is_lastest);
				} else {
					newVersionTip.setVisibility(View.VISIBLE);
					String newVersion = intent.getStringExtra("newVersion");
					String url = intent.getStringExtra("url");
					String description = intent.getStringExtra("description");
					// Without a version name no dialog is shown, though the tip is still made
					// visible.
					if (newVersion != null) {
						UpdateDialogFragment updateDialog = UpdateDialogFragment.newInstance(newVersion, url, versionCode, description);
						showKaFragmentDialog(updateDialog);
					}
				}
			}
			// Runs whatever the action, so each check handles a single broadcast and onPause then
			// skips unregistering.
			isCheckUpdate = false;
			LocalBroadcastManager.getInstance(AboutActivity.this).unregisterReceiver(mReceiver);
		}
		
	}
}
