/*
 * Hosts the app's three-tab screen (history, capture, more) and keeps the bottom navigation
 * buttons, the full-screen flag and the capture fragment's state in step whenever the tab changes.
 * onCreate builds the tabs, finds the fragments declared in the layout, adds a scan-mode drawer to
 * the capture tab and starts the location service, the optional upload service and a single
 * sign-on login task. The current tab index is the shared state: onResume, onActivityResult and
 * the switch methods all branch on it. When the capture fragment attaches, the activity may start
 * an update check and asks once whether to add a launcher shortcut. The back key closes the screen
 * only on a second press within two seconds.
 */
package com.cyrarex.kaka;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.taobao.agoo.client.AgooRegistrar;
import android.taobao.util.TaoLog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.cyrarex.kaka.catchme.flyButterflys.SourceUpdate;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.fragment.ITabFragment;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.ssologin.KakaSSOLoginTask;
import com.cyrarex.kaka.ssologin.KakaTSDKParam;
import com.cyrarex.kaka.ssologin.KakaTSDKSSOLoginRequest;
import com.cyrarex.kaka.ugc.UgcUploadService;
import com.cyrarex.kaka.util.BuiltConfig;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.DrawerView;
import com.taobao.android.ssologin.SsoLogin;
import com.taobao.android.ssologin.SsoStatesChangedListener;

/**
 * 主activity，包括3个Fragment的切换<br/>
 * Fragment包括个人中心（history）、扫一扫（capture）、更多（more）<br/>
 * 默认进入扫一扫的页面。
 */
public class MainActivity extends KakaLoadActivity implements View.OnClickListener,
        DrawerView.OnDrawerItemSelected, KakaSSOLoginTask.SSOLoginCallback {

    /**
     * Tab indices 0, 1 and 2 map to the containers tab1, tab2 and tab3, holding the history,
     * capture and more fragments; the code compares getCurrentTab() against 1 and 2 throughout.
     */
    TabHost mTabHost;
    private KakaDbAdapter mDbAdapter;

    /**
     * Name of the private preferences file and the boolean key that records whether the shortcut
     * prompt has been answered.
     */
    private static final String shortCutStorageKey = "com.cyrarex.kaka.ShortCutNotified";
    private static final String isNotifiedKey = "isNotified";
    private SharedPreferences shortCutStorage;
    /**
     * Kept in a field so the dialog's button listeners, which run later, can write and commit the
     * flag.
     */
    private SharedPreferences.Editor editor;

    private ImageButton mNavMine;
    private ImageButton mNavMore;
    private ImageButton mNavBar;

    private Fragment mMoreFragment;

    /**
     * Fragment in tab2, used through ITabFragment for tab-change notices and cast to
     * CaptureFragment elsewhere; those casts throw ClassCastException if it is anything else, and
     * only some call sites catch it.
     */
    private ITabFragment mTabFragment;
    private Fragment mHistoryFragment;
    private DrawerView mDrawerView;
    /**
     * Images for the scan button; onItemSelected replaces them, so later tab switches keep showing
     * the icon of the chosen scan mode.
     */
    private int mScanSelectedResource;
    private int mScanUnSelectedResource;
    public FrameLayout huoyanQRLayout;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler mUIThreadHandler = new Handler();

    
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long exitTime = 0;

    /**
     * onNewIntent compares the "goto_capture" extra against this value; the extra name is the same
     * literal as KEY_GOTO_CAPTURE.
     */
    public final static int GOTO_CAPTURE = 50;
    public final static String KEY_GOTO_CAPTURE = "goto_capture";

    /**
     * Static, so it holds the instance made by the most recent onCreate and is shared by every
     * MainActivity.
     */
    public static SsoLogin mSsoLogin;

    /**
     * Runs when a fragment attaches; only the capture fragment triggers the update service and the
     * one-time shortcut prompt.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof CaptureFragment) {

            // The update check service starts only when the build config flag is true.
            if (BuiltConfig.getBoolean(R.string.auto_checkupdate)) {
                Intent mAppCheckService = new Intent(this, CheckUpdateService.class);
                this.startService(mAppCheckService);
            }
            // 显示添加自定义快捷方式通知框
            shortCutStorage = this.getSharedPreferences(shortCutStorageKey,
                    Context.MODE_PRIVATE);
            editor = shortCutStorage.edit();
            if (shortCutStorage != null
                    && !shortCutStorage.getBoolean(isNotifiedKey, false)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Not cancelable, so the dialog can only close through one of its two buttons, and
                // each of them records the flag; the prompt keeps appearing until one is pressed.
                alert.setCancelable(false);
                alert.setMessage(R.string.install_shortcut_confirm);
                alert.setNegativeButton(R.string.cm_button_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                if (editor != null) {
                                    editor.putBoolean(isNotifiedKey, true);
                                    editor.commit();
                                }
                            }
                        });
                alert.setPositiveButton(R.string.cm_button_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Adds a launcher shortcut with the app icon and name before
                                // recording that the prompt was answered.
                                Utils.createShortCut(MainActivity.this,
                                        R.drawable.ic_launcher,
                                        R.string.app_name);
                                dialog.dismiss();
                                if (editor != null) {
                                    editor.putBoolean(isNotifiedKey, true);
                                    editor.commit();
                                }
                            }
                        });
                alert.show();
            }
        }
        if (fragment instanceof MoreFragment) {
            TaoLog.Logd("pp", "more fragment attached");
        }
    }

    /**
     * 默认进入拍照,也是主activity的拍照页面
     */
    @Override
    @TargetApi(11)
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the parent's
        // onCreate runs.
        Page_Name = "MainActivity";
        super.onCreate(savedInstanceState);
        // Default scan button images are the barcode ones, matching the first drawer item added
        // below.
        mScanSelectedResource = R.drawable.main_menuitem_bar_selected;
        mScanUnSelectedResource = R.drawable.main_menuitem_bar_unselected;
        setContentView(R.layout.activity_main);
        SourceUpdate.updateDefaultSettings(this);
        init();
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // Tab indicators are empty views because the visible navigation is the three ImageButtons
        // below.
        View blankTabContent = new View(this);

        View blankTabContent2 = new View(this);
        View blankTabContent3 = new View(this);
        mTabHost.addTab(mTabHost.newTabSpec("tab1")
                .setIndicator(blankTabContent).setContent(R.id.tab1));
        mTabHost.addTab(mTabHost.newTabSpec("tab2")
                .setIndicator(blankTabContent2).setContent(R.id.tab2));
        mTabHost.addTab(mTabHost.newTabSpec("tab3")
                .setIndicator(blankTabContent3).setContent(R.id.tab3));

        mNavMine = (ImageButton) findViewById(R.id.main_navitem_mine);
        mNavMine.setOnClickListener(this);
        mNavBar = (ImageButton) findViewById(R.id.main_navitem_bar);
        mNavBar.setOnClickListener(this);
        mNavMore = (ImageButton) findViewById(R.id.main_navitem_more);
        mNavMore.setOnClickListener(this);

        // Starts on the capture tab; the notification banner check further down relies on this.
        mTabHost.setCurrentTab(1);
        // The fragments are declared in the layout, so they are looked up by their container ids
        // rather than created here.
        mTabFragment = (ITabFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tab2);
        mHistoryFragment = getSupportFragmentManager().findFragmentById(
                R.id.tab1);
        mMoreFragment = getSupportFragmentManager().findFragmentById(R.id.tab3);
        // the scan-mode drawer sits at the bottom of the capture tab; the scan button opens it there
        mDrawerView = new DrawerView(this);
        // The drawer is tied to the scan nav button, and this activity receives its item
        // selections through onItemSelected.
        mDrawerView.setBarButton(mNavBar);
        mDrawerView.setDrawerItemSelected(this);
        // Each item gives a selected and an unselected image, a label and a listener that switches
        // the capture fragment's scan mode.
        mDrawerView.addDrawerItem(R.drawable.main_menuitem_bar_selected, R.drawable.main_menuitem_bar_unselected,
                R.string.bar_code, scanModeItem(CaptureFragment.ScanType.SCAN));
        mDrawerView.addDrawerItem(R.drawable.main_menuitem_poster_selected, R.drawable.main_menuitem_poster_unselected,
                R.string.home_drawitem_poster, scanModeItem(CaptureFragment.ScanType.POSTER));
        mDrawerView.addDrawerItem(R.drawable.logo_trademark, R.drawable.logo_trademark,
                R.string.trademarks, scanModeItem(CaptureFragment.ScanType.TRADEMARK));
        ((ViewGroup) findViewById(R.id.tab2)).addView(mDrawerView);
        // The QR overlay starts hidden; tapping it fades it out over 160 ms.
        huoyanQRLayout = (FrameLayout) findViewById(R.id.main_huoyan_qr_layout);
        huoyanQRLayout.setVisibility(View.GONE);
        huoyanQRLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the view stops further taps from firing this listener while the fade
                // runs.
                huoyanQRLayout.setEnabled(false);
                huoyanQRLayout.clearAnimation();
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(160);
                // fillAfter keeps the overlay transparent between the end of the fade and the
                // posted hide.
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posting defers setting GONE and clearing the animation until after this
                        // animation callback has returned.
                        mUIThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                huoyanQRLayout.setVisibility(View.GONE);
                                huoyanQRLayout.clearAnimation();
                            }

                        });

                    }
                });
                huoyanQRLayout.startAnimation(alphaAnimation);
            }
        });

        // 若有通知内容，则在扫一扫页面显示通知横幅
        String noticonStr = getIntent().getStringExtra("notification_content");
        // The banner is shown only for a non-empty "notification_content" extra while the capture
        // tab is current.
        if (noticonStr != null && noticonStr.length() > 0
                && (mTabHost.getCurrentTab() == 1)) {
            ((CaptureFragment) mTabFragment)
                    .showNotificationBannerWithContent(noticonStr);
        }

        // Builds the SSO client with the API app key and the login API name, then registers the
        // state listener.
        KakaTSDKParam param = new KakaTSDKParam(this);
        mSsoLogin = new SsoLogin(new KakaTSDKSSOLoginRequest(KakaApiProcesser.MTOP_APPKEY,
        		getString(R.string.str_kaka_api_SSOLogin), param), this);
        mSsoLogin.regSsoStateListener(new KakaSSOListener(this));
        
        // executeOnExecutor exists from API 11; above 11 the task runs on the shared thread pool,
        // otherwise (including 11 itself) it uses plain execute().
        if (Build.VERSION.SDK_INT > 11) {
        	// This activity is passed as the SSOLoginCallback, so onSSOLoginSuccess or
        	// onSSOLoginFailed follows.
        	new KakaSSOLoginTask(false, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
        	new KakaSSOLoginTask(false, this, this).execute();
        }
    }
    
    /** A drawer item's action: the capture tab scans in that mode (CaptureFragment.ScanType). */
    private View.OnClickListener scanModeItem(final int scanType) {
        // The scan type is captured as a final value, so each drawer item keeps its own mode.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CaptureFragment) mTabFragment).switchScanMode(scanType);
            }
        };
    }

    /**
     * Reacts to SSO state changes: a login reruns the login task, a logout clears the stored
     * session id and ecode.
     */
    @TargetApi(11)
    public class KakaSSOListener implements SsoStatesChangedListener {
    	public Context context;
    	public KakaSSOListener(Context ctx) {
    		this.context = ctx;
    	}
    	
		@Override
		public void onSsoLogin(String userName) {
			// A different user name is only logged; the login task below runs in either case.
			if (!Login.getInstance(context).getUserName().equals(userName)) {
				TaoLog.Logd("MainActivity", "switch username");
			}
			// Same API-level split as in onCreate for choosing the executor.
			if (Build.VERSION.SDK_INT > 11) {
	        	new KakaSSOLoginTask(false, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }
	        else {
	        	new KakaSSOLoginTask(false, context).execute();
	        }
		}

		@Override
		public void onSsoLogout() {
			Login.getInstance(context).cleanSID();
			Login.getInstance(context).cleanEcode();
		}    	
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the login display when returning while the More tab is shown; a wrong fragment
        // type is caught and printed.
        if (mTabHost.getCurrentTab() ==2) {
            try {
                ((MoreFragment)mMoreFragment).changeLoginStatus();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // open db
        mDbAdapter = KakaDbAdapter.getInstance();

        // The upload service starts, with extra "act" set to 1, only when the UGC flag is enabled.
        if (BuiltConfig.getBoolean(R.string.ugcServiceEnabled)) {
            Intent uploadIntent = new Intent(this,UgcUploadService.class);
            uploadIntent.putExtra("act", 1);
            this.startService(uploadIntent);
        }

        // Static reference to this activity, cleared again in onDestroy.
        KakaApplication.captureActivity = this;
        // Initialised with the application context and started here; onDestroy destroys it.
        LocationService.getInstance().init(this.getApplicationContext(),false);
        LocationService.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationService.getInstance().destroy();
        // Push registration is removed on destroy only when background push is turned off.
        if (!BuiltConfig.getBoolean(R.string.isbackgroudpush)) {
            AgooRegistrar.unregister(this, KakaApiProcesser.MTOP_APPKEY);
        }
        KakaApplication.captureActivity = null;
        mDbAdapter.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tag of the current tab ("tab1" to "tab3").
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    @Override
    public void onClick(View view) {
        // Choosing Mine or More re-enables the scan button, which switchCapture disables while the
        // drawer is toggled.
        switch (view.getId()) {
            case R.id.main_navitem_mine:
                switchMine(view);
                mNavBar.setEnabled(true);
                break;
            case R.id.main_navitem_bar:
                switchCapture(view);
                break;

            case R.id.main_navitem_more:
                switchMore(view);
                mNavBar.setEnabled(true);
                break;

            default:
                break;
        }
    }

    /** 切换到“我的足迹”页面 **/
    private void switchMine(View v) {
        // Leaving capture: notify the fragment, cancel its pending trademark timer message and
        // close the drawer at once, then reload history before showing tab 0.
        mTabFragment.onTabChange(false);
        ((CaptureFragment) mTabFragment).cancelPreviousTradeMarkTimerMessage();
        mDrawerView.closeDrawerWithOutAnimation();
        ((HistoryFragment) mHistoryFragment).loadHistory();
        mTabHost.setCurrentTab(0);
        mNavMine.setBackgroundResource(R.color.main_tab_selected);
        mNavMine.setImageResource(R.drawable.main_menuitem_mine_selected);
        mNavBar.setBackgroundResource(R.color.main_tab_unselected);
        mNavBar.setImageResource(mScanUnSelectedResource);
        mNavMore.setBackgroundResource(R.color.main_tab_unselected);
        mNavMore.setImageResource(R.drawable.main_menuitem_more_unselected);
        // Non-capture tabs show the status bar again.
        requestNotFullScreen();
    }

    /** 切换到“扫一扫”页面 **/
    private void switchCapture(View v) {
        // Full screen is requested both before and after the tab change.
        requestFullScreen();
        try {
            ((CaptureFragment) mTabFragment).closeSearchBarIfNeeded();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // A tap while capture is already current disables the button and toggles the drawer; from
        // another tab the fragment is told it is visible again; a null view (from onNewIntent)
        // skips the button and drawer handling.
        if (mTabHost.getCurrentTab() == 1) {
            if (v != null) {
                v.setEnabled(false);
                mDrawerView.switchDrawer(v);
            }
        } else {
            mTabFragment.onTabChange(true);
            if (v != null) {
                v.setEnabled(true);
            }
        }
        mTabHost.setCurrentTab(1);
        mNavMine.setBackgroundResource(R.color.main_tab_unselected);
        mNavMine.setImageResource(R.drawable.main_menuitem_mine_unselected);
        mNavBar.setBackgroundResource(R.color.main_tab_selected);
        mNavBar.setImageResource(mScanSelectedResource);
        mNavMore.setBackgroundResource(R.color.main_tab_unselected);
        mNavMore.setImageResource(R.drawable.main_menuitem_more_unselected);
        requestFullScreen();
    }

    /** 配置更多功能的相关资源设置 */
    private void switchMore(View v) {
        // Same capture teardown as switchMine, without loading history.
        mTabFragment.onTabChange(false);
        ((CaptureFragment) mTabFragment).cancelPreviousTradeMarkTimerMessage();
        mDrawerView.closeDrawerWithOutAnimation();
        mTabHost.setCurrentTab(2);
        mNavMine.setBackgroundResource(R.color.main_tab_unselected);
        mNavMine.setImageResource(R.drawable.main_menuitem_mine_unselected);
        mNavBar.setBackgroundResource(R.color.main_tab_unselected);
        mNavBar.setImageResource(mScanUnSelectedResource);
        mNavMore.setBackgroundResource(R.color.main_tab_selected);
        mNavMore.setImageResource(R.drawable.main_menuitem_more_selected);
        requestNotFullScreen();
        // Refreshes the login display each time More is shown; a wrong fragment type is caught and
        // printed.
        if (mTabHost.getCurrentTab() == 2) {
            try {
                ((MoreFragment)mMoreFragment).changeLoginStatus();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /** 取消全屏 **/
    public void requestNotFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Clears only the full-screen bit, leaving the other window flags as they were.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
    }

    /** 扫一扫页面要求全屏 **/
    public void requestFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results go straight to the fragment of the current tab for More and capture; on the
        // history tab they fall through to the parent.
        if (mTabHost.getCurrentTab() == 2) {
            getSupportFragmentManager().findFragmentById(R.id.tab3)
                    .onActivityResult(requestCode, resultCode, intent);
        } else if (mTabHost.getCurrentTab() == 1) {
            getSupportFragmentManager().findFragmentById(R.id.tab2)
                    .onActivityResult(requestCode, resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        KakaLog.logDebug("MainActivity onActivityResult");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent whose "goto_capture" extra equals 50 jumps to capture; passing null means the
        // drawer is not toggled.
        if (intent.getIntExtra("goto_capture", 0) == GOTO_CAPTURE) {
            switchCapture(null);
            return;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is consumed: a gap over 2000 ms shows the toast and records the time, a
        // shorter gap finishes. Example: exitTime 0, press at 10000 shows the toast; a press at
        // 11500 (gap 1500) finishes, while one at 12500 (gap 2500) shows the toast again.
        boolean bSupDealed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.click_again,
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            bSupDealed = true;
        }
        if (bSupDealed) {
            return true;
        } else{
            return super.onKeyDown(keyCode, event);
        }  
    }

    @Override
    public void onItemSelected(int selecteresource, int unselectedresourece) {

        // Stores the chosen mode's images for later tab switches and shows the selected one on the
        // scan button now.
        mScanSelectedResource = selecteresource;
        mScanUnSelectedResource = unselectedresourece;
        mNavBar.setImageResource(mScanSelectedResource);
    }

    @Override
    public void onSSOLoginSuccess() {
        // After a successful SSO login the More fragment updates its login display; a wrong
        // fragment type is caught and printed.
        try {
            ((MoreFragment)mMoreFragment).changeLoginStatus();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSSOLoginFailed() {
    }
}
