/*
 * Offers an image picker through two action sheets: one to take a photo or choose one from the
 * gallery, and one to remove the current image or replace it from either source. Choices launch
 * activities through startActivityForResult, so the host activity gets the image in
 * onActivityResult under KAKA_MEDIAPICKER_FROM_CAM or KAKA_MEDIAPICKER_FROM_GALLERY. Before taking
 * a photo, the caller must set mCurMediaSrc to the target file path. Dismissal of either sheet is
 * passed on to the optional listener.
 */
package com.cyrarex.kaka.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.taobao.util.TaoLog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.cyrarex.kaka.R;
import com.taobao.statistic.TBS;

import java.io.File;

public final class KakaMediaPicker implements PopupWindow.OnDismissListener {
    
    // img sources
    public static final int KAKA_MEDIAPICKER_FROM_CAM = 10086,
                            KAKA_MEDIAPICKER_FROM_GALLERY = 10010;
    /**
     * Receives each dismissal of either sheet through onDismiss.
     */
    PopupWindow.OnDismissListener listener;
    
    /**
     * Called by the modify sheet before it removes or replaces the image.
     */
    public static interface KakaMediaImgModifiedCallback {
        
        public void removeImg();
        
    } 
    
    /**
     * Target file path for the camera output; when it is null or empty, openCam closes the sheet
     * and returns without launching the camera.
     */
    public String mCurMediaSrc;
    
    /**
     * Set true whenever a sheet is shown; this class never resets it, even on dismissal.
     */
    public boolean mIsSheetRised;
    
    Activity mV;
    
    Context mCtx;
    
    KakaActionSheet mPickSheet, mModifySheet;
    
    KakaMediaImgModifiedCallback mCallback;
    
    public KakaMediaPicker(Activity v) {
        // With a null activity, or with no inflater, the sheets stay null, and pickImage,
        // pickModify, dismissSheet and isShow would throw NullPointerException.
        if (v == null) {
            mV = null;
        } else {
            mV = v;
            mCtx = mV.getApplicationContext();
            LayoutInflater lf = (LayoutInflater)v.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (lf != null) {
                mPickSheet = new KakaActionSheet(mCtx, lf);
                mModifySheet = new KakaActionSheet(mCtx, lf);
                mPickSheet.setOnDismissListener(this);
                mModifySheet.setOnDismissListener(this);
                // measurement
                final float sysDensity = mCtx.getResources().getDisplayMetrics().density;
                // Converts a 5 dp margin and 12 dp padding to pixels, truncating; at density 1.5
                // this gives 7 and 18.
                final int _m = Float.valueOf(5 * sysDensity).intValue();
                final int _p = Float.valueOf(12 * sysDensity).intValue();
                mPickSheet.addButton(_m, _p, R.string.str_sharemainactivity_launchcam, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCam();
                    }
                });
                mPickSheet.addButton(_m, _p, R.string.str_sharemainactivity_pickfromgallery, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGallery();
                    }
                });
                mModifySheet.addButton(_m, _p, R.string.str_sharemainactivity_removeimg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal does nothing, not even closing the sheet, unless a callback was
                        // passed to pickModify.
                        if (mCallback != null) {
                            KakaMediaPicker.this.dismissSheet();
                            mCallback.removeImg();
                        }
                    }
                });
                mModifySheet.addButton(_m, _p, R.string.str_sharemainactivity_reshotfromcam, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replacing first removes the current image when a callback exists, then
                        // opens the camera in any case.
                        if (mCallback != null) {
                            mCallback.removeImg();
                        }
                        openCam();
                    }
                });
                mModifySheet.addButton(_m, _p, R.string.str_sharemainactivity_reshotfromgallery, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            mCallback.removeImg();
                        }
                        openGallery();
                    }
                });
            }
        }
    }

    public void pickImage(int rootViewId) {
        // The root view id must exist in the activity; the sheet is anchored at its bottom right
        // with no offset.
        mPickSheet.showAtLocation((View) mV.findViewById(rootViewId), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        mIsSheetRised = true;
    }
    
    public void pickModify(int rootViewId, KakaMediaImgModifiedCallback callback) {
        // The callback is kept after dismissal and is replaced only by the next pickModify call.
        this.mCallback = callback;
        mModifySheet.showAtLocation((View) mV.findViewById(rootViewId), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        mIsSheetRised = true;
    }
    
    /**
     * Each dismissal here also triggers onDismiss and so reaches the external listener.
     */
    public void dismissSheet() {
        if (mPickSheet.isShowing()) {
            mPickSheet.dismiss();
        }
        if (mModifySheet.isShowing()) {
            mModifySheet.dismiss();
        }
    }
    
    private void openCam() {
        TaoLog.Logd("_share", "kakaMediaPicker.openCam()");
        // The sheet closes before the path check, so it closes even when the camera is not
        // launched.
        dismissSheet();
        if (mCurMediaSrc == null || mCurMediaSrc.length() < 1) {
            TaoLog.Logd("_share", "no sd card");
            return;
        }
        TBS.Page.buttonClicked("page_fanghudie_paizhao");
        Intent camI = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        TaoLog.Logd("_share", "cam target img dest: " + mCurMediaSrc);
        // EXTRA_OUTPUT asks the camera app to write the full-size photo to this file URI.
        camI.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCurMediaSrc)));
        mV.startActivityForResult(camI, KAKA_MEDIAPICKER_FROM_CAM);
    }
    
    private void openGallery() {
        TaoLog.Logd("_share", "kakaMediaPicker.openGallery()");
        dismissSheet();
        TBS.Page.buttonClicked("page_fanghudie_xiangce");
        Intent galI = new Intent(Intent.ACTION_GET_CONTENT, null);
        galI.setType("image/*");
        mV.startActivityForResult(galI, KAKA_MEDIAPICKER_FROM_GALLERY);
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.listener = listener;
    }
    
    /**
     * True while either sheet is showing.
     */
    public boolean isShow() {
        if(mPickSheet.isShowing() || mModifySheet.isShowing()) {
            return true;
        }
        return false;
    }
}
