/*
 * Shows two dialog fragments in Robolectric activities. One test checks that a shown dialog's
 * callback hears a cancel before the dismiss it causes. The other checks that a dialog comes back
 * when its activity is recreated.
 */
package com.cyrarex.kaka.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.ugc.UgcWillUpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KaDialogFragmentTest {

    /**
     * Records the callbacks in the order they arrive.
     */
    private final StringBuilder told = new StringBuilder();

    @Test
    public void shownDialogTellsItsCallbackWhenCancelledOrDismissed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UgcWillUpdateDialog dialog = UgcWillUpdateDialog.newInstance("6901234567892");
        dialog.setKaCallback(new IKaDialogCallback() {
            public void onDismiss() {
                told.append("dismiss;");
            }

            public void onCancel() {
                told.append("cancel;");
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // Runs the posted fragment transaction so the dialog and its views exist before they are
        // read.
        ShadowLooper.idleMainLooper();
        TextView code = (TextView) dialog.getDialog().findViewById(R.id.barCode);
        // Only the ending is checked, because the text starts with a label from the resources.
        assertTrue(code.getText().toString().endsWith("6901234567892"));

        dialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        // A cancel also dismisses, and the callback must hear them in that order.
        assertEquals("cancel;dismiss;", told.toString());
    }

    /** The logo page's dialog is made anew with its screen (e.g. on a language change). */
    @Test
    public void logoPageDialogComesBackWhenItsScreenIsRecreated() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        new WebViewDialogFragment(screen.get(), null).show(screen.get().getSupportFragmentManager(), "dialog");
        ShadowLooper.idleMainLooper();
        // Recreation saves and restores the fragment manager's state, so the fragment is found
        // again by its "dialog" tag.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("dialog") instanceof WebViewDialogFragment);
    }
}
