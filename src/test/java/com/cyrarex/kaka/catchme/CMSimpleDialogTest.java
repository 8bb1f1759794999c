/*
 * Checks, under Robolectric, that the simple alert shown for a message labels its positive button
 * from the cm_button_ok string, which reads "OK". It also checks that clicking that button
 * finishes the activity that showed the alert.
 */
package com.cyrarex.kaka.catchme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyrarex.kaka.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CMSimpleDialogTest {

    @Test
    public void alertButtonTakesItsTextFromRJavaIdAndFinishesTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CMSimpleDialog.showAlertDialogWithMessageInContext(activity, "no butterfly here");

        // getLatestDialog returns the last dialog Robolectric saw shown, here the one
        // showAlertDialogWithMessageInContext just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cm_button_ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("OK", activity.getString(R.string.cm_button_ok));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-looper tasks lets any work the click posted finish before
        // isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
