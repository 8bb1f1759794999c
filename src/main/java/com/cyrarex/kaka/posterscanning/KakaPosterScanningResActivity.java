/*
 * Shows the result of a poster scan: a full-size background picture with tappable link and video
 * buttons and a title text laid over it. onResume builds the views once through prepareSrc, which
 * first parses the card JSON carried by the intent's scanning model into action records, then adds
 * one view per action and asks the image pool binder to load each picture. onImageBind receives
 * each loaded picture, rescales its button from the fixed design background to the screen
 * container, enables it, and counts down mCtrlCounter so the progress dialog closes once the
 * expected pictures have arrived. Downloads pause in onPause, resume when the activity comes back
 * with views already built, and the binder is destroyed in onDestroy.
 */
package com.cyrarex.kaka.posterscanning;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.TaoLog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.MainActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.db.KakaDbAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KakaPosterScanningResActivity extends KakaLoadActivity
        implements View.OnClickListener, ImageBinder.ImageBinderListener {

    /**
     * Poster type codes; prepareSrc switches to the movie type when any action is a video stream,
     * otherwise the magazine type set in onResume stays.
     */
    public static final int      KAKA_POSTERSCANNINGTYPE_MOVIEPOSTER = 0;
    public static final int      KAKA_POSTERSCANNINGTYPE_MAGZINE     = 1;
    public static final int      KAKA_POSTERSCANNINGTYPE_UNKNOWN     = 99;
    /**
     * Design background sizes in pixels in which action coordinates are given; width is always 640
     * and height is 960, or 1136 for movie posters.
     */
    public static final int      KAKA_POSTERSCANNING_IPHONE5_HEIGHT  = 1136;
    public static final int      KAKA_POSTERSCANNING_IPHONE_WIDTH    = 640;
    public static final int      KAKA_POSTERSCANNING_IPHONE_HEIGHT   = 960;
    final Handler                mHdl                                = new Handler();
    Context                      mCtx;
    TextView                     mLbl;
    FrameLayout                  mRoot;
    FrameLayout                  mHud;
    DisplayMetricsModel          mDm;
    KakaScanningActionModel      mCurrActiveAction;
    KakaScanningModel            mScanningModel;
    /**
     * mCtrlCounter counts pictures still awaited: it starts at the action count and drops for each
     * title and each bound image.
     */
    int                          mPosterType, mCtrlCounter;
    /**
     * mBg sizes are the design background chosen in prepareSrc; mContainer sizes are the screen
     * minus a 44 dp bar, the space actions are scaled into.
     */
    int                          mBgWidthPx, mBgHeightPx;
    int                          mContainerWidthPx, mContainerHeightPx;
    ImagePoolBinder              mImgPoolBinder;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_posterscanning);

        TaoLog.Logd("_p", "posterScanning.onCreate"); //$NON-NLS-1$

        // Must be assigned before DisplayMetricsModel is created, because that class's initializer
        // reads metrics through mCtx.
        mCtx = getApplicationContext();
        mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, null,
                (Application) KakaApplication.getContext(), 1, 3);
        mImgPoolBinder.setDelayTime(360);
        mImgPoolBinder.setImageBinderListener(this);
        this.mRoot = (FrameLayout) findViewById(R.id.layout_posterscanning_actioncontainer);
        this.mHud = (FrameLayout) findViewById(R.id.layout_posterscanning_hud);
        // Null when the extra is missing, in which case prepareSrc does nothing and returns false.
        this.mScanningModel = (KakaScanningModel) this.getIntent().getSerializableExtra("kakaPosterScanningModel"); //$NON-NLS-1$
        this.mDm = new DisplayMetricsModel();
        // For example a 1280 px high screen at density 2 loses 88 px, leaving 1192.
        this.mContainerHeightPx = this.mDm.screenHeightPx - this.mDm.dp2Px(44);
        this.mContainerWidthPx = this.mDm.screenWidthPx;

        final ImageButton backButton = (ImageButton) findViewById(R.id.btn_posterscanning_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            backButton.setClickable(true);
        }

        final ImageButton homeButton = (ImageButton) findViewById(R.id.btn_posterscanning_home);
        if (null != homeButton) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i_main = new Intent(mCtx, MainActivity.class);
                    i_main.putExtra("goto_capture", 50); //$NON-NLS-1$
                    // CLEAR_TOP finishes the activities above an existing MainActivity in the
                    // task, this one included, instead of stacking a new copy on top.
                    i_main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i_main);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaoLog.Logd("_p", "posterScanning.onResume"); //$NON-NLS-1$

        // An empty action container means the views were never built, so this is the first resume;
        // later resumes only restart the downloads paused in onPause.
        if (mRoot.getChildCount() < 1) {
            mCtrlCounter = 0;
            mPosterType = KAKA_POSTERSCANNINGTYPE_MAGZINE;

            prepareSrc();
        } else {
            mImgPoolBinder.resumeDownload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TaoLog.Logd("_p", "posterScanning.onPause"); //$NON-NLS-1$

        // Leaving the screen closes the loading dialog and halts pending picture downloads until
        // onResume.
        super.dismissProgressDialog();
        mImgPoolBinder.pauseDownload();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TaoLog.Logd("_p", "posterScanning.onStop"); //$NON-NLS-1$
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaoLog.Logd("_p", "posterScanning.onDestory"); //$NON-NLS-1$

        // Downloads are stopped before the binder is released.
        mImgPoolBinder.pauseDownload();
        mImgPoolBinder.destroy();
    }

    /**
     * Returns false when there is no model, no JSON to parse, a null card, or a parse error;
     * otherwise adds the views, starts the picture loads and returns true.
     */
    private boolean prepareSrc() {
        if (null != mScanningModel) {
            // Parses when the model is flagged for it or holds no JSON; a model with JSON and no
            // flag is taken as already filled and only recorded in history.
            if (mScanningModel.shouldUnzipFromJson || null == mScanningModel.json) {
                if (null == mScanningModel.json) {
                    return false;
                }

                try {
                    JSONObject jsObj = new JSONObject(mScanningModel.json);
                    // A null card discards the model, so the finally block returns false.
                    if ((jsObj.isNull("card")) == true) { //$NON-NLS-1$
                        mScanningModel = null;
                    } else {
                        JSONObject jcard = jsObj.getJSONObject("card"); //$NON-NLS-1$
                        mScanningModel.cardNumber = jcard.getInt("cardNo"); //$NON-NLS-1$
                        // The content field is a string that itself holds JSON, so it is parsed as
                        // a second object.
                        JSONObject jcontent = new JSONObject(
                                jcard.getString("content")); //$NON-NLS-1$
                        mScanningModel.imgId = jcontent.getString("imgId"); //$NON-NLS-1$
                        mScanningModel.title = jcontent.getString("title"); //$NON-NLS-1$

                        if (!jcontent.isNull("actionList")) { //$NON-NLS-1$
                            KakaScanningActionModel act = null;
                            JSONArray jlist = null, picjlist = null;
                            JSONObject jao = null;
                            mScanningModel.actionList = new ArrayList<KakaScanningActionModel>();
                            jlist = jcontent.getJSONArray("actionList"); //$NON-NLS-1$
                            // Null entries are skipped; a missing cycle, time, delay, x, y or
                            // action key throws JSONException, which discards the whole model.
                            for (short idx = 0; idx < jlist.length(); idx++) {
                                if (!jlist.isNull(idx)) {
                                    jao = jlist.getJSONObject(idx);

                                    act = new KakaScanningActionModel();
                                    act.cycle = jao.getInt("cycle"); //$NON-NLS-1$
                                    act.time = jao.getLong("time"); //$NON-NLS-1$
                                    act.delay = jao.getLong("delay"); //$NON-NLS-1$
                                    act.x = jao.getInt("x"); //$NON-NLS-1$
                                    act.y = jao.getInt("y"); //$NON-NLS-1$

                                    // Pictures are optional here, but every image view built later
                                    // reads the first picture URI.
                                    if (!jao.isNull("pics")) { //$NON-NLS-1$
                                        picjlist = jao
                                                .getJSONArray("pics"); //$NON-NLS-1$
                                        act.picUriList = new ArrayList<String>();
                                        for (short picIdx = 0; picIdx < picjlist
                                                .length(); picIdx++) {
                                            if (!picjlist
                                                    .isNull(picIdx)) {
                                                act.picUriList.add(picjlist.getString(picIdx));
                                                TaoLog.Logd("_p", String.format("action pic uri: %1$s", picjlist.getString(picIdx))); //$NON-NLS-1$ //$NON-NLS-2$
                                            }
                                        }
                                    }
                                    act.actionStr = jao.getString("action"); //$NON-NLS-1$
                                    // "type:content"
                                    if (null != act.actionStr
                                            && act.actionStr.length() > 1) {
                                        int sepIdx = act.actionStr
                                                .indexOf(KakaScanningActionModel.ScanningActionType.ActionProtocolSep);
                                        act.actionType = act.actionStr
                                                .substring(0, sepIdx);
                                        act.actionContent = act.actionStr
                                                .substring(
                                                        sepIdx + 1,
                                                        act.actionStr
                                                                .length());
                                        TaoLog.Logd("_p", String.format("actiont type: %1$s content: %2$s", act.actionType, act.actionContent)); //$NON-NLS-1$ //$NON-NLS-2$
                                    } else {
                                        act.actionType = null;
                                        act.actionContent = null;
                                    }

                                    // titColor is optional; without it the model keeps its white
                                    // default.
                                    if (!jao.isNull("titColor")) { //$NON-NLS-1$
                                        act.titleColor = jao
                                                .getInt("titColor"); //$NON-NLS-1$
                                    }

                                    mScanningModel.actionList.add(act);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    mScanningModel = null;
                } catch (Exception e) {
                    mScanningModel = null;
                } finally {
                    // Decides the result for every parse path: a null model returns false from
                    // here, otherwise json is cleared, so calling this again on the same model
                    // finds no JSON and returns false.
                    if (null == mScanningModel) {
                        return false;
                    } else {
                        mScanningModel.json = null;
                    }
                }
            } else {
                // Only models that arrive already filled, with their JSON kept, are written to
                // history.
                KakaDbAdapter.getInstance().addHistory(12, mScanningModel.title, null, mScanningModel.json, null, null);
            }

            // Countdown starts at the number of actions; each title and each bound image takes one
            // off.
            mCtrlCounter = mScanningModel.actionList.size();
            TaoLog.Logd("_p", "action control number: " + String.valueOf(mCtrlCounter)); //$NON-NLS-1$ //$NON-NLS-2$

            FrameLayout.LayoutParams lp = null, txtlp = null;
            KakaScanningActionButton actBtn;
            // Shown before any picture is requested; onImageBind dismisses it once the countdown
            // drops below 1.
            super.showProgressDialog();

            mBgWidthPx = KAKA_POSTERSCANNING_IPHONE_WIDTH;
            mBgHeightPx = KAKA_POSTERSCANNING_IPHONE_HEIGHT;

            // a video action marks a movie poster with the taller background
            for (KakaScanningActionModel m : mScanningModel.actionList) {
                if (m.actionType.equals(KakaScanningActionModel.ScanningActionType.VideoStream)) {
                    mPosterType = KAKA_POSTERSCANNINGTYPE_MOVIEPOSTER;
                    mBgHeightPx = KAKA_POSTERSCANNING_IPHONE5_HEIGHT;
                }
            }
            TaoLog.Logd("_p", "poster type: " + ((mPosterType == KAKA_POSTERSCANNINGTYPE_MOVIEPOSTER) ? "movie" : "magzine")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Back images go into the action container behind everything; links, videos and titles
            // go into the HUD layer above it.
            for (KakaScanningActionModel m : mScanningModel.actionList) {
                if (m.actionType.equals(KakaScanningActionModel.ScanningActionType.Back)) {
                    // The background fills the container and uses only the first picture; its size
                    // is not rescaled later.
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                    KakaScanningActionButton backImg = new KakaScanningActionButton(mCtx);

                    lp.setMargins(0, 0, 0, 0);
                    backImg.setLayoutParams(lp);
                    backImg.setScaleType(ImageView.ScaleType.FIT_XY);
                    backImg.setPadding(0, 0, 0, 0);
                    backImg.mActionType = m.actionType;
                    this.mRoot.addView(backImg);
                    this.mImgPoolBinder.setImageDrawable(m.picUriList.get(0), backImg);
                } else if (m.actionType.equals(KakaScanningActionModel.ScanningActionType.TaobaoLink)
                        || m.actionType.equals(KakaScanningActionModel.ScanningActionType.WebLink)) {
                    actBtn = new KakaScanningActionButton(mCtx);

                    // The margins hold raw design coordinates for now; onImageBind reads them back
                    // and converts them to container pixels.
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
                    lp.setMargins(m.x, m.y, 0, 0);
                    actBtn.setLayoutParams(lp);
                    actBtn.setScaleType(ImageView.ScaleType.FIT_START);
                    actBtn.mActionType = m.actionType;
                    actBtn.mTargetUrl = m.actionContent;
                    // Stays unclickable until its picture has been bound and its layout rescaled.
                    actBtn.setClickable(false);
                    actBtn.setOnClickListener(this);
                    this.mHud.addView(actBtn);
                    this.mImgPoolBinder.setImageDrawable(m.picUriList.get(0), actBtn);
                } else if (m.actionType.equals(KakaScanningActionModel.ScanningActionType.VideoStream)) {
                    actBtn = new KakaScanningActionButton(mCtx);
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
                    lp.setMargins(m.x, m.y, 0, 0);
                    actBtn.setLayoutParams(lp);
                    actBtn.setScaleType(ImageView.ScaleType.FIT_START);
                    actBtn.mActionType = m.actionType;
                    actBtn.mTargetUrl = m.actionContent;
                    actBtn.setClickable(false);

                    actBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Uri uri = Uri.parse(streamUri);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(uri, "video/*"); //$NON-NLS-1$
                            startActivity(i);
                        }

                        String streamUri;

                        private View.OnClickListener init(String uri) {
                            streamUri = uri;
                            return this;
                        }
                    }.init(m.actionContent));

                    this.mHud.addView(actBtn);
                    this.mImgPoolBinder.setImageDrawable(m.picUriList.get(0), actBtn);
                } else if (m.actionType.equals(KakaScanningActionModel.ScanningActionType.Title)) {
                    TextView movieName = new TextView(mCtx);
                    // The title's top margin is scaled against the 1136 design height whatever the
                    // poster type; for example y = 568 in a 1192 px container gives 596.
                    txtlp = new FrameLayout.LayoutParams(mContainerWidthPx, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                    txtlp.setMargins(0, Float.valueOf((m.y * mContainerHeightPx * 1.0f) / KAKA_POSTERSCANNING_IPHONE5_HEIGHT).intValue(), 0, 0);
                    movieName.setText(m.actionContent.toCharArray(), 0, m.actionContent.length());
                    movieName.setTextSize(18);
                    movieName.setTextColor(0xFF333333);
                    movieName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    movieName.setLayoutParams(txtlp);
                    movieName.setPadding(0, 0, 0, 0);
                    movieName.setShadowLayer(3, 0, 0, Color.WHITE);
                    this.mHud.addView(movieName);
                    // A title has no picture to wait for, so it is counted off here instead of in
                    // onImageBind.
                    this.mCtrlCounter--;
                }
            }

            // Returns true even when the action list is empty.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registered only on taobao-link and web-link buttons, so v is always an action button whose
     * target URL is opened in WebviewActivity.
     */
    public void onClick(View v) {
        Intent webJump = new Intent(KakaPosterScanningResActivity.this.mCtx, WebviewActivity.class);
        webJump.putExtra("url", ((KakaScanningActionButton) v) //$NON-NLS-1$
                .mTargetUrl);
        KakaPosterScanningResActivity.this.startActivity(webJump);
    }

    /**
     * Called by the binder for each loaded picture; every view bound in prepareSrc is an action
     * button, so the cast below holds.
     */
    public boolean onImageBind(String url, boolean isFileCached, Drawable img,
            View view) {
        int imgWidthPx, imgHeightPx;
        FrameLayout.LayoutParams olp, nlp;

        // Intrinsic size times density; a 100x50 picture at density 2 becomes 200x100 px.
        imgWidthPx = Float.valueOf(img.getIntrinsicWidth() * mDm.screenDensity).intValue();
        imgHeightPx = Float.valueOf(img.getIntrinsicHeight() * mDm.screenDensity).intValue();
        String actionType = ((KakaScanningActionButton) view).mActionType;

        TaoLog.Logd("_p", String.format("current fetch img size: %1$d x %2$d", imgWidthPx, imgHeightPx));//$NON-NLS-1$
        if (actionType.equals(KakaScanningActionModel.ScanningActionType.Back)) {
            view.setBackgroundDrawable(img);
        } else {
            // scale size and position from the design background to the container
            olp = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Size scales by container over design background; with a 640x960 background and a
            // 720x1192 container, 200x100 px becomes 225x124.
            nlp = new FrameLayout.LayoutParams(Float.valueOf((imgWidthPx * 1.0f / mBgWidthPx) * mContainerWidthPx).intValue(), Float.valueOf((imgHeightPx * 1.0f / mBgHeightPx) * mContainerHeightPx).intValue(), Gravity.LEFT);
            // Margins scale the same way, with 25 design pixels taken off the top first; x = 64, y
            // = 125 becomes left 72 and top (100/960)*1192 = 124.
            nlp.setMargins(Float.valueOf((olp.leftMargin * 1.0f / mBgWidthPx)
                    * mContainerWidthPx).intValue(), Float.valueOf(((olp.topMargin - 25) * 1.0f / mBgHeightPx) * mContainerHeightPx).intValue(), 0, 0);
            view.setLayoutParams(nlp);
            view.setClickable(true);
            view.setBackgroundDrawable(img);
        }
        // Counts every bound picture, the background included; the dialog closes when the count
        // falls below 1.
        mCtrlCounter--;
        if (mCtrlCounter < 1) {
            super.dismissProgressDialog();
        }

        return true;
    }

    public boolean onProgressBind(String url, Drawable progress, View view) {
        return true;
    }

    /**
     * Snapshot of the display metrics taken when constructed, read through the outer activity's
     * context, plus dp and pixel conversions.
     */
    public final class DisplayMetricsModel {
        public int   screenWidthPx;
        public int   screenHeightPx;
        public int   screenDpi;
        public float screenDensity;
        {

            DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();

            screenWidthPx = dm.widthPixels;
            screenHeightPx = dm.heightPixels;
            screenDpi = dm.densityDpi;
            screenDensity = dm.density;

            // Turns the logging switch on before logging the metrics.
            TaoLog.setLogSwitcher(true);
            TaoLog.Logv("metrics", "dpi:" + dm.densityDpi + "-density:" + dm.density + "-screenWidthPx:" + screenWidthPx + "-screenHeight:" + screenHeightPx); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        /**
         * Truncates toward zero; 44 dp at density 1.5 gives 66 px.
         */
        public int dp2Px(int dp) {
            return Float.valueOf(dp * 1.0f * screenDensity).intValue();
        }

        /**
         * Inverse of dp2Px, also truncating; 100 px at density 1.5 gives 66 dp.
         */
        public int px2Dp(int px) {
            return Float.valueOf((px * 1.0f) / screenDensity).intValue();
        }
    }

    /**
     * ImageView that carries its action type, which onImageBind uses to pick background or
     * rescaled button handling, and the URL its click opens.
     */
    public final class KakaScanningActionButton extends ImageView {
        public String mActionType;
        public String mTargetUrl;

        public KakaScanningActionButton(Context context) {
            super(context);
        }
    }
}
