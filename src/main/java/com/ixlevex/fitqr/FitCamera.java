/*
 * Supplies two android.graphics.Rect framing areas for camera code to query.
 */
package com.ixlevex.fitqr;

import android.graphics.Rect;

public interface FitCamera {
	public Rect getFramingRect();
	public Rect getFramingRectInPreview();	
}
