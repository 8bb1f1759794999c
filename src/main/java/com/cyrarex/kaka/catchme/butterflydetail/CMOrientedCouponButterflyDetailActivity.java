/*
 * Shows the detail screen for a type 5 butterfly whose lottery model is a CMOrientedCouponModel.
 * onCreate inflates the coupon layout into the base class's container and binds its views. It then
 * takes the CMButterflyModel and CMActivityModel stored in CMObjectPool under this class, and asks
 * CMButterflyDetailDALHelper for item detail, with this activity as the listener. The success
 * callback copies the response onto the butterfly's lottery model and posts a runnable to the UI
 * handler that fills the views and wires both buttons. The network-invalid callback posts a
 * centered toast, and the other two failure callbacks do nothing.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.TaoLog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.butterflydetail.listener.CMWebDetailButtonOnClickListener;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMOrientedCouponModel;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.mtop.KakaApiProcesser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the item-detail listener so the helper can report success, failure, an invalid
 * session or no network back to this screen.
 */
public class CMOrientedCouponButterflyDetailActivity extends CMBaseButterflyDetailActivity implements CMButterflyDetailDALHelper.GetItemDetailRequestListener {

    /** 用户信息 key */
    public static final String USERINFO = "userinfo";
    /** SID key */
    public static final String SID = "sid";

    /** 专享券标题TextView */
    private TextView orientedCouponTitleView;
    /** 专享券现价TextView */
    private TextView orientedCouponPriceView;
    /** 专享券描述TextView */
    private TextView orientedCouponDescView;
    /** 专享券原价TextView */
    private TextView orientedCouponOriginalPriceView;
    /** 专享券icon ImageView */
    private ImageView orientedCouponIconImageView;
    /** 微活动详情按钮 */
    private Button activityDetailButton;

    /** 专享券有效期 */
    private TextView orientedCouponExpireView;

    /** LayoutInflater */
    private static LayoutInflater inflater = null;

    /** Butterfly Detail DAL Helper */
    private CMButterflyDetailDALHelper mHelper;

    /** ImagePoolBinder */
    private ImagePoolBinder mImgPoolBinder;

    /** UI线程Handler */
    private Handler mUIThreadHandler;

    /** 异步自动登录 Handler */
    private Handler mAutoLoginHandler;

    /** 微活动 */
    private CMActivityModel activity = null;

    /** 当前专享券详情 */
    private CMButterflyModel butterfly = null;

    /**
     * Assigned only inside the posted success runnable, to the same object as
     * butterfly.lotteryModel, so any field written through it also changes the butterfly's model.
     */
    private CMOrientedCouponModel orientedCoupon = null;

    /**
     * create view
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This class never assigns lotteryDetailContainer, titleView, lotteryDetailButton or the
        // other inherited views used below, so the base onCreate must have prepared them before it
        // returns.
        super.onCreate(savedInstanceState);

        // The inflater is a static field, so every instance shares it and each onCreate replaces
        // it.
        inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added to the inherited container, so
        // the coupon views sit inside the shared detail frame.
        View childView = inflater.inflate(R.layout.cm_frame_butterfly_detail_oriented_coupon, null);
        lotteryDetailContainer.addView(childView);

        //专享券标题View
        orientedCouponTitleView = (TextView) findViewById(R.id.butterfly_detail_oriented_coupon_title);
        //专享券现价View
        orientedCouponPriceView = (TextView) findViewById(R.id.butterfly_detail_oriented_coupon_price);
        // 专享券描述View
        orientedCouponDescView = (TextView) findViewById(R.id.butterfly_detail_oriented_coupon_desc);
        // 专享券原价View
        orientedCouponOriginalPriceView = (TextView) findViewById(R.id.butterfly_detail_oriented_coupon_original_price);
        // 优惠券图标View
        orientedCouponIconImageView = (ImageView) findViewById(R.id.butterfly_detail_oriented_coupon_icon_imageView);
        //微活动详情按钮
        activityDetailButton = (Button) findViewById(R.id.butterfly_detail_oriented_coupon_btn_activity_detail);
        //专享券失效期
        orientedCouponExpireView = (TextView) findViewById(R.id.butterfly_detail_oriented_coupon_expire);

        // 初始化Butterfly Detail DAL Helper
        mHelper = new CMButterflyDetailDALHelper(this);

        // The Handler binds to the looper of the thread running onCreate, which is the main
        // thread. Both helper callbacks touch views only through runnables posted here.
        mUIThreadHandler = new Handler();

        // Released in onDestroy before the base teardown.
        mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, "cm_oriented_coupon_detail", (Application)KakaApplication.getContext(), 1, 0);

        // The pool is keyed by this activity's class. A null result means nothing was stored, and
        // the screen then shows only its static layout with no request made.
        ArrayList<Object> objects = (ArrayList<Object>) CMObjectPool.getObject(this.getClass());

        if(objects == null) {
            return;
        } else {
            for(int i = 0; i < objects.size(); i ++) {
                // The match uses exact class equality, so a subclass instance is skipped. If the
                // list holds several objects of one class, the last one wins.
                if( objects.get(i).getClass().equals(CMButterflyModel.class) ) {
                    this.butterfly = (CMButterflyModel) objects.get(i);
                    TaoLog.Logd("cm_oriented_coupon_detail", "butterfly.name: " + butterfly.name);
                }

                if( objects.get(i).getClass().equals(CMActivityModel.class) ) {
                    activity = (CMActivityModel) objects.get(i);
                    TaoLog.Logd("cm_oriented_coupon_detail", "activity.name: " + activity.name);
                }
            }

            // Without an activity no request is sent, even when a butterfly was found, because the
            // success runnable reads activity.detailWapUrl.
            if(activity == null) {
                TaoLog.Logd("cm_oriented_coupon_detail", "activity null");
                return;
            }

            // 请求专享券详情 (type 5)
            if(butterfly != null && butterfly.lotteryModel != null) {

                // A request is sent only if all three tests pass: the lottery model's exact class
                // is CMOrientedCouponModel, myPreciousId is non-empty, and type equals 5. If any
                // test fails, the coupon views stay blank.
                if ( butterfly.lotteryModel.getClass().equals(CMOrientedCouponModel.class) && !TextUtils.isEmpty(((CMOrientedCouponModel)butterfly.lotteryModel).myPreciousId) && 5 == butterfly.type ) {
                    TaoLog.Logd("cm_oriented_coupon_detail", "butterfly.type: " + String.valueOf(butterfly.type));
                    String itemId = ((CMOrientedCouponModel)butterfly.lotteryModel).myPreciousId;
                    // myPreciousId serves as the item id, and the helper reports back through the
                    // listener methods below.
                    mHelper.requestForItemDetail(itemId, this);
                }
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mImgPoolBinder.destroy();
        super.onDestroy();
    }

    @Override
    public void onGetItemDetailRequestSuccess(CMOrientedCouponModel itemDetail) {
        // A null detail is only logged, and the screen keeps its initial content.
        if(itemDetail == null) {
            TaoLog.Logd("cm_oriented_coupon_detail", "lottery response null");
        } else {
            // butterfly is not null here, because a request is sent only when it exists. A null
            // lottery model closes the screen. Otherwise the nine fields below are copied onto the
            // existing model, which keeps its own myPreciousId and expiredDate for the item URL
            // and the expiry label.
            if ((CMOrientedCouponModel) this.butterfly.lotteryModel == null) {
                finish();
                return;
            }

            ((CMOrientedCouponModel)butterfly.lotteryModel).discountedPriceStr = itemDetail.discountedPriceStr;

            ((CMOrientedCouponModel)butterfly.lotteryModel).originalPriceStr = itemDetail.originalPriceStr;

            ((CMOrientedCouponModel)butterfly.lotteryModel).discountRateStr = itemDetail.discountRateStr;

            ((CMOrientedCouponModel)butterfly.lotteryModel).previewUri = itemDetail.previewUri;

            ((CMOrientedCouponModel)butterfly.lotteryModel).sellerId = itemDetail.sellerId;

            ((CMOrientedCouponModel)butterfly.lotteryModel).sellerNick = itemDetail.sellerNick;

            ((CMOrientedCouponModel)butterfly.lotteryModel).isSKU = itemDetail.isSKU;

            ((CMOrientedCouponModel)butterfly.lotteryModel).status = itemDetail.status;

            ((CMOrientedCouponModel)butterfly.lotteryModel).name = itemDetail.name;

            // All view changes happen in this posted runnable, so they run on the main thread
            // whatever thread delivered the callback.
            mUIThreadHandler.post(new Runnable(){
                @Override
                public void run() {

                    orientedCoupon = (CMOrientedCouponModel) butterfly.lotteryModel;

                    TaoLog.Logd("cm_coupon_detail", "couponType: " + String.valueOf(butterfly.type) + "; orientedCouponDiscountedPrice: " + String.valueOf(orientedCoupon.discountedPrice));

                    if (orientedCoupon == null) {
                        finish();
                    } else {

                        // A non-empty name sets both the coupon title and the inherited page
                        // title.
                        if (orientedCoupon.name != null && orientedCoupon.name.length() >= 1) {
                            orientedCouponTitleView.setText(orientedCoupon.name);
                            titleView.setText(orientedCoupon.name);
                        }

                        if (orientedCoupon.previewUri != null && mImgPoolBinder != null) {
                            mImgPoolBinder.setImageDrawable(orientedCoupon.previewUri, orientedCouponIconImageView);
                        }

                        TaoLog.Logd("cm_pp", "discountPrice: " + String.valueOf(orientedCoupon.discountedPrice));
                        // An empty or "0" discounted price counts as missing. The preview image,
                        // the expiry tag, the activity button and the price label are then all
                        // skipped, and the string is replaced with the numeric discountedPrice,
                        // which is stored but not shown.
                        if (orientedCoupon.discountedPriceStr != null && orientedCoupon.discountedPriceStr.length() >= 1 && !orientedCoupon.discountedPriceStr.equals("0")) {

                            if (butterfly.uri2 != null && mImgPoolBinder != null) {
                                // uri2 of the butterfly is loaded into the inherited preview
                                // image, not the coupon icon.
                                mImgPoolBinder.setImageDrawable(butterfly.uri2, butterflyPreview);
                            }

                            if (butterfly.expiredDate != null) {
                                Date now = new Date();
                                // Once the current time is past the butterfly's expiry date, the
                                // date tag switches to cm_butterflydetaildatetag2. Before that,
                                // the base class's image stays.
                                if (now.after(butterfly.expiredDate)) {
                                    dateTagImageView.setImageResource(R.drawable.cm_butterflydetaildatetag2);
                                }
                            }

                            // The activity detail button gets a click listener only when
                            // detailWapUrl is non-empty. Otherwise it does nothing when tapped.
                            if (activity.detailWapUrl != null && activity.detailWapUrl.length() >= 1) {
                                CMWebDetailButtonOnClickListener ocListener = new CMWebDetailButtonOnClickListener(CMOrientedCouponButterflyDetailActivity.this, activity.detailWapUrl);
                                activityDetailButton.setOnClickListener(ocListener);
                            }

                            orientedCouponPriceView.setText(getString(R.string.butterfly_detail_label_oriented_coupon_discounted_price, orientedCoupon.discountedPriceStr));
                        } else {
                            orientedCoupon.discountedPriceStr = String.valueOf(orientedCoupon.discountedPrice);
                        }

                        // The rate string goes into the format resource through String.format, so
                        // that resource must hold a matching placeholder.
                        if (orientedCoupon.discountRateStr != null && orientedCoupon.discountRateStr.length() >= 1) {
                            orientedCouponDescView.setText(String.format(getResources().getString(R.string.butterfly_detail_label_oriented_coupon_discount_rate_format), orientedCoupon.discountRateStr));
                        }

                        TaoLog.Logd("cm_pp", "originalPrice: " + String.valueOf(orientedCoupon.originalPrice));
                        // The original price follows the same rule as the discounted price: an
                        // empty or "0" value is never shown and is overwritten with the numeric
                        // originalPrice.
                        if (orientedCoupon.originalPriceStr != null && orientedCoupon.originalPriceStr.length() >= 1 && !orientedCoupon.originalPriceStr.equals("0")) {
                            orientedCouponOriginalPriceView.setText(getString(R.string.butterfly_detail_label_oriented_coupon_original_price, orientedCoupon.originalPriceStr));
                        } else {
                            orientedCoupon.originalPriceStr = String.valueOf(orientedCoupon.originalPrice);
                        }

                        if (orientedCoupon.expiredDate != null) {
                            // The date pattern comes from a string resource and is applied with
                            // Locale.CHINA. The expiry used here is the coupon's own, not the
                            // butterfly's.
                            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.butterfly_detail_time_format_china), Locale.CHINA);
                            orientedCouponExpireView.setText(getResources().getString(R.string.butterfly_detail_label_expire_prefix) + sdf.format(orientedCoupon.expiredDate));
                        }

                        // The shared bottom button is relabelled here even if the item URL is
                        // never wired below.
                        lotteryDetailButton.setText(getString(R.string.butterfly_detail_btn_go_to_precious_detail));

                        // The three %s placeholders are filled in order with the item id, the
                        // session id and the ttid.
                        String uriFmt = "https://a.m.taobao.com/i%s.htm?sid=%s&ttid=%s";

                        String sid = null;

                        Login login = Login.getInstance(CMOrientedCouponButterflyDetailActivity.this);

                        sid = login.getSid();

                        String ttid = KakaApiProcesser.MTOP_TTID;
                        // With no session id, the login screen opens and the detail button keeps
                        // no listener. Nothing in this class rebuilds the URL after login.
                        if (sid == null) {
                            TaoLog.Logd("cm_oriented_coupon_detail", "sid null");
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        } else {
                            if (orientedCoupon.myPreciousId != null && orientedCoupon.myPreciousId.length() >= 1) {
                                // For example, item id 123 gives a URL whose path ends in
                                // i123.htm, with the sid and ttid query values following.
                                String itemURL = String.format(uriFmt, orientedCoupon.myPreciousId, sid, ttid);
                                TaoLog.Logd("cm_oriented_coupon_detail", "itemId: " + orientedCoupon.myPreciousId);
                                CMWebDetailButtonOnClickListener ocListener = new CMWebDetailButtonOnClickListener(CMOrientedCouponButterflyDetailActivity.this, itemURL);
                                lotteryDetailButton.setOnClickListener(ocListener);
                            }
                        }


                    }
                }
            });
        }
    }

    /**
     * Failures are ignored, so the screen keeps whatever it showed before the request.
     */
    @Override
    public void onGetItemDetailRequestFailed(String errCode, String errInfo) {
    }

    @Override
    public void onGetItemDetailRequestSidInvalid(String errCode) {

    }

    @Override
    public void onGetItemDetailRequestNetworkInvalid(String errCode) {
        // Toast creation is posted through the UI handler, so it runs on the main thread.
        mUIThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                Toast no_nw = Toast.makeText(CMOrientedCouponButterflyDetailActivity.this, R.string.cm_label_no_network, Toast.LENGTH_SHORT);
                no_nw.setGravity(Gravity.CENTER, 0, 0);
                no_nw.show();
            }
        });
    }
}
