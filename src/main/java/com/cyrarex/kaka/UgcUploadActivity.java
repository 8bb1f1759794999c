/*
 * Lets the user send a product photo for a scanned barcode, along with a payment account and an
 * optional price. The photo arrives through the static UploadImageDep.mUploadBitmap, which must be
 * set before this screen starts. onCreate shows the photo, onSubmitUpload writes it out through
 * UgcFileDir and passes the barcode, account and price to UgcUploadService, and onDestroy recycles
 * it once the screen is finishing. The last account used is kept in the "alipay" preferences and
 * filled in the next time.
 */
package com.cyrarex.kaka;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.ugc.UgcFileDir;
import com.cyrarex.kaka.ugc.UgcUploadService;
import com.cyrarex.kaka.ugc.UploadImageDep;
import com.cyrarex.kaka.util.DecimalKeyListener;
import com.cyrarex.kaka.util.Utils;
import com.taobao.statistic.TBS;

public class UgcUploadActivity extends KakaLoadActivity {

    private EditText mUgc_Input_Price;
    private EditText mUgc_Input_Alipay;
    private TextView mRegisterAlipay;
    private ImageView mUploadPreview;

    private String mStrCode;
    private String mAlipayAccount = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen made anew (e.g. on rotation) still shows and sends the photo.
        if (isFinishing()) {
            // Reached when the screen is closing, for example after the finish in onSubmitUpload,
            // which runs only after save2SD has written the photo; the shared bitmap is then freed
            // and the static reference cleared.
            UploadImageDep.mUploadBitmap.recycle();
            UploadImageDep.mUploadBitmap = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the name is already in place while the parent class's
        // onCreate runs.
        Page_Name = "Page_UGC_Commit";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_upload);
        mUgc_Input_Price = (EditText) findViewById(R.id.ugc_upload_input_price);
        mUgc_Input_Price.setKeyListener(DecimalKeyListener.getInstance_2());

        mUgc_Input_Alipay = (EditText) findViewById(R.id.ugc_upload_input_alipay);
        SharedPreferences sp = getSharedPreferences("alipay", 0);
        mAlipayAccount = sp.getString("account", null);
        // With no saved account the cursor starts in the account box; with one, the account is
        // filled in below and the cursor goes straight to the price.
        if (mAlipayAccount == null) {
            mUgc_Input_Alipay.requestFocus();
        } else {
            mUgc_Input_Price.requestFocus();
        }
        //恢复上次交易宝帐号
        if (mAlipayAccount != null) {
            mUgc_Input_Alipay.setText(mAlipayAccount);
        }
        //注册交易宝
        mRegisterAlipay = (TextView) findViewById(R.id.ugc_register_alipay);
        mRegisterAlipay.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mRegisterAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UgcUploadActivity.this, WebviewActivity.class);
                intent.putExtra("url", "https://m.alipay.com/user/register.htm");
                startActivity(intent);
            }
        });

        mUploadPreview = (ImageView) findViewById(R.id.ugc_upload_preview);

        // The barcode from the launching intent is passed to save2SD and sent to the service as
        // the "barCode" extra.
        mStrCode = getIntent().getStringExtra("barcode");

        mUploadPreview.setImageBitmap(UploadImageDep.mUploadBitmap);
    }

    /**
     * Opens the same registration page in WebviewActivity as the underlined link wired up in
     * onCreate.
     */
    public void onRegisterAlipay(View v) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", "https://m.alipay.com/user/register.htm");
        startActivity(intent);
    }

    public void onSubmitUpload(View v) {
        // With an empty account nothing is saved or sent, and focus moves to the account box.
        if (mUgc_Input_Alipay.getText() == null || mUgc_Input_Alipay.getText().length() == 0) {
            mUgc_Input_Alipay.requestFocus();
        } else {
            String account = mUgc_Input_Alipay.getText().toString();
            // The account is written only when it differs from the cached value, and the cache is
            // updated so a repeated submit with the same text skips the write.
            if (!account.equals(mAlipayAccount)) {
                SharedPreferences settings = getSharedPreferences("alipay", 0);
                SharedPreferences.Editor spAlipay = settings.edit();
                spAlipay.putString("account", account);
                mAlipayAccount = account;
                spAlipay.commit();
            }
            TBS.Page.buttonClicked("UGC_Upload_Click");
            boolean bSuccess = UgcFileDir.getInstance().save2SD(UploadImageDep.mUploadBitmap,
                    mStrCode);

            if (bSuccess) {
                Utils.makeToast(R.string.ugc_upload_prepare);
                Intent intent = new Intent(this, UgcUploadService.class);
                intent.putExtra("act", 3);
                intent.putExtra("barCode", mStrCode);

                String accout = mUgc_Input_Alipay.getText().toString();
                intent.putExtra("uploader", accout);

                String price = mUgc_Input_Price.getText().toString();

                //可以不设置
                if (price != null && price.length() != 0) {
                    intent.putExtra("price", Float.parseFloat(price));
                }
                startService(intent);
                // Closing here makes isFinishing true in onDestroy, so the shared bitmap is
                // released; if the save fails, the screen stays open with the photo for another
                // try.
                finish();
            } else {
                Utils.makeToast(R.string.ugc_save_failed);
            }
        }
    }

}
