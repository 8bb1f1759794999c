/*
 * Shows stores that match a search key on a map around the user's last known location. onCreate
 * reads the location, the "key" extra and the map, and each onResume that has a location starts a
 * MapSearchTask. The task centres the camera on the user and looks up a city ID once, caching it
 * in mCityID. It then queries store lists at widening radii and posts status text to the nav bar
 * as it goes. A non-empty result becomes one marker per store, followed by a camera move that fits
 * them all.
 */
package com.cyrarex.kaka;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.Store;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.taobao.statistic.TBS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class StoreMapViewActivity extends FragmentActivity implements AMap.OnMarkerClickListener{
	
	/**
	 * Radii tried in order by searchStore; the first radius that returns any store ends the
	 * search, so a hit at 5 skips 10 and 20.
	 */
	private static final int[] searchAreas = {1,5,10,20};
	/**
	 * The URL-encoded city name is appended directly to the end of this query string.
	 */
	private static final String TaoCityIdApi = "http://cityservice.example/wireless/city.do?m=searchCityByName&cityName=";
	private static final String Page_Name = "Page_Map";
	
	private KakaTopNavView mNavView;
	private KakaApiProcesser mProcesser;
	private LocationInfo mLocationInfo;
	private AMap aMap;
	private String mCityID;
	private String mKey;
	private MapSearchTask mTask;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TBS.Page.destroy(Page_Name);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TBS.Page.leave(Page_Name);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storemap);
		mNavView = (KakaTopNavView)findViewById(R.id.nav_map);
		mNavView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mLocationInfo = LocationService.getInstance().getLocationInfo();
		mProcesser = KakaApiProcesser.getInstance();
		mKey = getIntent().getStringExtra("key");
		mNavView.setText(getResources().getString(R.string.map_locating));
		setupMapView();
		TBS.Page.create(Page_Name);
	}
	
	private void setupMapView() {
		 // The map is fetched from the fragment only once; when getMap yields null, the settings,
		 // adapter and listener are left unset and aMap stays null.
		 if (aMap == null) {
			 aMap = ((SupportMapFragment) getSupportFragmentManager()
	                    .findFragmentById(R.id.mapview)).getMap();
			 if (aMap!=null) {
				 UiSettings settings = aMap.getUiSettings();
				 settings.setZoomControlsEnabled(false);
				 aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
				 aMap.setOnMarkerClickListener(this);
			 }
		 }
	}
	@Override
	protected void onResume() {
		super.onResume();
		TBS.Page.enter(Page_Name);
		//获取到了地理信息,开始搜索
		if (mLocationInfo != null) {
			 mTask = new MapSearchTask();
			 mTask.execute();
		} 
	}
	
	private void zoom2FitMap(List<Store> output) {
		// Stores carry posy as latitude and posx as longitude, matching how searchStore reads the
		// user's position; onPostExecute only calls this with a non-empty list.
		LatLngBounds.Builder b = LatLngBounds.builder();
		for (Store store : output) {
			 b.include(new LatLng(store.posy,store.posx));
		}
		LatLngBounds bounds = b.build();
		aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
	}
	
	private void updatePIOs(List<Store> output) {
		for (Store store : output){
			LatLng latlng = new LatLng(store.posy, store.posx);
			aMap.addMarker(new MarkerOptions()
			.position(latlng)
			.title(store.storeName)
			.snippet(store.address)
			.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.map_point)));
		}
	}
	
	
	/**
	 * Returning null from both methods keeps the map's default info window, which shows the title
	 * and snippet set in updatePIOs.
	 */
	class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter{

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false lets the map go on with its default marker click handling.
		return false;
	}
	
	class MapSearchTask extends AsyncTask<Void, String, List<Store>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, so the camera moves to the user
			// while the search is still running.
			aMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
					mLocationInfo.getLatitude(), mLocationInfo.getLongitude())));
		}
		
		@Override
		protected List<Store> doInBackground(Void... params) {
			List<Store> output = null;
			//获取城市ID
			if (mCityID != null) {
				output = searchStore();
			} else {
				String cityName =  mLocationInfo.getCity();
				if (cityName == null || cityName.length() == 0){
					output = searchStore();
				} else {
					try {
						cityName = URLEncoder.encode(cityName,"UTF-8");
					} catch (UnsupportedEncodingException e) {
					} 
					String cityIDUrl = TaoCityIdApi + cityName;
					ApiResult result = ApiRequestMgr.getInstance().syncConnect(
							cityIDUrl);
					// Only the first entry of a non-empty cityList is used; if any step fails,
					// mCityID stays null and the store search still runs without it.
					if (result.isSuccess()) {
						JSONObject jsonResult = JSON
								.parseObject(new String(result.bytedata));
						if (jsonResult.getInteger("code") == 200) {
							JSONArray cityList = jsonResult
									.getJSONArray("cityList");
							if (!cityList.isEmpty()) {
								mCityID = cityList.getJSONObject(0).getString(
										"cityId");
							} 
						}
					}
					output = searchStore();
				}
			}
			return output;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			String text = values[0];
			if (text != null)
				mNavView.setText(text);
		}
		
		@Override
		protected void onPostExecute(List<Store> result) {
			super.onPostExecute(result);
			// A null or empty result leaves the map untouched, and the status text already posted
			// by searchStore stays shown.
			if (result!= null && result.size() > 0) {
				updatePIOs(result);
				zoom2FitMap(result);
			}
		}
		
		private List<Store> searchStore() {
			// Example: radius 1 returns an empty list, so the loop continues; radius 5 returns
			// three stores, the nav bar shows the found text for 5, and those three are returned.
			// If all four radii come back empty, the last one reports no result within 20 and an
			// empty list is returned.
			List<Store> output = null;
			double userPosx = mLocationInfo.getLongitude();
			double userPosy = mLocationInfo.getLatitude();
			String format = getResources().getString(R.string.map_searching);
			 String no_result_format = getResources().getString(R.string.map_no_result);
			for (int i = 0; i < searchAreas.length; i++)	
			{
				 publishProgress(String.format(format, searchAreas[i], mKey));
				 ApiResult storeList = mProcesser.syncGetStoreList(mKey, userPosx, userPosy, searchAreas[i], mCityID);
				 // A failed request or an unsuccessful response stops the widening at once, and
				 // output keeps whatever the previous radius left, null or empty.
				 if (!storeList.isSuccess()){
					 publishProgress(String.format(no_result_format, mKey));
					 break;
				 } 
				 CodeApiResponse codeResponse = new CodeApiResponse();
				 codeResponse.parseResult(new String(storeList.bytedata));
				 if (!codeResponse.success) {
					 publishProgress(String.format(no_result_format, mKey));
					 break;
				 }
				 output = JSON.parseArray(codeResponse.data.getString("storeList"),Store.class);
				 if (output == null || output.size() == 0 ){
					 if (i == searchAreas.length -1 ) {  //load to the last one
						 format = getResources().getString(R.string.map_no_result_distance);
						 publishProgress(String.format(format, searchAreas[i], mKey));
					 } 
					 continue;
				 } else {
					 format = getResources().getString(R.string.map_searching_result);
					 publishProgress(String.format(format, searchAreas[i], mKey));
					 break;
				 }
			}
			return output;
		}
	}
}
