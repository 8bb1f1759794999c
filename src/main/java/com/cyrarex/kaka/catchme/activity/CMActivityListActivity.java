/*
 * Shows a paged list of nearby activities fetched through CMActivityDALHelper. Each time the
 * screen resumes, it checks the network and the login session id: with a session it requests a
 * page directly, and without one it starts auto-login, whose result arrives at mAutoLoginHandler
 * and leads either to the request or to the login screen. Responses arrive at
 * onActivityListActivityResponse, which advances startIndex and appends to the data list shared
 * with the adapter. Reaching the list end calls loadMoreResult, which requests the next page. A
 * cancelled login, recorded in onActivityResult, stops the next resume from requesting or logging
 * in again.
 */
package com.cyrarex.kaka.catchme.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.View;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.model.CMActivityDetailModel;
import com.cyrarex.kaka.geo.GeoLoc;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.view.ListLoadListener;

import java.util.ArrayList;

public class CMActivityListActivity extends KakaLoadActivity implements
        CMActivityDALHelper.ActivityListActivityResponseListener, ListLoadListener {
    CMActivityListAdapter adapter;
    private String sid;
    private Location location; // current location
    /**
     * Offset of the next page to request. It is moved only by a successful response, to
     * lastStartIndex + lastCount; for example, a first response of 0 and 10 sets it to 10. Because
     * onResume also requests from this offset, coming back to the screen appends the following
     * page rather than reloading the first.
     */
    private int startIndex = 0;
    /**
     * Page size passed with every list request.
     */
    private final int count = 10;
    final Handler mHdl = new Handler();
    final CMActivityDALHelper helper = new CMActivityDALHelper(this);
    /**
     * This activity is also passed to the helper as the response callback and to the list view as
     * the load-more callback.
     */
    final CMActivityDALHelper.ActivityListActivityResponseListener listener = this;
    final ListLoadListener listLoadListener = this;
    public ImagePoolBinder mImgPoolBinder;

    private Context context;

    private CMActivityListView listView;
    /**
     * Shared by reference with the adapter and only ever appended to, so each response adds rows
     * below the earlier ones.
     */
    private ArrayList<CMActivityDetailModel> data = new ArrayList<CMActivityDetailModel>();

    private Handler mAutoLoginHandler;
    int scrollX = 0;
    int scrollY = 0;
    /**
     * Set from the login screen's result code; while true, onResume skips both login and list
     * requests.
     */
    private boolean loginCanceled = false;

    private boolean isNetworkBroken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Page_Name = "Page_CatchMe_Activity_List";
        super.onCreate(savedInstanceState);
        TaoLog.Logd("cm_activity_lifecycle", "activity: onCreate");
        setContentView(R.layout.cm_activity_catchme_activity_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;

        mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, "cm_activity_list",
                (Application) KakaApplication.getContext(), 1, 0);

        // Receives the auto-login result. The network is checked again first, because the answer
        // can arrive well after the request was made.
        mAutoLoginHandler = new Handler() {
            public void handleMessage(final Message msg) {
                if (NetWork.isNetworkAvailable(CMActivityListActivity.this)) {
                    TaoLog.Logd("cm_activity", "network ok");
                    isNetworkBroken = false;
                    // A what value of 1 is handled as a successful login; any other value opens
                    // the login screen.
                    if (msg.what == 1) {
                        TaoLog.Logd("cm_activity", "autologin succuss");
                        mHdl.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the session id again after the successful login, then
                                // requests the page at startIndex. A missing location falls back
                                // to coordinates 0, 0.
                                sid = Login.getInstance(getApplicationContext()).getSid();
                                location = getCurrentLocation();
                                if (location != null) {
                                    TaoLog.Logd("cm_activity_dal_helper", "lat: " + location.getLatitude() + ", lng: "
                                            + location.getLongitude());
                                    helper.requestActivityList(location.getLatitude(), location.getLongitude(),
                                            startIndex, count, listener);
                                } else {
                                    TaoLog.Logd("cm_activity_dal_helper", "Location info null");
                                    helper.requestActivityList(0, 0, startIndex, count, listener);
                                }
                            }
                        });
                    } else {
                        TaoLog.Logd("cm_activity", "autologin failed");
                        mHdl.post(new Runnable() {
                            @Override
                            public void run() {
                                // Started for a result, so closing the login screen reaches
                                // onActivityResult and sets loginCanceled.
                                startLoginActivity();
                            }
                        });
                    }
                } else {
                    TaoLog.Logd("cm_activity", "network broken");
                    isNetworkBroken = true;
                    mHdl.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.showLoadMoreView(false);
                            CMSimpleDialog.showDialogWithTitleInContext(CMActivityListActivity.this, getResources()
                                    .getString(R.string.cm_label_no_network));
                        }
                    });
                }
            };
        };

        // listView init
        listView = (CMActivityListView) findViewById(R.id.cm_activity_listview);
        // The adapter keeps the same data list, which is why notifyDataSetChanged after
        // data.addAll is enough to show new rows.
        adapter = new CMActivityListAdapter(context, data, this.mImgPoolBinder);
        listView.setAdapter(adapter);
        listView.setClickable(true);

        listView.addListLoadListener(listLoadListener);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        TaoLog.Logd("cm_activity", "onActivityResult - requestCode: " + requestCode + "; resultCode: " + resultCode);
        // Any result other than RESULT_CANCELED clears the flag, so the next onResume goes through
        // the session check again.
        if (resultCode == RESULT_CANCELED) {
            this.loginCanceled = true;
        } else {
            this.loginCanceled = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TaoLog.Logd("cm_activity_lifecycle", "activity: onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaoLog.Logd("cm_activity_lifecycle", "activity: onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaoLog.Logd("cm_activity_lifecycle", "activity: onResume");
        if (NetWork.isNetworkAvailable(this)) {
            TaoLog.Logd("cm_activity", "network ok");
            isNetworkBroken = false;
            if (!this.loginCanceled) {
                sid = Login.getInstance(getApplicationContext()).getSid();
                // With no session id, the stored sid and ecode are cleared before auto-login under
                // id 3. The outcome is delivered later to mAutoLoginHandler, and only that handler
                // issues the list request.
                if (sid == null) {
                    TaoLog.Logd("cm_activity", "sid null");
                    Login.getInstance(this).cleanSID();
                    Login.getInstance(this).cleanEcode();
                    sid = Login.getInstance(this).autologin(3, mAutoLoginHandler);
                } else {
                    TaoLog.Logd("cm_activity", "sid: " + sid);
                    location = getCurrentLocation();
                    if (location != null) {
                        TaoLog.Logd("cm_activity_dal_helper", "lat: " + location.getLatitude() + ", lng: "
                                + location.getLongitude());
                        helper.requestActivityList(location.getLatitude(), location.getLongitude(), startIndex, count,
                                listener);
                    } else {
                        TaoLog.Logd("cm_activity_dal_helper", "Location info null");
                        helper.requestActivityList(0, 0, startIndex, count, listener);
                    }
                }
            } else {
                // After a cancelled login, only the load-more footer is hidden, and nothing is
                // requested.
                mHdl.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.showLoadMoreView(false);
                    }
                });

            }
        } else {
            TaoLog.Logd("cm_activity", "network broken");
            isNetworkBroken = true;
            mHdl.post(new Runnable() {
                @Override
                public void run() {
                    listView.showLoadMoreView(false);
                }
            });
            CMSimpleDialog.showDialogWithTitleInContext(this, getResources().getString(R.string.cm_label_no_network));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TaoLog.Logd("cm_activity_lifecycle", "activity: onPause");
        // Uses id 3, the same id passed to every autologin call in this class.
        Login.getInstance(this).deleteLoadedListener(3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TaoLog.Logd("cm_activity_lifecycle", "activity: onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaoLog.Logd("cm_activity_lifecycle", "activity: onDestroy");
        // Releases the image pool binder created in onCreate and used by the adapter.
        mImgPoolBinder.destroy();
    }

    public void backButtonOnClick(final View v) {
        finish();
    }

    private Location getCurrentLocation() {
        // Asks for a location update, then returns whatever location is currently stored, which
        // can be null; every caller handles null by sending 0, 0.
        GeoLoc.getInstance().requestrLocation();
        return GeoLoc.getInstance().getLocation();
    }

    private void startLoginActivity() {
        final Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityListActivityResponse(final ArrayList<CMActivityDetailModel> activityList,
            final int lastStartIndex, final int lastCount) {
        TaoLog.Logd("cm_activity_dal_helper", ">>>>>>>> lastStartIndex: " + lastStartIndex + "lastCount: " + lastCount);

        // A count of zero or less marks the list as exhausted and leaves startIndex unchanged.
        // Otherwise, for example, lastStartIndex 10 with lastCount 10 moves startIndex to 20.
        if (lastCount <= 0) {
            listView.setHasMore(false);
            listView.setLoading(false);
            listView.setNoMoreResult(true);
        } else {
            listView.setHasMore(true);
            listView.setNoMoreResult(false);
            listView.setLoading(false);
            startIndex = lastStartIndex + lastCount;
        }
        // The footer and adapter changes are posted through mHdl rather than run inside the
        // callback.
        mHdl.post(new Runnable() {
            @Override
            public void run() {
                listView.showLoadMoreView(false);
                // update array list data and notify list view
                if (activityList != null) {
                    for (CMActivityDetailModel cmAct : activityList) {
                        TaoLog.Logd("cm_activity_dal_helper", "Activity Detail Model: " + cmAct.name);
                    }
                    data.addAll(activityList);
                }

                if (data != null) {
                    adapter.notifyDataSetChanged();
                    TaoLog.Logd("cm_activity_dal_helper", ">>>>>>>> lastCount > 0");
                }
            }
        });
    }

    @Override
    public void onActivityListRequestInvalidSIDResponse() {
        // An invalid session clears the sid and starts auto-login again; on success, the handler
        // re-requests the page at the unchanged startIndex.
        if (NetWork.isNetworkAvailable(this)) {
            isNetworkBroken = false;
            Login.getInstance(this).cleanSID();
            sid = Login.getInstance(this).autologin(3, mAutoLoginHandler);
        } else {
            TaoLog.Logd("cm_activity", "network broken");
            isNetworkBroken = true;
            mHdl.post(new Runnable() {
                @Override
                public void run() {
                    listView.showLoadMoreView(false);
                }
            });
            CMSimpleDialog.showDialogWithTitleInContext(this, getResources().getString(R.string.cm_label_no_network));
        }
    }

    @Override
    public void onActivityListReqeustFailed(final String errCode) {
        TaoLog.Logd("cm_activity", "onActivityListReqeustFailed: " + errCode);
        mHdl.post(new Runnable() {
            @Override
            public void run() {
                // After a failure, hasMore stays true and startIndex is not touched, so a later
                // load-more retries the same page.
                listView.setHasMore(true);
                listView.setNoMoreResult(false);
                listView.setLoading(false);
                listView.showLoadMoreView(false);
            }
        });
        // The no-network dialog is shown only for the network-broken error code; other failures
        // just reset the footer.
        if (errCode.equals(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN)) {
            mHdl.post(new Runnable() {
                @Override
                public void run() {
                    CMSimpleDialog.showDialogWithTitleInContext(CMActivityListActivity.this, getResources().getString(
                            R.string.cm_label_no_network));
                }
            });
        }
    }

    @Override
    public void loadMoreResult() {
        TaoLog.Logd("cm_activity_dal_helper", "loadMoreResult");
        // The flag is updated, but the request below is posted whether or not the network is
        // available.
        if (NetWork.isNetworkAvailable(this)) {
            isNetworkBroken = false;
        } else {
            isNetworkBroken = true;
        }
        mHdl.post(new Runnable() {
            @Override
            public void run() {
                // Requests the page at the current startIndex, using the same location fallback as
                // onResume.
                location = getCurrentLocation();
                if (location != null) {
                    TaoLog.Logd("cm_activity_dal_helper", "lat: " + location.getLatitude() + ", lng: "
                            + location.getLongitude());
                    helper.requestActivityList(location.getLatitude(), location.getLongitude(), startIndex, count,
                            listener);
                } else {
                    TaoLog.Logd("cm_activity_dal_helper", "Location info null");
                    helper.requestActivityList(0, 0, startIndex, count, listener);
                }
            }
        });
    }
}
