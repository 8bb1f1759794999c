/*
 * Shows one text history entry full screen, with a button that copies it to the clipboard. The
 * text comes from the "text" extra sent by HistoryFragment. The left nav button closes the screen,
 * and the right one returns to MainActivity.
 */
package com.cyrarex.kaka;

import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;

public class HistoryItemActivity extends KakaLoadActivity implements View.OnClickListener {

    private String mText;
    private KakaTopNavView mNav;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mText = getIntent().getStringExtra("text");

        setContentView(R.layout.activity_historyitem);
        mNav = (KakaTopNavView) findViewById(R.id.nav_webview);
        mNav.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNav.setRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryItemActivity.this, MainActivity.class);
                // 50 is the value MainActivity receives as "goto_capture"; CLEAR_TOP reuses an
                // existing MainActivity and finishes the activities above it.
                intent.putExtra("goto_capture", 50);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        TextView qrContent = (TextView) findViewById(R.id.dailog_qr_content);

        ImageButton qrTextCopy = (ImageButton) findViewById(R.id.qr_text_copy);
        qrTextCopy.setOnClickListener(this);

        qrContent.setText(mText);
    }

    @Override
    public void onClick(View v) {
        // Uses the older android.text ClipboardManager, whose setText copies plain text.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setText(mText);
        Utils.makeToast(R.string.copyed);
    }

}
