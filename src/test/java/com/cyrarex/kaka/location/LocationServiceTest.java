/*
 * Checks that a GPS fix simulated through Robolectric's LocationManager reaches GeoLoc and the
 * listeners of the LocationService singleton. Before any fix, GeoLoc gives "0,0" and no location
 * info. The test then calls init, adds a listener and calls start. A fix at 30.25, 120.5 is
 * expected to appear in micro-degrees, and as one got event followed by one changed event.
 */
package com.cyrarex.kaka.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyrarex.kaka.geo.GeoLoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Test
	public void deviceFixReachesListenersAndTheGpsTextOfSearches() {
		Context app = RuntimeEnvironment.getApplication();
		LocationService service = LocationService.getInstance();
		// without a fix the searches send "0,0" and the photo upload no gps at all
		assertEquals("0,0", GeoLoc.getInstance().getE6LocationInfo());
		assertNull(GeoLoc.getInstance().getLocationInfo());

		final List<String> events = new ArrayList<String>();
		service.init(app, false);
		service.addLoctionListener(new LocationChangeListener() {
			@Override
			public void onLocationGot(boolean result, LocationInfo locationInfo) {
				events.add("got " + result);
			}

			@Override
			public void onLocationChanged(LocationInfo locationInfo) {
				events.add("changed " + locationInfo.getLatitude() + "," + locationInfo.getLongitude());
			}
		});
		service.start();

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.5);
		fix.setTime(System.currentTimeMillis());
		// The shadow hands the fix to the registered location listeners; idling the main looper
		// runs the callbacks that were posted there.
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();

		// E6 text is degrees times 1,000,000: 30.25 gives 30250000 and 120.5 gives 120500000.
		assertEquals("30250000,120500000", GeoLoc.getInstance().getE6LocationInfo());
		assertEquals(30.25, GeoLoc.getInstance().getLocation().getLatitude(), 0);
		// Exactly one got event with true is expected, before exactly one changed event.
		assertEquals(Arrays.asList("got true", "changed 30.25,120.5"), events);
		service.destroy();
	}
}
