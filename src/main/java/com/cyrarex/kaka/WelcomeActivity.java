/*
 * Splash screen that either shows a traffic prompt dialog or moves on to MainActivity after 500
 * ms. The process handler drives this: MsgOK opens MainActivity and finishes the splash,
 * MsgWifiError does nothing, and any other message just finishes. The dialog is given the same
 * handler.
 */
package com.cyrarex.kaka;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.util.BuiltConfig;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.TrafficPromptDialogFragment;

public class WelcomeActivity extends KakaLoadActivity {
    private Handler process;

    private static class MsgInit {
        public static final int MsgOK = 0;
        public static final int MsgWifiError = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        process = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MsgInit.MsgOK:
                        startMainActivity();
                        break;
                    case MsgInit.MsgWifiError:
                        break;
                    default:
                        WelcomeActivity.this.finish();
                        break;
                }
            }
        };

        // The prompt appears only when the build flag and Utils.needShowTraffic both agree;
        // otherwise the delayed MsgOK keeps the splash up for half a second.
        if (BuiltConfig.getBoolean(R.string.traffic_prompt) && Utils.needShowTraffic()) {
            TrafficPromptDialogFragment dialog = TrafficPromptDialogFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // An earlier dialog under the same tag is removed first, so only one prompt is shown.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
                ft.remove(prev);
            ft.addToBackStack(null);
            dialog.setHandler(process);
            // If show throws, the error is only printed and no message is posted here, so the
            // splash stays open.
            try {
                dialog.show(ft, "dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            process.sendEmptyMessageDelayed(MsgInit.MsgOK, 500);
        }
    }

    private void startMainActivity() {
        String notificationContent = getIntent().getStringExtra("notification_content");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (notificationContent != null && notificationContent.length() > 0) {
            intent.putExtra("notification_content", notificationContent);
            TaoLog.Logd("pp_", "notification content: " + notificationContent);
        }
        // Clearing the extra from this intent means a second call will not forward the same
        // content again.
        getIntent().removeExtra("notification_content");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Left empty, so the back key cannot leave the splash screen.
     */
    @Override
    public void onBackPressed() {
    }
}
