/*
 * Inflates the message row into a 300-pixel-wide parent with no background, lays it out at its
 * natural height, and draws it into a transparent bitmap. Any visible pixel near the top then has
 * to come from the row itself.
 */
package com.cyrarex.kaka.catchme.views;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrarex.kaka.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CMPersonalButterflyDetailMsgItemViewTest {

    /** A message row, as the personal butterfly screen inflates it (no background), draws its separator. */
    @Test
    public void messageRowDrawsItsSeparatorLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout list = new FrameLayout(activity);
        LayoutInflater.from(activity).inflate(R.layout.cm_frame_personal_butterfly_detail_message_item_view, list);
        // The width is exact and the height unspecified, so the row takes the height its content
        // needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 300, list.getMeasuredHeight());
        Bitmap shown = Bitmap.createBitmap(300, list.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(shown));
        // The bitmap starts fully transparent, so alpha above zero at the middle of pixel row 1
        // means the row drew something there.
        assertTrue(Color.alpha(shown.getPixel(150, 1)) > 0);
    }
}
