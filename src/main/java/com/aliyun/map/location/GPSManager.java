/*
 * Runs a dedicated thread that owns an Android Looper, registers a GPS location listener and a GPS
 * status listener on it, and turns platform Location objects into AliLocation results.
 * startLocating hands this manager to a GpsStarter, run() prepares the looper and requests
 * updates, and stop() quits that looper and unregisters both listeners. convertLocation wraps each
 * fix, or a missing one, with provider and option settings, remembers the newest error-free fix
 * and reports every result. sendLocation delivers a result to the handler set by setHandler. The
 * static context captured in the constructor is what the native library loader later reads.
 */
package com.aliyun.map.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;

class GPSManager extends Thread {
    boolean running;
    Boolean enabled = false;
    /**
     * Static so the static loader can reach it; the constructor sets it and stop() clears it, so
     * loading only succeeds while a constructed manager has not been stopped.
     */
    private static Context appContext;
    LocationManager locationManager;
    private final LocationListener locationListener;
    private final GpsStatus.Listener gpsStatusListener;
    private Handler handler;
    private int messageWhat = 12;
    private Looper looper;
    private final String tag = "GPSManager";

    static String providerName = "";
    static int gpsAvailable = 0;
    
    private final float minDistanceMeters = 1F;
    private final int refreshInterval = 3000;
    private final long timeoutMillis = 30000;
    /**
     * Read in run() when updates are requested, so setMinTime only has an effect if it is called
     * before the thread starts.
     */
    private int minTime = refreshInterval;
    /**
     * Newest error-free result seen by convertLocation, compared by fix time.
     */
    private Location lastGoodLocation = null;
    
    //around 天安门
    private double defaultLongitude = 116.4592;
    private double defaultLatitude = 39.9188;
    
    GPSManager(Context context){
        running = true;
        locationListener = new LocationUpdateListener(this);
        gpsStatusListener = new GpsStatusListener(this);
        appContext = context;
        locationManager = (LocationManager)appContext.getSystemService(Context.
                LOCATION_SERVICE);
        this.setName("gps");
    }
    
    /**
     * Native coordinate projection from libnativeGeoTool, applied to the given location.
     * @param location location to project
     */
    private static native void a(Location location);
    
    /**
     * Set to true only by a successful load; after a failure it stays false, so the next
     * projectLocation call tries loading again.
     */
    private static boolean soLoaded = false;
    /**
     * Projects the location through the native library, loading it on first use.
     * @param les  location information
     * @return the projected location, or null on failure
     */
    static AliLocation projectLocation(AliLocation les){
        // A null input is returned as is, without touching the native library.
        if(les == null){
            return les;
        }
        
        try{
            if(!soLoaded){
                Log.w("GPSManager", "(================>begin initloader");
                soLoaded = loadNativeLibrary();
                // A failed load yields null rather than an unprojected location.
                if(!soLoaded){
                    return null;
                }
            }

            if (soLoaded) {
                a(les);
            }
        }catch(UnsatisfiedLinkError e){
            // Each failure path logs and traces the error and returns null, so callers must treat
            // null as no projected fix.
            Log.e("GPSManager", e.toString());
            GeoLogger.trace("UnsatisfiedLinkError:\n" + e.toString() + "\n" + e.getMessage());
            return null;
        }catch(SecurityException e){
            Log.e("GPSManager", e.toString());
            GeoLogger.trace("SecurityException:\n" + e.toString() + "\n" + e.getMessage());
            return null;
        }catch(Exception e){
            Log.e("GPSManager", "project gps failed!");
            GeoLogger.trace("Exception:\n" + e.toString() + "\n" + e.getMessage());
            return null;
        }
        return les;
    }
	private static Boolean loadNativeLibrary() {
		Boolean loaded = false;
		try {
			String libPath = "libnativeGeoTool.so";
			// appContext is null after stop(); the exception that follows is caught below and the
			// method returns false.
			String packageName = appContext.getPackageName();
			// first load so from package dir
			String dataDir = appContext.getPackageManager().getApplicationInfo(
					packageName, 0).dataDir;
			// Builds dataDir/lib/libnativeGeoTool.so. A file at that path is loaded by its
			// absolute path; otherwise System.loadLibrary searches the library path for the same
			// file name.
			String libFullPath = new StringBuilder().append(dataDir)
					.append(File.separator).append("lib")
					.append(File.separator).append(libPath).toString();

			if (new File(libFullPath).exists()) {
				System.load(libFullPath);
				Log.v("GPSManager", String.format("load %s from app path sucessful",
						libFullPath));
			} else {
				// load so for system path
				System.loadLibrary("nativeGeoTool");
				Log.v("GPSManager", "load nativeGeoTool from system path sucessful");
			}

			GeoLogger.begin();
			GeoLogger.log("Load so successful");
			// Reached only when one of the two loads returned without throwing.
			loaded = true;
			GeoLogger.trace("LoadGeoToolSuccess\n");
		} catch (UnsatisfiedLinkError e) {
			Log.e("GPSManager", e.toString());
			GeoLogger.trace("UnsatisfiedLinkError:\n" + e.toString() + "\n"
					+ e.getMessage());
		} catch (SecurityException e) {
			Log.e("GPSManager", e.toString());
			GeoLogger.trace("SecurityException:\n" + e.toString() + "\n"
					+ e.getMessage());
		} catch (Exception e) {
			Log.e("GPSManager", e.toString());
			GeoLogger.trace("Exception:\n" + e.toString() + "\n" + e.getMessage());
		}
		return loaded;
	}
    public void stop(){
        // Quitting the looper ends Looper.loop() in run(), so the thread can finish.
        if (this.looper != null) {
            this.looper.quit();
            this.looper = null;
        }
        
        this.locationManager.removeUpdates(this.locationListener);
        this.locationManager
                .removeGpsStatusListener(this.gpsStatusListener);
    	running = false;
    	appContext = null;
    	locationManager = null;
    }
    
    void setMinTime(int t) {
        minTime = t;
    }

    /**
     * Must be called before sendLocation; without a handler the send throws, which sendLocation
     * catches, and it then returns false.
     */
    public void setHandler(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }
    
    boolean sendLocation(AliLocation locResult) {
        boolean sendSuccess = false;
        // Only strictly positive latitude and longitude pass, so a (0,0) error result from
        // convertLocation is not sent.
        if(locResult != null && locResult.getLatitude() > 0 && locResult.getLongitude() > 0){
            try{
                GeoLogger.trace("GPSManager,getOneGPS:\n"+locResult.toString());
                Message msg = this.handler.obtainMessage();
                msg.what = this.messageWhat;
                msg.obj = locResult;
                // Gives at most five attempts: after each failed send tryNum counts down 4, 3, 2,
                // 1, 0, and the loop ends when it reaches zero or a send succeeds.
                int tryNum  = 5;
                boolean sendMessageSuccessed = false;
                while(!sendMessageSuccessed){
                    sendMessageSuccessed = this.handler.sendMessage(msg);
                    if(!sendMessageSuccessed && --tryNum > 0){
                    }else{
                        break;
                    }
                }
                // Set once the attempts end without an exception, whether or not sendMessage
                // returned true.
                sendSuccess = true;
            }catch( Exception e){
                e.printStackTrace();
    			GeoLogger.begin();
    			GeoLogger.log(new StringBuilder().append(e.toString()).append("\n")
    					.append(e.getMessage()).toString());
            }
        }
        return sendSuccess;
    }  
    /**
     * get last gps location
     * 
     * @return last location
     */
    public AliLocation getLastKnownGps() {
        Location loc = null;
        // Unless GPS is enabled and available, null is passed on, so the caller still gets an
        // error-coded result rather than null.
        if(enabled && gpsAvailable != 0){
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return convertLocation(loc);
    }
    
    AliLocation convertLocation(Location loc) {
        AliLocation locResult = null;
        // A missing fix becomes an error result with code 2, stamped with the current time, so
        // every step below has a non-null object to fill.
        if (loc == null) {
            locResult = new AliLocation(LocationManager.GPS_PROVIDER);
            locResult.setError(2, "GPS has return null data");
            locResult.setTime(System.currentTimeMillis());
        } else {
            locResult = new AliLocation(loc);
        }

        locResult.setProvider(LocationManager.GPS_PROVIDER);
        locResult.setOption(10);

        // When a settings instance exists, its mode and flag are applied after the default option
        // 10.
        LocationSettings settings = LocationSettings.getInstance();
        if (settings != null) {
            locResult.setOption(settings.getLocationMode());
            locResult.setOption(settings.getLocationFlag());
        }
        // Only an error-free result that is newer than the stored one replaces lastGoodLocation.
        if(locResult.getErrno() == 0){
            if(lastGoodLocation == null || locResult.getTime() > lastGoodLocation.getTime()){
                lastGoodLocation = new AliLocation(locResult);
                settings.setGpsFixed(true);
            }
        }
        // Every result, error results included, is reported and traced before it is returned.
        LocationReporter.getInstance().report(locResult);
        GeoLogger.trace("GPSManager,getLastKownLoc:\n"+locResult.toString());
        return locResult;
    }
    /**
     * Starts a helper thread working on this manager.
     */
    public void startLocating() {
        GpsStarter gspStarter = new GpsStarter(this);
        gspStarter.start();
    }
    
    
    @Override
    public void run(){
        // The looper must exist before requestLocationUpdates, because the platform delivers
        // listener callbacks on the looper of the thread that made the request.
        Looper.prepare();
        looper = Looper.myLooper();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                minTime, minDistanceMeters, locationListener);
        locationManager.addGpsStatusListener(gpsStatusListener);
        
        Thread gspStatusWatcher = new GpsStatusWatcher(this);
        gspStatusWatcher.start();
        
        // Blocks here, dispatching listener callbacks, until stop() quits the looper.
        Looper.loop();
    }
}
