/*
 * Runs a background service that uploads queued pictures and tracks their review. onCreate reloads
 * entries still in the uploading or committing state from the database into an in-memory queue,
 * then starts one worker thread. onStartCommand either queues new or retried entries or spawns a
 * thread that asks the server which verifying entries were approved or rejected. The worker moves
 * each entry from uploading to committing to verifying, writes each state to the database and
 * announces commits and failures over local broadcasts. mutex is the lock for every queue access
 * once the worker runs. Its wait and notifyAll let the worker sleep until work arrives, the
 * network returns or the service stops.
 */
package com.cyrarex.kaka.ugc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.db.UgcModel;
import com.cyrarex.kaka.geo.GeoLoc;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UgcUploadService extends Service {

    /**
     * This is the largest number of entries sent in one verification request. For example, 170
     * verifying entries need three requests.
     */
    private final static int VerifySize = 80;
    /**
     * Set to true before the worker starts and set to false under mutex in onDestroy. The worker
     * loop and its network waits return once they see false.
     */
    private boolean isRunning;
    private Queue<UgcModel> mQueue;
    private KakaApiProcesser mApiProcesser;
    private NetworkInfo mInfo;
    private ConnectivityManager mConnectivityManager;
    private BroadcastReceiver mNetReceiver;
    private KakaDbAdapter mDbAdapter;
    private UgcFileDir mUgcFileDir;
    /**
     * Serves both as the queue lock and as the monitor the worker waits on. It is notified when an
     * entry is queued, when the network comes back and when the service is destroyed.
     */
    private Object mutex = new Object();
    private UgcThread mUgcThread;

    /**
     * The worker registers this receiver only while it waits for connectivity. When a change
     * reports a connected active network, the receiver wakes the worker and unregisters itself
     * until the next wait.
     */
    private class NetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                KakaLog.logDebug("ugcservice 网络状态已经改变");
                // The active network is looked up again on every broadcast. A null NetworkInfo
                // means no network is available at all.
                mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                mInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mInfo == null || !mInfo.isConnected()) {
                    KakaLog.logDebug("ugc 没有可用网络");
                } else {
                    // network is back: wake the upload thread
                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                    unregisterReceiver(mNetReceiver);
                }
            }
        }
    }

    /**
     * Tells in-app receivers that an entry reached the verifying state, with barcode, upload time
     * and price as extras. It is sent only after a successful commit.
     */
    private void sendUgcCommitBroadcast(final UgcModel model) {
        Intent intent = new Intent(BroadcastAction.act_commited);
        intent.putExtra("barcode", model.barCode);
        intent.putExtra("uploadtime", model.uploadTime);
        intent.putExtra("price", model.uploadPrice);
        LocalBroadcastManager.getInstance(UgcUploadService.this).sendBroadcast(
                intent);
    }

    /**
     * Carries the same extras as the commit broadcast under the failure action. It is sent when an
     * entry's retry count reaches 5.
     */
    private void sendUgcUploadFailedBroadcast(final UgcModel model) {
        Intent intent = new Intent(BroadcastAction.act_uploadfailed);
        intent.putExtra("barcode", model.barCode);
        intent.putExtra("uploadtime", model.uploadTime);
        intent.putExtra("price", model.uploadPrice);
        LocalBroadcastManager.getInstance(UgcUploadService.this).sendBroadcast(
                intent);
    }

    /**
     * Acts as the single consumer of the queue. mCurUgc keeps the entry in progress across loop
     * passes, so an entry whose step fails stays current and is retried instead of being polled
     * again.
     */
    private class UgcThread extends Thread {
        private UgcModel mCurUgc = null;

        @Override
        public void run() {
            super.run();
            while (isRunning) {
                // The worker polls only when no entry is in progress. If the queue is empty, it
                // blocks on mutex until a notify arrives. It then loops back, rechecks isRunning
                // and polls again.
                if (null == mCurUgc) {
                    synchronized (mutex) {
                        mCurUgc = mQueue.poll();
                        KakaLog.logDebug("synchronized poll1");
                        if (null == mCurUgc) {
                            try {
                                mutex.wait();
                            } catch (InterruptedException e) {
                                // On an interrupt the worker polls once more. If the queue is
                                // still empty, continue restarts the loop, which rechecks
                                // isRunning first.
                                mCurUgc = mQueue.poll();
                                if (null == mCurUgc) {
                                    continue;
                                }
                            }
                        }
                    }
                }
                if (mCurUgc != null) {
                    // The stored state selects the step. For example, an entry reloaded in the
                    // committing state after a restart goes straight to commit without uploading
                    // again.
                    switch (mCurUgc.state) {
                        case UgcState.UGC_Uploading:
                            // When offline, the worker registers NetReceiver and waits. The while
                            // loop rechecks the network because notifyAll from addUgcQueue can
                            // wake the worker while still offline. Returning ends the thread once
                            // the service is stopped.
                            if (!Utils.checkNet()) {
                                // wait until the network receiver signals connectivity
                                synchronized (mutex) {
                                    try {
                                        IntentFilter intentFilter = new IntentFilter();
                                        intentFilter
                                                .addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                                        UgcUploadService.this.registerReceiver(
                                                mNetReceiver, intentFilter);
                                        while (isRunning && !Utils.checkNet()) {
                                            mutex.wait();
                                        }
                                        if (!isRunning) {
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        if (!isRunning) {
                                            return;
                                        }
                                    }
                                }
                            }
                            // The upload sends the current location info along with the entry.
                            ApiResult apiResult = mApiProcesser.uploadUgc(
                                    mCurUgc,
                                    GeoLoc.getInstance().getLocationInfo());
                            if (apiResult != null && apiResult.isSuccess()) {
                                KakaApiResponse apiResponse = new KakaApiResponse();
                                String stringData = null;
                                try {
                                    // UTF-8 is a charset every Java platform must support, so the
                                    // empty catch is not expected to run.
                                    stringData = new String(
                                            apiResult.bytedata, "UTF-8");
                                } catch (UnsupportedEncodingException e) {

                                }
                                apiResponse.parseResult(stringData);
                                // When the server accepts, the returned "url" is stored on the
                                // entry and in the database, and the entry advances to committing.
                                // It stays current, so the next pass commits it. When the server
                                // refuses, the worker waits 3 s and uploads again without counting
                                // a retry.
                                if (apiResponse.success) {
                                    String urlpic = apiResponse.data
                                            .getString("url");
                                    mCurUgc.state = UgcState.UGC_Committing;
                                    mCurUgc.urlPic = urlpic;
                                    mDbAdapter.updateUgc(mCurUgc.barCode,
                                            UgcState.UGC_Committing, urlpic,
                                            null);
                                } else {
                                    SystemClock.sleep(3000);
                                }
                            } else {
                                // Transport failures are counted on the entry. When the counter
                                // reaches 5, the entry is marked failed in the database and
                                // broadcast, and it is replaced by the next queued entry, which
                                // may be null. Every failure waits 3 s.
                                mCurUgc.retryCount++;
                                if (5 == mCurUgc.retryCount) {
                                    mDbAdapter.updateUgc(mCurUgc.barCode,
                                            UgcState.UGC_UploadFailed, null,
                                            null);
                                    sendUgcUploadFailedBroadcast(mCurUgc);
                                    synchronized (mutex) {
                                        mCurUgc = mQueue.poll();
                                    }
                                }
                                KakaLog.logDebug("ugc_upload_httperror");
                                SystemClock.sleep(3000);
                            }
                            break;
                        case UgcState.UGC_Committing:
                            if (!Utils.checkNet()) {
                                synchronized (mutex) {
                                    try {
                                        IntentFilter intentFilter = new IntentFilter();
                                        intentFilter
                                                .addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                                        UgcUploadService.this.registerReceiver(
                                                mNetReceiver, intentFilter);
                                        while (isRunning && !Utils.checkNet()) {
                                            mutex.wait();
                                        }
                                        if (!isRunning) {
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        if (!isRunning) {
                                            return;
                                        }
                                    }
                                }
                            }
                            // The commit submits the entry together with the urlPic stored by the
                            // upload step.
                            apiResult = mApiProcesser.commitUgc(mCurUgc);
                            if (apiResult.isSuccess()) {
                                KakaApiResponse apiResponse = new KakaApiResponse();
                                apiResponse.parseResult(apiResult.bytedata);
                                // On success the entry becomes verifying and is broadcast and
                                // saved, and the next entry is taken under mutex. Both failure
                                // branches wait 3 s and continue with the same entry, so a commit
                                // is retried with no counter.
                                if (apiResponse.success) {
                                    mCurUgc.state = UgcState.UGC_Verifing;
                                    sendUgcCommitBroadcast(mCurUgc);
                                    mDbAdapter.updateUgc(mCurUgc.barCode,
                                            UgcState.UGC_Verifing, null, null);
                                    synchronized (mutex) {
                                        mCurUgc = mQueue.poll();
                                    }
                                } else {
                                    KakaLog.logError("ugc_upload_failed,the rep string is "
                                            + apiResponse.errInfo);
                                    SystemClock.sleep(3000);
                                    continue;
                                }
                            } else {
                                SystemClock.sleep(3000);
                                KakaLog.logDebug("ugc_commit_httperror");
                                continue;
                            }
                            break;
                        // Only the uploading and committing states have handling here. Any other
                        // state is just logged.
                        default:
                            KakaLog.logError("error : the state is "
                                    + mCurUgc.state);
                            break;
                    }
                }
            }
        }
    }

    /**
     * These are the values of the int extra "act" in start intents. A missing extra reads as 0,
     * which matches no case and is ignored.
     */
    public interface Act {
        int Act_Check_Verify = 1;
        int Act_Del_Ugc = 2;
        int Act_New_Ugc = 3;
        int Act_Retry_Ugc = 4;
    }

    /**
     * The commit and upload-failed actions are sent through LocalBroadcastManager. The refresh
     * action is sent as a sticky broadcast.
     */
    public interface BroadcastAction {
        String act_commited = "com.etoa.kaka.ugccommited";
        String act_uploadfailed = "com.cyrarex.kaka.uploadfailed";
        String act_ugcrefresh = "com.cyrarex.kaka.ugcrefresh";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mUgcFileDir = UgcFileDir.getInstance();
        mApiProcesser = KakaApiProcesser.getInstance();
        mQueue = new LinkedList<UgcModel>();
        mNetReceiver = new NetReceiver();
        mDbAdapter = KakaDbAdapter.getInstance();
        // Entries left unfinished by an earlier run are queued before the worker starts, so no
        // other thread touches the queue yet.
        UgcModel[] models = mDbAdapter.getUploadingCommitingUgc();
        if (null != models) {
            mQueue.addAll(Arrays.asList(models));
        }
        // The service publishes itself through a static field, which onDestroy clears.
        KakaApplication.ugcSerivce = this;
        isRunning = true;
        mUgcThread = new UgcThread();
        mUgcThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only while the worker waits for the network. Unregistering it
        // otherwise throws IllegalArgumentException, which is swallowed here.
        try {
            unregisterReceiver(mNetReceiver);
        } catch (Exception e) {
        }

        // Clearing the flag and notifying under the lock wakes the worker from either wait, and it
        // then exits. A request already in flight is not interrupted.
        synchronized (mutex) {
            isRunning = false;
            KakaLog.logDebug("destroy muutex");
            mutex.notifyAll();
        }

        KakaApplication.ugcSerivce = null;
        // The database and location updates are shut down only when
        // KakaApplication.captureActivity holds no capture screen.
        if (null == KakaApplication.captureActivity) {
            mDbAdapter.close();
            GeoLoc.getInstance().removeAllLocactionUpdates();
        }

        ApiRequestMgr.getInstance().destroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // With START_STICKY the system may recreate the service after it is killed and deliver a
        // null intent. That case reaches the else branch of handleCommand.
        return START_STICKY;
    }

    private void handleCommand(Intent intent) {
        if (null != intent) {
            int act = intent.getIntExtra("act", 0);
            switch (act) {
                // onStartCommand runs on the main thread, so the networked verification check runs
                // on its own thread.
                case Act.Act_Check_Verify:
                    new Thread() {
                        @Override
                        public void run() {
                            checkVerifyingUgc();
                        }
                    }.start();
                    break;
                case Act.Act_Del_Ugc:
                    break;
                case Act.Act_New_Ugc:
                    String uploader = intent.getStringExtra("uploader");
                    String barCode = intent.getStringExtra("barCode");
                    float price = intent.getFloatExtra("price", 0f);
                    // When the database refuses the new entry, the user sees a toast and the queue
                    // is left unchanged. The retry action skips the database insert and only
                    // queues the entry.
                    boolean result = mDbAdapter.addUgc(barCode, uploader, price);
                    if (result) {
                        addUgcQueue(uploader, barCode, price);
                    } else {
                        Utils.makeToast("已经在上次队列中");
                    }

                    break;
                case Act.Act_Retry_Ugc:
                    barCode = intent.getStringExtra("barCode");
                    uploader = intent.getStringExtra("uploader");
                    price = intent.getFloatExtra("price", 0f);
                    addUgcQueue(uploader, barCode, price);
                    break;
                default:
                    break;
            }
        } else {
            KakaLog.logError("the ugcService is restat");
        }
    }

    /**
     * Does nothing while offline. Otherwise it queries the verifying entries in batches. Status -1
     * is saved at once as unverified with the server's comment. Status 2 entries are collected for
     * one batch update and a refresh broadcast. Other statuses and failed batches are skipped.
     */
    private void checkVerifyingUgc() {

        if (Utils.checkNet()) {
            List<String> verifiedList = new ArrayList<String>();
            List<UgcModel> verifyingModels = mDbAdapter.getVerifyingUgc();
            if (null != verifyingModels && verifyingModels.size() > 0) {
                // query the server in batches of VerifySize
                int requestTimes = (verifyingModels.size() - 1) / VerifySize;
                for (int i = 0; i <= requestTimes; i++) {
                    ApiResult apiResult = mApiProcesser.checkUgcVerify(
                            verifyingModels, i * VerifySize, (i + 1)
                                    * VerifySize);
                    if (apiResult.isSuccess()) {
                        KakaApiResponse apiResponse = new KakaApiResponse();
                        apiResponse.parseResult(apiResult.bytedata);
                        if (apiResponse.success) {
                            JSONArray array = apiResponse.data
                                    .getJSONArray("ugcList");
                            int size = array.size();
                            for (int j = 0; j < size; j++) {
                                JSONObject obj = array.getJSONObject(j);
                                String barCode = obj.getString("barcode");
                                int status = obj.getIntValue("status");
                                if (-1 == status) {
                                    String comment = obj.getString("comment");
                                    mDbAdapter.updateUgc(barCode,
                                            UgcState.UGC_UnVerifieds, null,
                                            comment);
                                } else if (2 == status) {
                                    verifiedList.add(barCode);
                                }
                            }
                        }
                    }
                }
            }
            // The sticky broadcast carries the number of approved entries and is sent only when
            // there is at least one.
            if (verifiedList.size() > 0) {
                String[] array = verifiedList.toArray(new String[verifiedList
                        .size()]);
                mDbAdapter.updateUgcStates(array, UgcState.UGC_Verified);
                Intent intent = new Intent(BroadcastAction.act_ugcrefresh);
                intent.putExtra("verified", verifiedList.size());
                sendStickyBroadcast(intent);
            }
        }
    }

    /**
     * Queued entries always start in the uploading state, even on retry, so a retried entry is
     * uploaded from scratch.
     */
    private void addUgcQueue(String uploader, String barCode, float price) {
        UgcModel model = new UgcModel();
        model.uploader = uploader;
        model.barCode = barCode;
        model.uploadPrice = price;
        model.state = UgcState.UGC_Uploading;
        // contains relies on UgcModel.equals; the check runs under the same lock the worker
        // polls with.
        synchronized (mutex) {
            if (mQueue.contains(model)) {
                KakaLog.logError("ugc queue has in queue");
            } else {
                mQueue.add(model);
                KakaLog.logDebug("add queue mutex");
                // This wakes a worker that is waiting for work. A worker waiting for the network
                // rechecks connectivity and keeps waiting.
                mutex.notifyAll();
            }
        }
    }
}
