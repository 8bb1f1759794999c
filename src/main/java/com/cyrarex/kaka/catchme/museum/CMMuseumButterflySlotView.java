/*
 * Carries one butterfly and its activity for a museum slot and forwards clicks on an attached
 * button to a listener together with that pair. The pair is read at click time, so the setters can
 * be called before or after setSlotButton; null values reach the listener unchanged, and the
 * museum screen treats them as an empty slot.
 */
package com.cyrarex.kaka.catchme.museum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;

public class CMMuseumButterflySlotView extends View {
    private final Paint paint = new Paint();
    private final PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
    private Context context;
    
    private CMButterflyModel butterfly;
    private CMActivityModel activity;
    
    public Button slotButton;
    
    public CMMuseumButterflySlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public void setButterfly(CMButterflyModel aButterfly) {
    	butterfly = aButterfly;
    }
    
    public CMButterflyModel getButterfly() {
		return butterfly;
	}
    
    public void setActivity(CMActivityModel anActivity) {
    	activity = anActivity;
    }
    
    public CMActivityModel getActivity() {
		return activity;
	}
    
    /**
     * Sets a new click listener on the button, replacing any it had; a null callback makes clicks
     * do nothing but log.
     */
    public void setSlotButton(Button aButton, final MuseumButterflySlotButtonListener callback) {
        slotButton = aButton;
        TaoLog.Logd("cm_slot_view", "set slot button");
        slotButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaoLog.Logd("cm_slot_view", "on click");
				if (callback != null) {
					callback.onMuseumButterflySlotClicked(butterfly, activity);
				}
			}
		});
	}
    
    @Override
    public void onDraw(Canvas canvas) {
    }
    
    /**
     * Implemented by the museum screen to open the detail page for a tapped slot.
     */
    public interface MuseumButterflySlotButtonListener {
    	public void onMuseumButterflySlotClicked(CMButterflyModel butterfly, CMActivityModel activity);
    }
    
}
