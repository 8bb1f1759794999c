/*
 * Lets the user set up a butterfly release (count, radius, start and end time, name), with a map
 * centred on the current location whose zoom follows the radius selector. onCreate reads a Config
 * of ranges and defaults and an optional earlier Properties from the intent, builds the selectors
 * from the Config, then fills them from the Properties. Time choices come back from FlyDatePicker
 * through onSelect, which records them in current and pulls the end time into range after a new
 * start. Any call to finish, from the back key or the nav button, packs the widget state into a
 * new Properties returned with RESULT_PROPERTIES.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.taobao.statistic.TBS;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FlyButterProperties extends KakaLoadActivity implements
		View.OnClickListener, FlyDatePicker.SelectListener,
		RegionSelector.OnProgressChangedListener {
	/**
	 * Intent extra keys: KEY_PROP carries a Properties both in and out, KEY_CONFIG carries the
	 * Config in.
	 */
	static public final String KEY_PROP = "KEY_PRO";
	static public final String KEY_CONFIG = "KEY_CONFIG";
	/**
	 * Result code passed to setResult on every finish, so the caller gets data even when the user
	 * just backs out.
	 */
	public static final int RESULT_PROPERTIES = 1;

	ButterFlysSelector butterFlyNumSelector;
	RegionSelector regionSelector;
	View mask;
	FlyDatePicker datePicker;
	EditText editFlyName;

	FrameLayout btnSetStartTime;
	FrameLayout btnSetEndTime;
	TextView startTime;
	TextView endTime;

	/**
	 * Properties received from the intent; null when none was passed, until onSelect creates one.
	 * Only time choices are written back into it, since finish builds a fresh object.
	 */
	Properties current;
	Config config;
	KakaTopNavView topNav;
	
    private Fragment mapFragment;
    private AMap aMap;
    private Marker defaultMarker;

	/**
	 * Limits and defaults for the screen, read from KEY_CONFIG; onCreate dereferences it straight
	 * away, so the extra is required.
	 */
	public static class Config implements Serializable {
		private static final long serialVersionUID = 4292176068440314056L;

		/**
		 * Butterfly count range and default; finish compares the chosen count with preferfls to
		 * decide whether to log a change.
		 */
		public int flysMin;
		public int flysMax;
		public int preferfls;
		public int maxRegion; // max region
		public int minRegion;// min region
		public int preferDistance;// prefer distance
		/**
		 * the start day
		 */
		public int start;
		/**
		 * total vaild day
		 * */
		public int vaildDay;
	}

	/**
	 * Chosen settings, sent both ways through KEY_PROP; times are server-format strings that
	 * Utils.parseTime reads and adjustEndTime writes.
	 */
	public static class Properties implements Serializable {
		private static final long serialVersionUID = 4292176068440314056L;

		public int butterflyTotal;
		public String startTime;
		public String endTime;
		public String butterflyName;
		public int radius;
		/**
		 * True when the radius is at the configured maximum; finish always recomputes it.
		 */
		boolean boundlessness = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Page_Name = "page_hudie_setting";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_flys_properties);
		// The map is set up before the extras are read because it needs only the location service,
		// not the config.
		initMap();
		current = (Properties) getIntent()
				.getSerializableExtra(KEY_PROP);
		config = (Config) getIntent().getSerializableExtra(KEY_CONFIG);

		mask = findViewById(R.id.mask);
		mask.setOnClickListener(this);

		// Selectors take range and default from the config first; updateProperties later overrides
		// their current values from any passed Properties.
		butterFlyNumSelector = new ButterFlysSelector(
				findViewById(R.id.linear_butterfls_num_selector), this);
		butterFlyNumSelector.setDefault(config.flysMin, config.flysMax,
				config.preferfls);

		regionSelector = new RegionSelector(
				findViewById(R.id.linear_region_selector), this);
		// Radius changes drive the map zoom through onProgressChanged.
		regionSelector.setOnProgressChangedListener(this);
		regionSelector.setDefualt(config.minRegion, config.maxRegion,
				config.preferDistance);

		datePicker = (FlyDatePicker) findViewById(R.id.datepicker);
		datePicker.setSelectListener(this);

		topNav = (KakaTopNavView) findViewById(R.id.nav_props);
		topNav.setText(getString(R.string.fly_nav_setproterties_title));

		btnSetStartTime = (FrameLayout) findViewById(R.id.btn_setstarttime);
		btnSetStartTime.setOnClickListener(this);

		btnSetEndTime = (FrameLayout) findViewById(R.id.btn_setendtime);
		btnSetEndTime.setOnClickListener(this);

		startTime = (TextView) findViewById(R.id.time_start);
		startTime.setText(String.format(
				getString(R.string.fly_nav_setproterties_t_start), "立即开始"));
		endTime = (TextView) findViewById(R.id.time_end);
		

		editFlyName = (EditText) findViewById(R.id.edit_flyname);

		topNav.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs last because it writes into every widget found above.
		updateProperties();
	}
	
	/**
	 * Looks the map up only once; if getMap returns null, no marker or camera setup happens and
	 * aMap stays null.
	 */
	void initMap() {
		if (aMap == null) {
			mapFragment = getSupportFragmentManager().findFragmentById(
					R.id.map);
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (aMap != null) {
				KakaLog.logDebug("aMap!=null");
				setUpMap();
			} else {
				KakaLog.logDebug("aMap==null");
			}
		}
	}
    // 设置默认位置
    private void setUpMap() {
        // 地图默认显示位置
        LocationInfo mLocationInfo = LocationService.getInstance()
                .getLocationInfo();
        // Centres on the location service's last fix with a default marker, then zooms to level
        // 20, the same level getCurrentZoom gives at the minimum radius.
        double lat = mLocationInfo.getLatitude();
        double lng = mLocationInfo.getLongitude();
        KakaLog.logDebug("lat:" + lat + "-long:" + lng);
        defaultMarker = aMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.defaultMarker()));
        aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        // 地图默认显示缩放等级
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(20));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(aMap!=null){
        	aMap.clear();
        }
    }
	public void getScale(View v) {
	}

	@Override
	public void onProgressChanged(final int current) {
		aMap.moveCamera(CameraUpdateFactory.zoomTo(getCurrentZoom(current)));
	}
	/**
	 * Maps a radius to a zoom level, dropping one level per 500 units above config.minRegion; e.g.
	 * minRegion 100 and radius 1100 give 20 - 1000/500 = 18. The division is in float, so radius
	 * 350 gives 19.5.
	 */
	private float getCurrentZoom(int current){
		float c = current-config.minRegion;
		float per = 500;
		return 20-c/per; 
	}
	/**
	 * Copies a passed Properties into the widgets; a missing time shows the default string, and
	 * the picker gets the raw server string, possibly null. With no Properties only the default
	 * labels are set and the selectors keep their config defaults.
	 */
	private void updateProperties() {
		final String startDefault = getString(R.string.fly_nav_setproterties_t_start_default);
		final String endDefault = getString(R.string.fly_nav_setproterties_t_end_default);
		if (current != null) {
			butterFlyNumSelector.setCurrentButterFlys(current.butterflyTotal);
			regionSelector.setCurrentRegion(current.radius);
			if (current.startTime == null) {
				updateStartTime(startDefault);
			} else {
				updateStartTime(Utils.convertServerToClientDate(
						current.startTime, this));
			}
			datePicker.setStartTime(current.startTime);
			if (current.endTime == null) {
				updateEndTime(endDefault);
			} else {
				updateEndTime(Utils.convertServerToClientDate(current.endTime,
						this));
			}
			datePicker.setEndTime(current.endTime);
			editFlyName
					.setText(current.butterflyName != null ? current.butterflyName
							: "");
		} else {
			updateStartTime(startDefault);
			updateEndTime(endDefault);
		}
	}

	@Override
	public void onClick(View v) {

		// The mask closes the picker; the two time buttons log a click and open it in start or end
		// mode.
		switch (v.getId()) {
		case R.id.mask:
			hideSelectTimePicker();
			break;
		case R.id.btn_setstarttime:
			TBS.Page.buttonClicked("page_hudie_setting_time");
			showSeletTimePicker(FlyDatePicker.TYPE_START);
			break;
		case R.id.btn_setendtime:
			TBS.Page.buttonClicked("page_hudie_setting_time");
			showSeletTimePicker(FlyDatePicker.TYPE_END);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the result from the widgets rather than from current: count, the times held by the
	 * picker, the trimmed name and the radius.
	 */
	@Override
	public void finish() {
		Intent data = new Intent();

		Properties p = new Properties();
		p.butterflyTotal = butterFlyNumSelector.getButterFlysNum();
		
		if(p.butterflyTotal != config.preferfls){
			TBS.Page.buttonClicked("page_hudie_setting_shuliang");
		}
		
		p.startTime = datePicker.getStartTime();
		p.endTime = datePicker.getEndTime();
		p.butterflyName = editFlyName.getText().toString().trim();
		p.radius = regionSelector.getCurrentRegion();
		// A radius at config.maxRegion means no limit; any other radius is logged and marked
		// bounded.
		if (p.radius == config.maxRegion) {
			p.boundlessness = true;
		} else {
			TBS.Page.buttonClicked("page_hudie_setting_range");
			p.boundlessness = false;
		}

		data.putExtra(KEY_PROP, p);
		setResult(RESULT_PROPERTIES, data);
		// setResult runs before super.finish so the data reaches the caller.
		super.finish();
	}

	private void showMask() {
		mask.setVisibility(View.VISIBLE);
	}

	private void hideMask() {
		mask.setVisibility(View.INVISIBLE);
	}

	/**
	 * Works out where the picker opens. For the start, it opens on the stored start's day offset
	 * from today and its time; for the end, offSetToday is the start's offset from today and
	 * currnetDay the end's offset from the start, or from today when no start is stored. With only
	 * a start stored, the end picker opens at the start's time. Hour and minute stay -1 when
	 * nothing is stored; totalDay is config.vaildDay.
	 */
	void showSeletTimePicker(int type) {
		String reminder = "今天";
		showMask();
		int currnetDay = 0;
		int currentHour = -1, currentMin = -1;
		int totalDay = config.vaildDay;
		int offSetToday = 0;
		if (type == FlyDatePicker.TYPE_START) {
			if (current != null && current.startTime != null) {
				Date startDate = Utils.parseTime(current.startTime);
				Calendar ca0 = Calendar.getInstance(Locale.CHINESE);
				Date currDate = ca0.getTime();
				currentHour = startDate.getHours();
				currentMin = startDate.getMinutes();
				int btwn = betweenDay(startDate, currDate);
				KakaLog.logDebug("1btwn:" + btwn);
				currnetDay = btwn;

			}

		} else {
			reminder = "开始时间";
			if (current != null) {
				if (current.endTime != null) {
					
					Calendar ca0 = Calendar.getInstance(Locale.CHINESE);
					Date t = ca0.getTime();
					Date end = Utils.parseTime(current.endTime);
					currentHour = end.getHours();
					currentMin = end.getMinutes();
					if(current.startTime != null){
						Date startDate = Utils.parseTime(current.startTime);
						int btwn = betweenDay(startDate,t);
						offSetToday = btwn;
						btwn = betweenDay(end, startDate);
						currnetDay = btwn;
					}else{
						int btwn = betweenDay(end,t);
						currnetDay = btwn;
					}
				}else if(current.startTime != null){
					Date startDate = Utils.parseTime(current.startTime);
					Calendar ca0 = Calendar.getInstance(Locale.CHINESE);
					Date t = ca0.getTime();
					currentHour = startDate.getHours();
					currentMin = startDate.getMinutes();
					int btwn = betweenDay(startDate,t);
					offSetToday = btwn;
				}
			}

		}
		datePicker.show(offSetToday,currnetDay, currentHour, currentMin, totalDay,
				reminder, type);
	}
	/**
	 * Day difference from Utils.betweenDays, clamped so a negative result becomes 0; e.g. -3
	 * yields 0, 4 yields 4.
	 */
	public int betweenDay(Date d0,Date d1){
		int b = Utils.betweenDays(d0, d1);
		if(b<0){
			b = 0;
		}
		return b;
	}

	/**
	 * Hides the mask together with the picker so neither stays up alone.
	 */
	void hideSelectTimePicker() {
		hideMask();
		datePicker.dismiss();
	}

	@Override
	public void onSelect(String time, int selectType) {
		// start time should less than end time
		if (current == null) {
			current = new Properties();
		}
		// The new start is stored before adjustEndTime runs so the end is measured against it.
		if (selectType == FlyDatePicker.TYPE_START) {
			updateStartTime(time);
			// current is created above when no properties were passed in.
			current.startTime = datePicker.getStartTime();
			adjustEndTime();

			KakaLog.logDebug("currentStartTime:" + current.startTime);
		} else if (selectType == FlyDatePicker.TYPE_END) {
			updateEndTime(time);
			current.endTime = datePicker.getEndTime();
			KakaLog.logDebug("currentEndTime:" + current.endTime);
		}

	}

	/**
	 * Keeps the end within 1 to 7 days after the start; otherwise it is reset to start + 7 days.
	 * add on DAY_OF_YEAR advances the year when needed, e.g. Dec 28 + 7 becomes
	 * Jan 4 of the next year.
	 */
	private void adjustEndTime() {
		// Nothing to adjust until an end is set; with no start stored, now is used as the start.
		if (current.endTime != null) {
			Date endTime = Utils.parseTime(current.endTime);
			SimpleDateFormat formatServer = new SimpleDateFormat(
					this.getString(R.string.fly_nav_setproterties_t_format_server));
			Calendar ca = Calendar.getInstance(Locale.CHINESE);
			Date startTime;
			if (current.startTime == null) {
				startTime = ca.getTime();
			}else{
				startTime = Utils.parseTime(current.startTime);
			}
			ca.setTime(startTime);
			int b = betweenDay(endTime, startTime);
			if (b > 7 || b <= 0) {
				ca.add(Calendar.DAY_OF_YEAR, 7);
				// The new end goes to current, the picker and the label together so all three
				// agree.
				current.endTime = formatServer.format(ca.getTime());
				datePicker.setEndTime(current.endTime);
				updateEndTime(Utils.convertServerToClientDate(current.endTime,
						this));
			}

		}
	}

	/**
	 * The time is inserted into the resource format string, so the label text comes from that
	 * pattern.
	 */
	public void updateStartTime(String start) {
		startTime.setText(String.format(
				getString(R.string.fly_nav_setproterties_t_start), start));
	}

	public void updateEndTime(String end) {
		endTime.setText(String.format(
				getString(R.string.fly_nav_setproterties_t_end), end));
	}

	/**
	 * Back first closes an open picker; a second back finishes and returns the result.
	 */
	@Override
	public void onBackPressed() {
		if (datePicker.isShow()) {
			hideSelectTimePicker();
		} else {
			finish();
		}
	}
}
