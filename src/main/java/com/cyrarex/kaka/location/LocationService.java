package com.cyrarex.kaka.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's location from LocationManager's GPS and network providers. The newest fix is kept
 * for getLocationInfo (null until the first one) and handed to the listeners. The city of the first
 * fix is looked up once through the map service's reverse geocode page; fixes before the answer,
 * or without one, have a null city.
 */
public class LocationService implements LocationListener {

	/**
	 * The l parameter takes "lat,lng" in degrees.
	 */
	private static final String CITY_URL = "http://recode.ditu.aliyun.com/dist_query?l=";
	/**
	 * Updates come at most every 3 s and on moves of at least 1 m.
	 */
	private static final long MIN_TIME = 3000;
	private static final float MIN_DISTANCE = 1F;
	/**
	 * 20 s for the connect and 20 s for the read, each on its own.
	 */
	private static final int TIMEOUT = 20000;

	private static LocationService instance;

	private LocationManager mLocationManager;
	private boolean mGpsOnly;
	private boolean mStarted;
	/** Whether onLocationGot has been called since start. */
	private boolean mGot;
	/**
	 * Volatile because the lookup thread replaces it while the main thread reads it.
	 */
	private volatile LocationInfo mLocationInfo;
	private volatile String mCity;
	private volatile boolean mCityLookup;
	/**
	 * A copy-on-write list lets listeners be added while others are being notified.
	 */
	private final List<LocationChangeListener> mListeners = new CopyOnWriteArrayList<LocationChangeListener>();

	public static synchronized LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	/**
	 * @param gpsOnly
	 *            true asks the GPS provider only, false also the network provider
	 */
	public void init(Context context, boolean gpsOnly) {
		// The application context is kept, so no activity is held by the singleton.
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);
		mGpsOnly = gpsOnly;
	}

	/**
	 * Asks the providers for updates on the main looper and takes the newest last known fix at
	 * once. Does nothing before init or while started.
	 */
	public void start() {
		if (mLocationManager == null || mStarted) {
			return;
		}
		mStarted = true;
		// Cleared so that the first fix after each start reports onLocationGot again.
		mGot = false;
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.GPS_PROVIDER);
		if (!mGpsOnly) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		List<String> all = mLocationManager.getAllProviders();
		boolean enabled = false;
		Location last = null;
		for (String provider : providers) {
			// Providers the device lacks are skipped, since requesting updates from them would
			// throw.
			if (all == null || !all.contains(provider)) {
				continue;
			}
			try {
				mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this,
						Looper.getMainLooper());
				// One enabled provider is enough to wait for a fix rather than report a failure.
				enabled |= mLocationManager.isProviderEnabled(provider);
				Location l = mLocationManager.getLastKnownLocation(provider);
				// The newest last known fix across the providers wins.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			} catch (SecurityException e) {
				// Without permission this provider is skipped and the others still run.
				TaoLog.Loge("LocationService", "no permission for " + provider);
			}
		}
		// With no last fix but an enabled provider, onLocationGot waits for the first update.
		if (last != null) {
			onLocationChanged(last);
		} else if (!enabled) {
			// Set before the listeners run, so a later fix does not report onLocationGot a second
			// time.
			mGot = true;
			for (LocationChangeListener l : mListeners) {
				l.onLocationGot(false, null);
			}
		}
	}

	/**
	 * Stops the updates and forgets the listeners; the last fix stays readable.
	 */
	public void destroy() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		// start can run again afterwards, but listeners must be added again.
		mStarted = false;
		mListeners.clear();
	}

	public void addLoctionListener(LocationChangeListener listener) {
		// A listener already present is not added a second time.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public LocationInfo getLocationInfo() {
		return mLocationInfo;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		// The city known so far, null until a lookup has answered.
		LocationInfo info = new LocationInfo(location, mCity);
		mLocationInfo = info;
		// Each fix without a city tries again, until one lookup succeeds.
		if (mCity == null) {
			lookUpCity(location);
		}
		// Taken before the loop so every listener sees the same first flag.
		boolean first = !mGot;
		mGot = true;
		for (LocationChangeListener l : mListeners) {
			if (first) {
				l.onLocationGot(true, info);
			}
			l.onLocationChanged(info);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * One lookup at a time, in the background; the service covers positive longitudes only.
	 */
	private void lookUpCity(Location location) {
		// Fixes at longitude 0 or west keep a null city.
		if (mCityLookup || location.getLongitude() <= 0) {
			return;
		}
		mCityLookup = true;
		final double lat = location.getLatitude();
		final double lng = location.getLongitude();
		new SingleTask(new Runnable() {
			@Override
			public void run() {
				try {
					String city = requestCity(lat, lng);
					if (city != null) {
						mCity = city;
						// Re-reads the newest fix so a fix that came during the request keeps its
						// own coordinates.
						LocationInfo current = mLocationInfo;
						if (current != null) {
							mLocationInfo = new LocationInfo(current.getLocation(), city);
						}
					}
				} finally {
					// Cleared even if the lookup fails, so a later fix can try again.
					mCityLookup = false;
				}
			}
		}, 1).start();
	}

	/**
	 * The page answers GB2312 JSON {report, ad_code, dist}; report 0 is a result, and dist names
	 * province, city and district, comma separated. The city is the third part, or the second when
	 * the third is a city's urban or county area, or the third without its suffix for a special
	 * administrative region. Null on any failure.
	 */
	static String requestCity(double lat, double lng) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(CITY_URL + lat + "," + lng).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// The coordinates travel in the URL. The POST body is empty, opened and closed at
			// once.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.getOutputStream().close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			// The reply is decoded as GB2312 before parsing.
			JSONObject js = JSON.parseObject(new String(out.toByteArray(), "GB2312"));
			if (js == null || js.getIntValue("report") != 0) {
				return null;
			}
			String dist = js.getString("dist");
			if (dist == null) {
				return null;
			}
			String[] splits = dist.split(",");
			// Fewer than three parts gives no city.
			if (splits.length <= 2) {
				return null;
			}
			if (splits[2].endsWith("城区") || splits[2].endsWith("郊县")) {
				return splits[1];
			} else if (splits[2].endsWith("特别行政区")) {
				// Drops the five-character suffix and appends 市.
				return splits[2].substring(0, splits[2].length() - 5) + "市";
			}
			return splits[2];
		} catch (Exception e) {
			TaoLog.Loge("LocationService", "city lookup failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
