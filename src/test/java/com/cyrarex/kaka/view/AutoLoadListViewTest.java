/*
 * Checks when AutoLoadListView calls its ListLoadListener. It does not call it while hasMore is
 * off. It calls it once when hasMore is set and the end of the list is on screen. It does not call
 * it again until setLoading(false) clears the loading state, and after that it calls it a second
 * time.
 */
package com.cyrarex.kaka.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoLoadListViewTest {

    private int loads;

    @Test
    public void asksForNextPageOnceWhenItsEndShowsAndMoreRemain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoLoadListView list = new AutoLoadListView(activity);
        list.addListLoadListener(new ListLoadListener() {
            public void loadMoreResult() {
                loads++;
            }
        });
        // The list is attached to the window so layout passes happen; with only two rows, its end
        // is visible at once.
        activity.setContentView(list);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b"}));
        ShadowLooper.idleMainLooper();
        assertEquals(0, loads);

        list.setHasMore(true);
        // Each requestLayout followed by idling runs a new layout pass, giving the list a chance
        // to check its end again.
        list.requestLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(1, loads);
        list.requestLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(1, loads);

        list.setLoading(false);
        list.requestLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(2, loads);
    }
}
