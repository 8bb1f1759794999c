package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Camera preview surface of the catch screen; FlyActivity declares it and shows the preview on
 * its own SurfaceView through the shared camera manager.
 */
public class CMCameraView extends SurfaceView {

	/**
	 * This two-argument constructor is the one layout inflation calls, so the view can be declared
	 * in XML.
	 */
	public CMCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
