/*
 * Shows a product's detail page as a vertical stack of cards and lets the user toggle whether its
 * code is kept as a favorite. onCreate takes the product data from the launching intent in one of
 * three forms: a serialized ProductInfo, a JSON string, or a raw bar code that requestBarCode
 * looks up over the network. parseData then turns each card of the ProductInfo into a view, and
 * addCardView appends it. Favorite state lives in the shared KakaDbAdapter under the key mStrCode,
 * and mBIsLiked caches what isLiked last read so onLikeButtonClick can toggle without another
 * query. The network callback writes the same fields before it posts the UI work to the main
 * thread.
 */
package com.cyrarex.kaka;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.NetWork;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.Card;
import com.cyrarex.kaka.mtop.model.CardAuctions;
import com.cyrarex.kaka.mtop.model.CardComments;
import com.cyrarex.kaka.mtop.model.CardExtend;
import com.cyrarex.kaka.mtop.model.CardProductDetail;
import com.cyrarex.kaka.mtop.model.CardProperties;
import com.cyrarex.kaka.mtop.model.JSONResultParser;
import com.cyrarex.kaka.mtop.model.ProductInfo;
import com.cyrarex.kaka.util.TbCdn;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.cyrarex.kaka.view.card.CommentCard;
import com.cyrarex.kaka.view.card.ExtendCard;
import com.cyrarex.kaka.view.card.OfflineCard;
import com.cyrarex.kaka.view.card.OnlineCard;
import com.cyrarex.kaka.view.card.ProductHeadCard;
import com.cyrarex.kaka.view.card.ProductPropertyCard;

/**
 * 带kaka识别码的详情页面
 */
public class CardListActivity extends KakaLoadActivity implements View.OnClickListener {

    /**
     * Image view of the header card; it is set only when a type 1 card is parsed.
     */
    private ImageView mProductImg;
    private LinearLayout mLinearContainer;
    /**
     * Product being shown; it stays null when the intent carries neither a product nor a parsable
     * beanJson, until the bar-code request fills it.
     */
    private ProductInfo mProductInfo;
    /**
     * Loads remote images into views; it is created in onCreate and released in onDestroy.
     */
    private ImageBinder mImageBinder;
    private String mEpid;
    private String mTitle;
    private String mImgRef;

    /**
     * Kept so the async callback in requestBarCode can reach the main looper and the resources.
     */
    private Context mCtx;

    // 收藏按钮
    private ImageView mImgLike;
    /**
     * Shared favorites store; every favorite read and write here uses mStrCode as the key.
     */
    private KakaDbAdapter mDbAdapter;
    /**
     * Favorite key, taken from the "code" extra or from the scanned string once a bar-code lookup
     * succeeds.
     */
    private String mStrCode;

    // 原先存的收藏状态
    private boolean mBIsLiked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Page_Name = "Page_Detail";
        super.onCreate(savedInstanceState);
        mDbAdapter = KakaDbAdapter.getInstance();
        setContentView(R.layout.activity_cardlist);
        mCtx = this;
        // Without an intent there are no extras to read, so the page closes at once.
        if (getIntent() == null) {
            finish();
        }
        else {
            Bundle bundle = getIntent().getExtras();
            // The binder is created before any card is parsed, because parseData hands it the
            // product image.
            mImageBinder = new ImagePoolBinder(R.anim.image_load, "cardlist", (Application)KakaApplication.getContext(), 1, 0);
            mLinearContainer = (LinearLayout)findViewById(R.id.cardContainer);
            KakaTopNavView navView = (KakaTopNavView)findViewById(R.id.nav_cardlist);
            navView.setLeftOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            // 处理收藏
            mStrCode = bundle.getString("code");
            mTitle = bundle.getString("title");
            mImgRef = bundle.getString("img");
            mImgLike = (ImageView)findViewById(R.id.imgLike);

            // First source of product data: a serialized ProductInfo passed in directly.
            mProductInfo = (ProductInfo)bundle.getSerializable("product");


            String backButtonText = bundle.getString("backButtonText");
            if (TextUtils.isEmpty(backButtonText)) {
            }


            // 没有传入产品对象时, 从 beanJson 解析恢复
            if (mProductInfo == null) {
                String beanJson = bundle.getString("beanJson");
                if (!TextUtils.isEmpty(beanJson)) {
                    mProductInfo = JSONResultParser.parseBarSearch(JSON.parseObject(beanJson));
                }
            }

            // Only a raw bar-code launch may go on without product data. It needs a non-negative
            // subType, a non-empty code and a working network; every other case closes the page.
            // For example, subType 0 with code "123" while online starts requestBarCode, but a
            // missing subType reads as -1 and the page finishes.
            if (mProductInfo == null) {
                if ("com.cyrarex.kaka.CardList.RawBarCode".equals(getIntent().getAction())) {
                    final int subType = bundle.getInt("rawBarCode_subType", -1);
                    final String strCode = bundle.getString("rawBarCode_strCode");
                    if (subType >= 0 && !TextUtils.isEmpty(strCode)) {
                        if (!NetWork.isNetworkAvailable(KakaApplication.getContext())) {
                            Utils.makeToast(R.string.net_error);
                            finish();
                        }
                        else {
                            requestBarCode(subType, strCode);
                        }
                    }
                    else {
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
            else if (mProductInfo != null) {
                parseData(mProductInfo);

                // 初始化收藏按钮
                changeLikeButtonState(isLiked());
            }
            else {
                finish();
            }
        }
    }

    /*
     * 获取收藏状态
     */
    private boolean isLiked() {
        // Refreshes the cached flag as a side effect, and onLikeButtonClick relies on that flag to
        // decide which way to toggle.
        mBIsLiked = mDbAdapter.isFavority(mStrCode);
        return mBIsLiked;
    }

    /*
     * 收藏按钮图片变换
     */
    private void changeLikeButtonState(boolean liked) {
        if (liked) {
            mImgLike.setImageResource(R.drawable.icon_like_on);
        }
        else {
            mImgLike.setImageResource(R.drawable.icon_like_off);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Walks the cards in list order and appends one view per recognised type, so the page shows
     * them in the order the data lists them; a type with no matching case gets no view. Each cast
     * assumes the card's class matches its type number; for example, a type 2 card must be a
     * CardComments or the cast throws ClassCastException.
     */
    private void parseData(ProductInfo pInfo) {
        // Saved before the loop so that the comment card built below gets the product's epid.
        mEpid = pInfo.epid;
        String keyWord = pInfo.keyWord;
        for (Card card : pInfo.list) {
            switch (card.type) {
                case 1: // 产品详情
                    CardProductDetail cardDetail = (CardProductDetail)card;
                    ProductHeadCard cardView = new ProductHeadCard(this, cardDetail.pic, cardDetail.title, keyWord);
                    mProductImg = cardView.getProductImage();
                    // Without a picture URL the header shows the bundled placeholder instead of
                    // going through the image binder.
                    if (cardDetail.pic == null) {
                        mProductImg.setImageResource(R.drawable.goods_icon);
                    }
                    else {
                        mImageBinder.setImageDrawable(TbCdn.appendingCdnType(cardDetail.pic, 5), mProductImg);
                    }
                    addCardView(cardView);
                    break;
                case 2: // 大家评
                    CardComments cardComments = (CardComments)card;
                    CommentCard commentCard = new CommentCard(this, mTitle, mEpid, cardComments);
                    addCardView(commentCard);
                    break;
                case 4: // 别处有售
                    CardAuctions cardExtend = (CardAuctions)card;
                    OfflineCard offlineCard = new OfflineCard(this, cardExtend.list);
                    addCardView(offlineCard);
                    break;
                case 6: // 商品规格
                    CardProperties cardProperties = (CardProperties)card;
                    ProductPropertyCard propertyCard = new ProductPropertyCard(this, cardProperties.propertyList);
                    addCardView(propertyCard);
                    break;
                case 7: // 天猫
                    CardAuctions cardauctions = (CardAuctions)card;
                    // Types 7, 8 and 9 all use OnlineCard and differ only in the icon, the title
                    // string and the ARGB colour passed in.
                    OnlineCard onlineTmallCard = new OnlineCard(this, R.drawable.card_icon_tmall, R.string.card_title_tmall,
                            0xFFE5635A, cardauctions.list);
                    addCardView(onlineTmallCard);
                    break;
                case 8: // 淘宝
                    CardAuctions cardauctions1 = (CardAuctions)card;
                    OnlineCard onlineTaobaoCard = new OnlineCard(this, R.drawable.card_icon_taobao, R.string.card_title_taobao,
                            0xFFFC9537, cardauctions1.list);
                    addCardView(onlineTaobaoCard);
                    break;
                case 9: // 其他网购
                    CardAuctions cardauctions2 = (CardAuctions)card;
                    OnlineCard onlineFanCard = new OnlineCard(this, R.drawable.card_icon_net, R.string.card_title_elseb2b,
                            0xFF5D6875, cardauctions2.list);
                    addCardView(onlineFanCard);
                    break;
                case 41: // 系统提示
                    CardExtend extendCard = (CardExtend)card;
                    ExtendCard systemCard = new ExtendCard(this, extendCard.title, extendCard.link);
                    addCardView(systemCard);
                    break;
            }
        }
    }

    /**
     * The view must be added first, because addView gives it the LinearLayout.LayoutParams that
     * the cast below depends on. The 15 pixel bottom margin spaces each card from the next, and
     * setLayoutParams makes the change take effect.
     */
    private void addCardView(View card) {
        mLinearContainer.addView(card);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)card.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 15);
        card.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        // The view's tag must already hold a Boolean favorite flag; the tag is flipped after each
        // toggle so the next click goes the other way.
        boolean isLike = (Boolean)v.getTag();
        if (isLike) {
            // 取消收藏
            mDbAdapter.deleteFavority(mStrCode);
            ((ImageButton)v).setImageResource(R.drawable.bar_unlike);
            v.setTag(false);
            Utils.makeToast(R.string.uncollected);
        }
        else {
            // 进行收藏
            mDbAdapter.addFavoriy(mStrCode, mTitle, mImgRef, null);
            ((ImageButton)v).setImageResource(R.drawable.bar_like);
            v.setTag(true);
            Utils.makeToast(R.string.collected);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the images held by the binder created in onCreate.
        mImageBinder.destroy();
    }

    /*
     * 收藏点击处理
     */
    public void onLikeButtonClick(View view) {

        // Acts on the cached flag rather than querying the store, then flips the flag at the end
        // so the two stay in step; a second tap after a like deletes the same mStrCode entry.
        if (mBIsLiked) {
            // 取消收藏
            mDbAdapter.deleteFavority(mStrCode);
            changeLikeButtonState(false);
            Utils.makeToast(R.string.uncollected);
        }
        else {
            // 进行收藏
            mDbAdapter.addFavoriy(mStrCode, mTitle, mImgRef, null);
            changeLikeButtonState(true);
            Utils.makeToast(R.string.collected);
        }

        mBIsLiked = !mBIsLiked;
    }

    // 请求条码
    private void requestBarCode(int subType, final String strCode) {

        // The dialog stays up until one of the runnables posted below dismisses it.
        showProgressDialog();

        // 当前地址
        String locatioInfo = "0,0";
        LocationInfo info = LocationService.getInstance().getLocationInfo();
        if (info != null) {
            // Coordinates are sent as integer micro-degrees, truncated toward zero; latitude 30.5
            // and longitude 120.25 give "30500000,120250000". With no location fix the default
            // "0,0" is sent.
            locatioInfo = (int)(info.getLatitude() * 1e6) + "," + (int)(info.getLongitude() * 1e6);
        }
        KakaApiProcesser.getInstance().searchBarCode(subType, strCode, locatioInfo, new AsyncDataListener() {
            @Override
            public void onProgress(String url, int currentSize, int totalSize) {
            }

            @Override
            public void onDataArrive(ApiResult result) {
                boolean bSuccess = false;
                String errorInfo = null;
                // The callback can't touch views directly, so UI work is posted through a Handler
                // on the main looper.
                Handler h = new Handler(mCtx.getMainLooper());
                // Success needs three checks in turn: the request itself, the response's success
                // flag with a parsable product, and a resultCode of 0 inside the data. Any failure
                // leaves bSuccess false and sets a message.
                if (result.isSuccess()) {
                    CodeApiResponse response = new CodeApiResponse();
                    response.parseResult(new String(result.bytedata));
                    response.strCode = strCode;
                    if (response.success) {
                        // 产品信息 全栈数据
                        mProductInfo = JSONResultParser.parseBarSearch(response.data);
                        if (mProductInfo != null) {
                            response.parseObj = mProductInfo;
                            // The picture URL is rewritten here, so mImgRef below holds the
                            // rewritten form, and that is what gets saved with a favorite.
                            mProductInfo.pic = TbCdn.appendingCdnType(mProductInfo.pic, 7);

                            mTitle = mProductInfo.title;
                            mImgRef = mProductInfo.pic;
                            // The scanned string becomes the favorite key and replaces whatever
                            // the "code" extra held.
                            mStrCode = strCode;

                            int resultCode = response.data.getIntValue("resultCode"); // 后台返回码
                            if (resultCode == 0) {
                                bSuccess = true;
                                // Drawing waits until the main thread runs this runnable, which
                                // reads the mProductInfo set above.
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();

                                        // 绘制卡片
                                        parseData(mProductInfo);

                                        // 初始化收藏
                                        changeLikeButtonState(isLiked());
                                    }
                                });
                            }
                            else {
                                errorInfo = mCtx.getResources().getString(R.string.server_error);
                            }
                        }
                        else
                            errorInfo = mCtx.getResources().getString(R.string.server_error);
                    }
                    else
                        errorInfo = mCtx.getResources().getString(R.string.server_error);
                }
                else
                    errorInfo = mCtx.getResources().getString(R.string.net_error);

                // Every failure branch sets errorInfo, so on failure the page shows that message
                // and closes.
                if (!bSuccess) {
                    Handler hFail = new Handler(mCtx.getMainLooper());
                    final String info = errorInfo;
                    hFail.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            if (info != null) {
                                Utils.makeToast(info);
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

}
