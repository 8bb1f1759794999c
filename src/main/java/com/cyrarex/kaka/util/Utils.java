package com.cyrarex.kaka.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.taobao.util.NetWork;
import android.taobao.util.PhoneInfo;
import android.taobao.util.StringHelper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.taobao.tao.imagepool.ImagePool;
import com.ut.share.SharePlatform;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's shared helpers. Those without a Context argument use the application's.
 */
public class Utils {

	/** Folder of the share page's voice recordings. */
	public static final String ShareAudioRoot = Constants.APP_ROOT_DIR_PATH + File.separator + "audio";

	/** Preferences of the first-use and traffic prompt flags. */
	private static final String PREFS = "kaka_settings";
	private static final String KEY_FIRST_USE = "first_use";
	private static final String KEY_SHOW_TRAFFIC = "show_traffic";
	/** The used-ticker count sits beside UsedTickerTaskThread's last_use_date. */
	private static final String PREFS_USE_TIME = "use_time";
	private static final String KEY_USED_TICKER = "used_ticker";

	/** Joins the title, description and link of a share text; no regex character, for split. */
	private static final String SPLIT = "@_@";
	private static final int ICON_THUMB_SIZE = 80;
	/**
	 * Width of the jigsaw content in pixels. The canvas adds a 10 px margin on each side.
	 */
	private static final int JIGSAW_WIDTH = 440;
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	/**
	 * Shows a short toast; from any thread (posted to the main thread when needed).
	 */
	public static void makeToast(final String text) {
		final Context context = KakaApplication.getContext();
		// A Toast needs a Looper thread. Posting to the main looper lets worker threads call this.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void makeToast(int resId) {
		makeToast(KakaApplication.getContext().getString(resId));
	}

	public static boolean checkNet() {
		return NetWork.isNetworkAvailable(KakaApplication.getContext());
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The manifest's versionName, or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static String getAppVersionName(Context context) {
		return getVersionName(context);
	}

	/**
	 * The manifest's versionCode, or 0 when it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static SharedPreferences prefs(String name) {
		return KakaApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * True until saveFirstUse has been called.
	 */
	public static boolean isFirstUse() {
		// The default of true covers a fresh install, where the key is still absent.
		return prefs(PREFS).getBoolean(KEY_FIRST_USE, true);
	}

	public static void saveFirstUse() {
		// commit writes synchronously, so the next read already sees false.
		prefs(PREFS).edit().putBoolean(KEY_FIRST_USE, false).commit();
	}

	/**
	 * Whether the traffic prompt shows at start; true until the user asks otherwise.
	 */
	public static boolean needShowTraffic() {
		return prefs(PREFS).getBoolean(KEY_SHOW_TRAFFIC, true);
	}

	public static void saveNeedShowTraffic(boolean show) {
		prefs(PREFS).edit().putBoolean(KEY_SHOW_TRAFFIC, show).commit();
	}

	/**
	 * The number of successful start reports.
	 */
	public static int UsedTicker() {
		return prefs(PREFS_USE_TIME).getInt(KEY_USED_TICKER, 0);
	}

	public static void setUsedTicker() {
		// Starts from 0 when the key is absent, so the first call stores 1.
		prefs(PREFS_USE_TIME).edit().putInt(KEY_USED_TICKER, UsedTicker() + 1).commit();
	}

	/**
	 * Asks the home screen to add a shortcut that starts the app's launcher activity.
	 */
	public static void createShortCut(Activity activity, int iconResId, int nameResId) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(nameResId));
		// Launchers that honour this extra do not add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (launch == null) {
			// Fallback when the package has no launcher activity: the calling activity itself.
			launch = new Intent(activity, activity.getClass());
		}
		// The action and category make the shortcut start the app as the launcher icon does.
		launch.setAction(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, iconResId));
		activity.sendBroadcast(shortcut);
	}

	/**
	 * Removes an image that the image pool loaded under this cache policy, from memory and from its
	 * file cache.
	 */
	public static void delImg(String url, int cachePolicy) {
		ImagePool.instance().deleteImage(url, cachePolicy);
	}

	/**
	 * The age of a history row: under a minute "刚刚", then whole minutes "N分钟前", hours "N小时前",
	 * days "N天前". A time ahead of the clock counts as now.
	 */
	public static String history_SinceNow(long time) {
		// A future time gives a negative diff, which is below MINUTE. Example: 90 minutes gives
		// 1小时前, and 26 hours gives 1天前.
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		}
		long minutes = diff / MINUTE;
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes < 24 * 60) {
			return (minutes / 60) + "小时前";
		}
		return (diff / DAY) + "天前";
	}

	/**
	 * Digits only, at least one.
	 */
	public static boolean isNumeric(String str) {
		// matches needs the whole string to match. "" and "12a" give false, and only ASCII digits
		// count.
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * An http or https link, case aside.
	 */
	public static boolean isHttpUrl(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Whether the link's host is the domain or one of its sub-domains (a link without a scheme is
	 * read as http).
	 */
	public static boolean isValidUrl(String url, String domain) {
		if (url == null || domain == null) {
			return false;
		}
		String link = url.trim();
		if (!link.contains("://")) {
			link = "http://" + link;
		}
		String host = Uri.parse(link).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		domain = domain.toLowerCase(Locale.US);
		// The dot keeps "xdomain" from matching "domain", while "a.domain" matches.
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * The file path of an image picked from the gallery: a file Uri's path, or the media store's
	 * data column of a content Uri; null when there is none.
	 */
	public static String getImagePathFromActivityResultIntent(Activity activity, Intent data) {
		if (data == null || data.getData() == null) {
			return null;
		}
		Uri uri = data.getData();
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the column is absent. The catch below turns
				// that into null.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			KakaLog.logError("no path for " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				// Runs on every path, including the return inside the try.
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The device and app versions appended to a feedback text.
	 */
	public static String getFeedBackSuffixStr(Context context) {
		return "(" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
				+ "; " + getVersionName(context) + ")";
	}

	/**
	 * The share panel's platforms that the app gives no account for: the messenger (no app id is
	 * set for it).
	 */
	public static Set<SharePlatform> getUTShareDisabledPlatforms() {
		return EnumSet.of(SharePlatform.Wangxin);
	}

	public static String getSplit() {
		return SPLIT;
	}

	/**
	 * The app icon as a small thumbnail, a new bitmap the caller may recycle.
	 */
	public static Bitmap getIconThumb() {
		Bitmap icon = BitmapFactory.decodeResource(KakaApplication.getContext().getResources(),
				R.drawable.ic_launcher);
		if (icon == null) {
			return null;
		}
		// createScaledBitmap may return the source itself when no scaling is needed. Recycling it
		// then would hand back a recycled thumb.
		Bitmap thumb = Bitmap.createScaledBitmap(icon, ICON_THUMB_SIZE, ICON_THUMB_SIZE, true);
		if (thumb != icon) {
			icon.recycle();
		}
		return thumb;
	}

	public static String signgbk(String in) {
		return StringHelper.signgbk(in);
	}

	/**
	 * The device id sent with photo uploads: the signgbk digest of the Wi-Fi MAC address.
	 */
	public static String getMacMd5() {
		return StringHelper.signgbk(PhoneInfo.getLocalMacAddress(KakaApplication.getContext()));
	}

	/**
	 * A server time text (fly_nav_setproterties_t_format_server) as a Date; null when it does not
	 * match.
	 */
	public static Date parseTime(String time) {
		return parse(time, KakaApplication.getContext());
	}

	private static Date parse(String time, Context context) {
		if (time == null) {
			return null;
		}
		try {
			// A new SimpleDateFormat on each call, since instances are not thread-safe. The
			// default locale and time zone apply. Text after a matching prefix is ignored; only a
			// mismatch from the start gives null.
			return new SimpleDateFormat(context.getString(R.string.fly_nav_setproterties_t_format_server))
					.parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A server time text in the client's display form (fly_nav_setproterties_t_format_client); the
	 * text itself when it does not parse.
	 */
	public static String convertServerToClientDate(String time, Context context) {
		Date date = parse(time, context);
		if (date == null) {
			return time;
		}
		return new SimpleDateFormat(context.getString(R.string.fly_nav_setproterties_t_format_client))
				.format(date);
	}

	/**
	 * A radius in metres as kilometres with at most one decimal ("1500" gives "1.5", "2000" gives
	 * "2"); the text itself when it is no number.
	 */
	public static String converRadiis(String meters) {
		try {
			// Locale.US symbols keep the decimal point a dot on any device locale. A null text
			// throws NullPointerException, which is not caught here.
			return new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US))
					.format(Integer.parseInt(meters.trim()) / 1000.0);
		} catch (NumberFormatException e) {
			return meters;
		}
	}

	/**
	 * Calendar days from d1 to d0: positive when d0 is on a later day, whatever the hours.
	 */
	public static int betweenDays(Date d0, Date d1) {
		// Rounding absorbs a 23- or 25-hour day at a daylight-saving change: 23/24 = 0.96 rounds
		// to 1.
		return (int) Math.round((startOfDay(d0) - startOfDay(d1)) / (double) DAY);
	}

	private static long startOfDay(Date date) {
		// Uses the default time zone, so day boundaries are local midnight.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static boolean isExistsSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the bitmap in the media folder (KakaMediaProvider's); the file's path, or null.
	 */
	public static String saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		KakaMediaProvider provider = new KakaMediaProvider(KakaApplication.getContext());
		return provider.storeBitmap(bitmap, format, provider.mReposRoot, quality);
	}

	/**
	 * A round copy of the bitmap's centre square, transparent outside the circle, no border.
	 */
	public static Bitmap getRoundNoEadgeImage(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The circle is drawn first as the mask. SRC_IN then keeps the bitmap only inside it, so
		// the two draws cannot swap.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Negative offsets centre the crop. A 200x100 bitmap gives size 100 and is drawn at x -50.
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * The user's butterfly: the picture, scaled to cover the template, kept only where the
	 * template (a PNG) is opaque. Saved as PNG; the file's path, or null.
	 */
	public static String productDiyFly(Bitmap template, Bitmap origin) {
		int w = template.getWidth();
		int h = template.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// max makes the picture cover the whole template and crops the overflow. A 100x50 picture
		// on a 200x200 template scales by 4 to 400x200 and shifts -100 in x.
		float scale = Math.max((float) w / origin.getWidth(), (float) h / origin.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - origin.getWidth() * scale) / 2f, (h - origin.getHeight() * scale) / 2f);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(origin, matrix, paint);
		// DST_IN keeps the drawn picture only where the template has alpha. It must come after the
		// picture is drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(template, 0, 0, paint);
		String path = saveBitmapToFile(output, Bitmap.CompressFormat.PNG, 100);
		// The file is written by then, so the bitmap can go.
		output.recycle();
		return path;
	}

	/**
	 * The picture shared for flown butterflies: both images one under the other at a fixed width,
	 * then the title (when given) and the description, on white. Saved as JPEG; the file's path,
	 * or null when an image cannot be read or stored.
	 */
	public static String createFlyJigsaw(Context context, String flyPath, String picPath, String desc,
			String title) {
		Bitmap[] images = new Bitmap[] { scaledToWidth(flyPath), scaledToWidth(picPath) };
		if (images[0] == null || images[1] == null) {
			return null;
		}
		String text = TextUtils.isEmpty(title) ? desc : title + "\n" + desc;
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		// The text size is in pixels, scaled by density: 44 px at density 2.
		textPaint.setTextSize(22 * context.getResources().getDisplayMetrics().density);
		// A null desc with no title becomes empty text. The layout width equals the image width.
		StaticLayout layout = new StaticLayout(text == null ? "" : text, textPaint, JIGSAW_WIDTH,
				Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		// Four 10 px gaps plus one at the bottom. Images of 300 and 200 px with 100 px of text
		// give 10+300+10+200+10+100+10 = 630, on a 460x630 canvas.
		int height = 10 + images[0].getHeight() + 10 + images[1].getHeight() + 10 + layout.getHeight() + 10;
		Bitmap output = Bitmap.createBitmap(JIGSAW_WIDTH + 20, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		int top = 10;
		for (Bitmap image : images) {
			canvas.drawBitmap(image, 10, top, paint);
			top += image.getHeight() + 10;
			// Each image is recycled once drawn and cannot be used afterwards.
			image.recycle();
		}
		// StaticLayout draws at the canvas origin, so the canvas is moved below the last image.
		canvas.translate(10, top);
		layout.draw(canvas);
		String path = saveBitmapToFile(output, Bitmap.CompressFormat.JPEG, KakaMediaProvider.IMG_DEFAULT_JPEG_QUALITY);
		output.recycle();
		return path;
	}

	private static Bitmap scaledToWidth(String path) {
		Bitmap bitmap = KakaMediaProvider.getChapedBitmap(path, Bitmap.CompressFormat.JPEG, JIGSAW_WIDTH,
				JIGSAW_WIDTH * 2, true, 100);
		if (bitmap == null) {
			return null;
		}
		// Multiplying before dividing keeps precision: 1000x750 gives 440*750/1000 = 330. The
		// minimum of 1 avoids a zero height, which createScaledBitmap rejects.
		int height = Math.max(1, bitmap.getHeight() * JIGSAW_WIDTH / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, JIGSAW_WIDTH, height, true);
		// As in getIconThumb, the source may be returned unchanged and must then stay alive.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
