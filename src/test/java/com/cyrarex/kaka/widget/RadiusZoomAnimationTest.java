/*
 * Tests RadiusZoomAnimation with plain JUnit. A zoom-out should grow the radius to the given 200
 * over its duration and call onAnimationEnd once, and a zoom-in should reach 0 at its end.
 * getTransformation takes a time in milliseconds and returns false once the animation has
 * finished.
 */
package com.cyrarex.kaka.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RadiusZoomAnimationTest {

    private int ends;

    @Test
    public void circleOpensOverItsDurationAndTellsItsEndOnce() {
        // The second argument picks the direction: true opens the circle to 200, false shuts it to
        // 0.
        RadiusZoomAnimation zoomOut = new RadiusZoomAnimation(200, true, false);
        zoomOut.setDuration(300);
        zoomOut.setAnimationListener(new RadiusZoomAnimation.AnimatonListener() {
            public void onAnimationStart() {
            }

            public void onAnimationRepeat() {
            }

            public void onAnimationEnd() {
                ends++;
            }
        });
        zoomOut.start();
        // start is read after start() was called, so start + 150 is at most halfway. The tolerance
        // of 10 around 100 absorbs that gap.
        long start = System.currentTimeMillis();
        RadiusZoomAnimation.Transformation t = new RadiusZoomAnimation.Transformation();

        assertTrue(zoomOut.getTransformation(start + 150, t));
        assertEquals(100, t.radius, 10);
        assertEquals(0, ends);

        assertFalse(zoomOut.getTransformation(start + 400, t));
        assertEquals(200, t.radius, 0);
        // A further call after the end must not call onAnimationEnd again.
        assertFalse(zoomOut.getTransformation(start + 500, t));
        assertEquals(1, ends);
    }

    @Test
    public void circleShutsToZero() {
        RadiusZoomAnimation zoomIn = new RadiusZoomAnimation(200, false, false);
        zoomIn.setDuration(300);
        zoomIn.start();
        RadiusZoomAnimation.Transformation t = new RadiusZoomAnimation.Transformation();
        assertFalse(zoomIn.getTransformation(System.currentTimeMillis() + 300, t));
        assertEquals(0, t.radius, 0);
    }
}
