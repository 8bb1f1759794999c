/*
 * Checks KakaImageButton's two states. It starts in state 1, and each click toggles between 1 and
 * 0 and reports the new state to the listener. setCurrentState changes the state without telling
 * the listener.
 */
package com.cyrarex.kaka.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KakaImageButtonTest {

    @Test
    public void tapSwitchesStateAndTellsListenerButSettingDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KakaImageButton button = new KakaImageButton(activity);
        final List<Integer> told = new ArrayList<Integer>();
        button.setOnStateChangedListener(new KakaImageButton.OnStateChangedListener() {
            public void onStateChanged(int state) {
                told.add(state);
            }
        });
        assertEquals(1, button.getCurrentState());

        button.performClick();
        assertEquals(0, button.getCurrentState());
        button.performClick();
        assertEquals(1, button.getCurrentState());

        button.setCurrentState(0);
        assertEquals(0, button.getCurrentState());
        // Only the two clicks were reported, 0 then 1; the setCurrentState call added nothing.
        assertEquals("[0, 1]", told.toString());
    }
}
