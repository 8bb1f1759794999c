/*
 * Static helpers for short user messages: either a Toast centred on screen, or an AlertDialog with
 * one OK button that cannot be dismissed by the back key or an outside touch. Depending on the
 * method, OK either finishes the hosting Activity or cancels the dialog. Cancelling runs the
 * optional OnCancelListener, which gives callers a hook after the user confirms.
 */
package com.cyrarex.kaka.catchme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.Gravity;
import android.widget.Toast;

import com.cyrarex.kaka.R;

/**
 * 这个东西不光有“显示”这个概念，还有文字提示以及对话框弹出等等
 * 不过基本功能都没啥区别，
 * 第一： 用来弹提示 - message + OK Button + Handle
 * 第二： 仅仅用来提示 - message
 *
 */
public class CMSimpleDialog {
    
    public static void showDialogWithTitleInContext(Context c,
            String title) {
        
        // Fixed short duration; the overload below takes the duration from the caller.
        Toast toast = Toast.makeText(c, title, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    public static void showDialogWithTitleInContext(Context c,
            String title, int flag) {
        
        // flag is passed as the Toast duration, normally Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(c, title, flag);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    public static void showAlertDialogWithMessageInContext(
            final Context context, String whisper) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(whisper);
        // Not cancelable, so the OK button is the only way to close the dialog.
        alert.setCancelable(false);
        
        alert.setPositiveButton(R.string.cm_button_ok, 
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {                        
                        // context must be an Activity, since the cast throws ClassCastException
                        // otherwise.
                        Activity ac = (Activity) context;
                        if (ac != null) {
                            ac.finish();
                        }
                    }
        });
        alert.show();
    }
    
    public static void showAlertDialogWithMessageInContextNotFinish(
            final Context context, String whisper) {
        
       // Delegates with no cancel listener, so OK only closes the dialog.
       showAlertDialogWithMessageInContextNotFinishImpl(context, whisper, null);
    }
    
    public static void showAlertDialogWithMessageInContextNotFinish(
            final Context context, String whisper, 
            OnCancelListener onCancelListener) {
       showAlertDialogWithMessageInContextNotFinishImpl(context, whisper, onCancelListener);    
    }
    
    private static void showAlertDialogWithMessageInContextNotFinishImpl(
            final Context context, String whisper, 
            OnCancelListener onCancelListener) {
        
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(whisper);
        alert.setCancelable(false);
        
        // Set only when given; dialog.cancel() in the OK handler then triggers it.
        if (onCancelListener != null) {
            alert.setOnCancelListener(onCancelListener);
        }
        
        alert.setPositiveButton(R.string.cm_button_ok, 
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {      
                        // cancel() rather than dismiss(), so that a registered OnCancelListener
                        // runs.
                        dialog.cancel();
                    }
        });
        
        alert.show();
    }

    public static void showAlertDialogWithMessageInContext(
            final Context context, String whisper, 
            OnCancelListener onCancelListener) {
        
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(whisper);
        alert.setCancelable(false);
        // Unlike the two-argument overload, OK here cancels the dialog instead of finishing the
        // Activity; the listener is set even when it is null.
        alert.setOnCancelListener(onCancelListener);
        alert.setPositiveButton(R.string.cm_button_ok, 
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        dialog.cancel();
                    }
                });
        alert.show();
    }
}
