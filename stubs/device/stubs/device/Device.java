// Stand-in for the phone: runs the app in Robolectric and plays a user's script, one step a line (the README's device command).
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.server.StandInServer;

/**
 * Plays the script that -Ddevice.script names. One step a line; blank lines and lines starting
 * with # are skipped; TEXT may be "quoted" to hold spaces.
 * <pre>
 *   data FILE             the stand-in server's data file (read before the app starts)
 *   install PACKAGE       another app is on the phone (e.g. com.tencent.mm)
 *   location LAT LNG      the phone's position, from gps and network
 *   time HH:MM            the phone's clock shows that time of day (today)
 *   start                 the launcher starts the app
 *   wait [SECONDS]        runs the app until it is quiet (at most 20 s), or for SECONDS
 *   tap ID | tap "TEXT"   taps the shown view with that R.id name (the app's, else android's) or text
 *                         (else the notification with that title or text, else the link with that text
 *                         on a shown web page)
 *   type ID TEXT          types TEXT (the rest of the line) into the text field ID
 *   enter ID              presses the keyboard's action key (search, go, done...) in the text field ID
 *   row ID N              clicks row N (from 0) of the list ID
 *   hold ID N             long-presses row N of the list ID (its context menu)
 *   frame IMAGE           the camera sees IMAGE (as the screen would show it); the next preview frame shows it
 *   pick IMAGE            answers the open camera, gallery or crop request with IMAGE
 *   back                  presses the back key
 *   print                 prints the top screen: activity, dialogs and popups, their texts and ids, new toasts,
 *                         the shown notifications
 *   screenshot FILE.png   saves the top screen as a PNG
 *   js BRIDGE.METHOD ARG  the shown page's script calls the app's JavaScript bridge (as its button does)
 * </pre>
 * The phone's part: the activity stack (launch modes, results, back, finish), started services,
 * the alarms that come due, the notification shade, surfaces of shown SurfaceViews, camera frames
 * and pictures, location fixes, the platform's TabHost, the pages that WebViews load (fetched over
 * HTTP(S), their links followed by text). Not named like a test, so the test suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, DeviceWebView.class,
		ShadowGLRenderingEngine.class, ShadowGLSurfaceView.class, PlatformTabHost.class, PlatformTabHost.Spec.class})
public class Device {

	private static final long TICK_MS = 50;
	private static final int QUIET_TICKS = 10;
	private static final double WAIT_S = 20;

	private static List<String> script;
	private static StandInServer server;

	/** A step that cannot be done. */
	private static final class Step extends RuntimeException {
		Step(String message) {
			super(message);
		}
	}

	/** One screen of the back stack: an app activity, or another app's (ctl null). */
	private static final class Screen {
		final Intent intent;
		final int requestCode;
		final Screen caller;
		ActivityController<? extends Activity> ctl;
		boolean started;
		boolean resumed;
		final List<Object[]> results = new ArrayList<Object[]>();

		Screen(Intent intent, int requestCode, Screen caller, ActivityController<? extends Activity> ctl) {
			this.intent = intent;
			this.requestCode = requestCode;
			this.caller = caller;
			this.ctl = ctl;
		}

		Activity activity() {
			return ctl == null ? null : ctl.get();
		}
	}

	private Application app;
	private final List<Screen> stack = new ArrayList<Screen>();
	private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	private final Set<SurfaceView> surfaces = new HashSet<SurfaceView>();
	private int startId;
	private int toastsSeen;
	private boolean framePending;
	private double[] fix;
	private int fixListeners;

	@BeforeClass
	public static void readScript() throws Exception {
		String file = System.getProperty("device.script");
		if (file == null) {
			throw new Step("name the script: -Ddevice.script=FILE");
		}
		script = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		for (String line : script) {
			String[] w = words(line);
			if (w.length == 2 && w[0].equals("data")) {
				server = StandInServer.start(w[1]);
				break;
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void play() throws Exception {
		// Frames come only as time passes (ticks): an animation that repeats for ever (the game's) would keep
		// the looper from ever being idle.
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
		SupportFragments.install(app);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// the phone's storage card is in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the back camera has a flash (the capture tab's torch)
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// the phone's storage has room (2 GB free)
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		org.robolectric.Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		int n = 0;
		for (String line : script) {
			n++;
			String[] w = words(line);
			if (w.length == 0) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				step(w, line.trim());
				settle();
			} catch (Step | NumberFormatException e) {
				throw new AssertionError(file() + ":" + n + ": " + e.getMessage());
			} catch (RuntimeException e) {
				throw new AssertionError(file() + ":" + n + ": the app stopped", e);
			}
		}
	}

	private static String file() {
		return System.getProperty("device.script");
	}

	private void step(String[] w, String line) throws Exception {
		switch (w[0]) {
			case "data":
				break;
			case "install": {
				PackageInfo info = new PackageInfo();
				info.packageName = arg(w, 1);
				info.applicationInfo = new ApplicationInfo();
				info.applicationInfo.packageName = info.packageName;
				shadowOf(app.getPackageManager()).installPackage(info);
				break;
			}
			case "location":
				fix = new double[] {Double.parseDouble(arg(w, 1)), Double.parseDouble(arg(w, 2))};
				sendFix();
				break;
			case "time": {
				// Robolectric's clock, which the app's android.* code and its alarms read (the rest reads the machine's)
				long at = LocalDate.now().atTime(LocalTime.parse(arg(w, 1))).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
				if (!SystemClock.setCurrentTimeMillis(at)) {
					throw new Step("the phone's clock does not go back");
				}
				app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
				break;
			}
			case "start": {
				Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
				if (intent == null) {
					throw new Step("the manifest names no launcher activity");
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launch(intent, -1, null);
				break;
			}
			case "wait":
				if (w.length > 1) {
					run(Double.parseDouble(w[1]), false);
				} else if (!run(WAIT_S, true)) {
					System.out.println("(still busy after " + (int) WAIT_S + " s)");
				}
				break;
			case "tap":
				tap(arg(w, 1), line.substring(3).trim().startsWith("\""));
				break;
			case "type": {
				View v = view(arg(w, 1));
				if (!(v instanceof EditText)) {
					throw new Step(w[1] + " is no text field");
				}
				v.requestFocus();
				arg(w, 2);
				((EditText) v).setText(String.join(" ", Arrays.asList(w).subList(2, w.length)));
				((EditText) v).setSelection(((EditText) v).length());
				break;
			}
			case "enter": {
				View v = view(arg(w, 1));
				if (!(v instanceof TextView)) {
					throw new Step(w[1] + " is no text field");
				}
				// the keyboard's action key (search, go, done...) as the field's imeOptions name it
				((TextView) v).onEditorAction(((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION);
				break;
			}
			case "row": {
				View v = view(arg(w, 1));
				if (!(v instanceof AdapterView)) {
					throw new Step(w[1] + " is no list");
				}
				row((AdapterView<?>) v, Integer.parseInt(arg(w, 2)));
				break;
			}
			case "hold": {
				View v = view(arg(w, 1));
				int position = Integer.parseInt(arg(w, 2));
				if (!(v instanceof AbsListView) || position < 0 || position >= ((AbsListView) v).getCount()) {
					throw new Step(w[1] + " has no row " + position);
				}
				AbsListView list = (AbsListView) v;
				list.setSelection(position);
				shadowOf(Looper.getMainLooper()).idle();
				// a long press on the row: its context menu
				list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
				break;
			}
			case "frame": {
				BufferedImage image = ImageIO.read(new File(arg(w, 1)));
				if (image == null) {
					throw new Step("no image: " + w[1]);
				}
				DeviceCamera.scene = new BufferedImage(image.getWidth(), image.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				DeviceCamera.scene.createGraphics().drawImage(image, 0, 0, null);
				framePending = true;
				break;
			}
			case "pick":
				pick(new File(arg(w, 1)));
				break;
			case "back":
				back();
				break;
			case "print":
				print();
				break;
			case "screenshot":
				screenshot(new File(arg(w, 1)));
				break;
			case "rotate": {
				Screen s = top();
				ActivityInfo info = resolve(front().getIntent());
				if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
						&& (info.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) {
					Bundle state = new Bundle();
					Class<? extends Activity> type = s.activity().getClass();
					pause(s);
					s.ctl.saveInstanceState(state).stop().destroy();
					s.ctl = Robolectric.buildActivity(type, s.intent);
					s.ctl.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible()
							.topActivityResumed(true);
					// the first frame attaches the window, which the focus goes to
					shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
					s.ctl.windowFocusChanged(true);
					s.resumed = true;
				}
				break;
			}
			case "js":
				js(arg(w, 1), Arrays.copyOfRange(w, 2, w.length));
				break;
			default:
				throw new Step("unknown step: " + w[0]);
		}
	}

	// ---- script words ----

	private static String[] words(String line) {
		line = line.trim();
		List<String> out = new ArrayList<String>();
		if (line.isEmpty() || line.startsWith("#")) {
			return new String[0];
		}
		int i = 0;
		while (i < line.length()) {
			if (Character.isWhitespace(line.charAt(i))) {
				i++;
			} else if (line.charAt(i) == '"') {
				int end = line.indexOf('"', i + 1);
				end = end < 0 ? line.length() : end;
				out.add(line.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = i;
				while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
					end++;
				}
				out.add(line.substring(i, end));
				i = end;
			}
		}
		return out.toArray(new String[0]);
	}

	private static String arg(String[] w, int i) {
		if (w.length <= i) {
			throw new Step(w[0] + " needs " + i + " argument" + (i > 1 ? "s" : ""));
		}
		return w[i];
	}

	// ---- running the phone ----

	/** Runs the main looper's due work and the phone's part until nothing more happens; true when something did. */
	private boolean settle() throws Exception {
		boolean any = false;
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!phone()) {
				return any;
			}
			any = true;
		}
		return any;
	}

	/**
	 * Lets time pass, in ticks of real and looper time together. untilQuiet: stops once nothing has
	 * happened for a while (no screen change, other threads idle); false when that never came.
	 */
	private boolean run(double seconds, boolean untilQuiet) throws Exception {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long end = System.nanoTime() + (long) (seconds * 1e9);
		long cpu = otherThreadsCpu(threads);
		int quiet = 0;
		while (System.nanoTime() < end) {
			Thread.sleep(TICK_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
			boolean changed = settle();
			animate();
			long now = otherThreadsCpu(threads);
			quiet = changed || now - cpu > 2000000L ? 0 : quiet + 1;
			cpu = now;
			if (untilQuiet && quiet >= QUIET_TICKS) {
				return true;
			}
		}
		return !untilQuiet;
	}

	private static long otherThreadsCpu(ThreadMXBean threads) {
		long sum = 0;
		long self = Thread.currentThread().getId();
		for (long id : threads.getAllThreadIds()) {
			long t = id == self ? -1 : threads.getThreadCpuTime(id);
			sum += Math.max(t, 0);
		}
		return sum;
	}

	/** One pass of the phone's part; true when anything changed. */
	private boolean phone() throws Exception {
		boolean changed = false;
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			launch(started.intent, started.requestCode, top());
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = i < stack.size() ? stack.get(i) : null;
			if (s != null && s.ctl != null && s.activity().isFinishing()) {
				boolean wasTop = s == top();
				detach(s);
				if (wasTop) {
					resume(top());
				}
				end(s);
				changed = true;
			}
		}
		changed |= alarms();
		changed |= services();
		changed |= surfaces();
		changed |= webPages();
		if (framePending && DeviceCamera.frame()) {
			System.out.println("(the camera hands the app a frame)");
			framePending = false;
			changed = true;
		}
		if (fix != null) {
			LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
			if (shadowOf(lm).getLocationUpdateListeners().size() != fixListeners) {
				sendFix();
			}
		}
		return changed;
	}

	private Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	// ---- activities ----

	/** Starts the activity that the intent names (or another app's screen), as the phone's task would. */
	private void launch(Intent intent, int requestCode, Screen caller) throws Exception {
		ActivityInfo info = resolve(intent);
		Screen prev = top();
		if (info == null) {
			System.out.println("(another app opens: " + describe(intent) + ")");
			stack.add(new Screen(intent, requestCode, caller, null));
			stop(prev);
			return;
		}
		int flags = intent.getFlags();
		boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				|| (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		Screen old = null;
		for (Screen s : stack) {
			if (s.ctl != null && s.activity().getClass().getName().equals(info.name)) {
				old = s;
			}
		}
		if (old != null && (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
			List<Screen> cleared = new ArrayList<Screen>();
			while (top() != old) {
				cleared.add(detach(top()));
			}
			if (singleTop || singleTask) {
				newIntent(old, intent);
			} else {
				cleared.add(detach(old));
				start(info, intent, requestCode, caller, top());
			}
			for (Screen s : cleared) {
				end(s);
			}
			return;
		} else if (old != null && old == prev && singleTop) {
			newIntent(old, intent);
			return;
		}
		start(info, intent, requestCode, caller, prev);
	}

	/** Creates and resumes a new instance above prev, which then stops. */
	private void start(ActivityInfo info, Intent intent, int requestCode, Screen caller, Screen prev) {
		Class<? extends Activity> type;
		try {
			type = Class.forName(info.name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("(" + info.name + " is not in the build: not started)");
			resume(prev);
			return;
		}
		pause(prev);
		Intent copy = new Intent(intent);
		copy.setComponent(new ComponentName(info.packageName, info.name));
		Screen s = new Screen(copy, requestCode, caller, Robolectric.buildActivity(type, copy));
		stack.add(s);
		s.ctl.create();
		if (!s.activity().isFinishing()) {
			s.ctl.start().postCreate(null).resume().visible().topActivityResumed(true);
			// the first frame attaches the window, which the focus goes to
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			s.ctl.windowFocusChanged(true);
			s.started = true;
			s.resumed = true;
			stop(prev);
		}
	}

	/** The app's activity the intent names, or null for another app's. */
	private ActivityInfo resolve(Intent intent) {
		PackageManager pm = app.getPackageManager();
		ComponentName c = intent.getComponent();
		if (c == null) {
			ResolveInfo r = pm.resolveActivity(intent, 0);
			if (r == null || r.activityInfo == null || !r.activityInfo.packageName.equals(app.getPackageName())) {
				return null;
			}
			return r.activityInfo;
		}
		if (!c.getPackageName().equals(app.getPackageName())) {
			return null;
		}
		try {
			return pm.getActivityInfo(c, 0);
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("(" + c.getClassName() + " is not in the manifest)");
			ActivityInfo info = new ActivityInfo();
			info.packageName = c.getPackageName();
			info.name = c.getClassName();
			return info;
		}
	}

	private void newIntent(Screen s, Intent intent) {
		pause(s);
		s.ctl.newIntent(intent);
		resume(s);
	}

	private void pause(Screen s) {
		if (s != null && s.resumed) {
			s.ctl.windowFocusChanged(false).topActivityResumed(false).pause();
			s.resumed = false;
		}
	}

	private void stop(Screen s) {
		pause(s);
		if (s != null && s.started) {
			surfaces();
			s.ctl.saveInstanceState(new Bundle()).stop();
			s.started = false;
		}
	}

	/** Brings s to the front: restarted when stopped, its results delivered, resumed. */
	private void resume(Screen s) {
		if (s == null || s.ctl == null || s.resumed) {
			return;
		}
		if (!s.started) {
			s.ctl.restart();
			s.started = true;
		}
		for (Object[] r : s.results) {
			shadowOf(s.activity()).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
		}
		s.results.clear();
		s.ctl.resume().topActivityResumed(true).windowFocusChanged(true);
		s.resumed = true;
	}

	/** Takes s off the stack, its activity's result (or a cancel) to its caller; s pauses. */
	private Screen detach(Screen s) {
		if (s.ctl == null) {
			return detach(s, Activity.RESULT_CANCELED, null);
		}
		ShadowActivity shadow = shadowOf(s.activity());
		return detach(s, shadow.getResultCode(), shadow.getResultIntent());
	}

	private Screen detach(Screen s, int resultCode, Intent data) {
		stack.remove(s);
		if (s.requestCode >= 0 && stack.contains(s.caller)) {
			s.caller.results.add(new Object[] {s.requestCode, resultCode, data});
		}
		pause(s);
		return s;
	}

	/** Ends a detached screen's activity. */
	private void end(Screen s) {
		surfaces();
		if (s.ctl != null) {
			if (s.started) {
				s.ctl.stop();
			}
			s.ctl.destroy();
		}
		if (stack.isEmpty()) {
			System.out.println("(the app has closed)");
		}
	}

	/** Closes the top screen with that result: the one below resumes, then the top ends. */
	private void closeTop(int resultCode, Intent data) {
		Screen s = detach(top(), resultCode, data);
		resume(top());
		end(s);
	}

	// ---- services, surfaces, location ----

	/** Fires the alarms that the app set whose time has come (wall clock or time since boot, as each is set). */
	private boolean alarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
		boolean changed = false;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			boolean wall = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
			long now = wall ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
			// one fired may have cancelled or set another
			if (a.getTriggerAtMs() <= now && alarms.getScheduledAlarms().contains(a)) {
				alarms.fireAlarm(a);
				changed = true;
			}
		}
		return changed;
	}

	/** Runs the services the app starts, and ends those stopped. */
	private boolean services() throws Exception {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			changed = true;
			ComponentName c = intent.getComponent();
			if (c == null) {
				ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
				c = r == null ? null : new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
			}
			if (c == null) {
				System.out.println("(no service for " + describe(intent) + ")");
				continue;
			}
			ServiceController<?> ctl = services.get(c.getClassName());
			if (ctl == null) {
				Class<? extends android.app.Service> type;
				try {
					type = Class.forName(c.getClassName()).asSubclass(android.app.Service.class);
				} catch (ClassNotFoundException e) {
					System.out.println("(" + c.getClassName() + " is not in the build: not started)");
					continue;
				}
				ctl = Robolectric.buildService(type, intent).create();
				services.put(c.getClassName(), ctl);
			}
			ctl.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<?> ctl = intent.getComponent() == null ? null
					: services.remove(intent.getComponent().getClassName());
			if (ctl != null) {
				ctl.destroy();
				changed = true;
			}
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
				changed = true;
			}
		}
		return changed;
	}

	/** A shown SurfaceView of the front activity has a surface, given once it is laid out; others lose theirs. */
	private boolean surfaces() {
		Set<SurfaceView> shown = new HashSet<SurfaceView>();
		Screen s = top();
		if (s != null && s.resumed) {
			for (View v : all(s.activity().getWindow().getDecorView())) {
				if (v instanceof SurfaceView && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) {
					shown.add((SurfaceView) v);
				}
			}
		}
		boolean changed = false;
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces)) {
			if (!shown.contains(v)) {
				surfaces.remove(v);
				SurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
					cb.surfaceDestroyed(holder);
				}
				changed = true;
			}
		}
		for (SurfaceView v : shown) {
			// laid out first: a view just shown gets its surface in its window's next traversal, after the
			// messages already posted (a layout request holds them back until that frame)
			if (!v.getRootView().isLayoutRequested() && surfaces.add(v)) {
				SurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
					cb.surfaceCreated(holder);
					cb.surfaceChanged(holder, android.graphics.PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
				}
				changed = true;
			}
		}
		return changed;
	}

	private void sendFix() {
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			shadow.setProviderEnabled(provider, true);
			Location l = new Location(provider);
			l.setLatitude(fix[0]);
			l.setLongitude(fix[1]);
			l.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 10 : 50);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadow.simulateLocation(l);
		}
		fixListeners = shadow.getLocationUpdateListeners().size();
	}

	// ---- the screen ----

	private Activity front() {
		Screen s = top();
		if (s == null) {
			throw new Step("the app is closed");
		}
		if (s.ctl == null) {
			throw new Step("another app is open: " + describe(s.intent) + " (pick or back)");
		}
		return s.activity();
	}

	/** The front activity's windows, bottom first: its own, then its shown dialogs and popups. */
	private List<View> windows(Activity a) {
		View decor = a.getWindow().getDecorView();
		IBinder appToken = a.getActivityToken();
		IBinder windowToken = decor.getWindowToken();
		List<View> out = new ArrayList<View>();
		out.add(decor);
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			ViewGroup.LayoutParams p = v.getLayoutParams();
			if (v != decor && v.getVisibility() == View.VISIBLE && p instanceof WindowManager.LayoutParams) {
				IBinder token = ((WindowManager.LayoutParams) p).token;
				if (token != null && (token == appToken || token == windowToken)) {
					out.add(v);
				}
			}
		}
		return out;
	}

	/** The view and all below it, in layout order. */
	private static List<View> all(View root) {
		List<View> out = new ArrayList<View>();
		add(root, out);
		return out;
	}

	private static void add(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				add(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The shown view with that id name, topmost window first. */
	private View view(String idName) {
		Resources res = app.getResources();
		int id = res.getIdentifier(idName, "id", app.getPackageName());
		if (id == 0) {
			id = res.getIdentifier(idName, "id", "android");
		}
		if (id == 0) {
			throw new Step("no id " + idName);
		}
		List<View> windows = windows(front());
		Collections.reverse(windows);
		for (View w : windows) {
			for (View v : all(w)) {
				if (v.getId() == id && v.isShown()) {
					return v;
				}
			}
		}
		throw new Step("no shown view " + idName);
	}

	private void tap(String what, boolean byText) {
		if (!byText) {
			touch(view(what));
			return;
		}
		List<View> windows = top() == null ? new ArrayList<View>() : windows(front());
		Collections.reverse(windows);
		// a text that no view around it takes taps for comes last: another one may be the button (a title and its button)
		for (int pass = 0; pass < 2; pass++) {
			for (View w : windows) {
				for (View v : all(w)) {
					if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().equals(what)) {
						View target = v;
						while (!target.isClickable() && target.getParent() instanceof View) {
							ViewParent parent = target.getParent();
							if (parent instanceof AdapterView) {
								AdapterView<?> list = (AdapterView<?>) parent;
								row(list, list.getPositionForView(target));
								return;
							}
							target = (View) parent;
						}
						if (pass == 0 && !target.isClickable()) {
							continue;
						}
						touch(target.isClickable() ? target : v);
						return;
					}
				}
			}
		}
		if (!openNotification(what) && !followLink(what)) {
			throw new Step("no shown text \"" + what + "\"");
		}
	}

	/** Opens the notification with that title or text as the notification shade does: its intent is sent. */
	private boolean openNotification(String text) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : nm.getActiveNotifications()) {
			Notification n = shown.getNotification();
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
					|| text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					nm.cancel(shown.getTag(), shown.getId());
				}
				try {
					n.contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					System.out.println("(the notification's intent was cancelled: nothing opens)");
				}
				return true;
			}
		}
		return false;
	}

	/** A finger down and up at the view's centre. */
	private static void touch(View v) {
		if (v.getWidth() == 0 || v.getHeight() == 0) {
			v.performClick();
			return;
		}
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		float y = v.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	private void row(AdapterView<?> list, int position) {
		if (position < 0 || list.getAdapter() == null || position >= list.getAdapter().getCount()) {
			throw new Step("no row " + position);
		}
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		if (child == null) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			child = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
	}

	private void back() {
		Screen s = top();
		if (s == null) {
			throw new Step("the app is closed");
		}
		if (s.ctl == null) {
			closeTop(Activity.RESULT_CANCELED, null);
			return;
		}
		List<View> windows = windows(s.activity());
		View w = windows.get(windows.size() - 1);
		long t = SystemClock.uptimeMillis();
		w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		w.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
	}

	/** Answers the open camera, gallery or crop screen with the image. */
	private void pick(File image) throws Exception {
		Screen s = top();
		if (s == null || s.ctl != null || s.requestCode < 0) {
			throw new Step("no camera, gallery or crop request is open");
		}
		if (!image.isFile()) {
			throw new Step("no image: " + image);
		}
		Intent data = new Intent();
		Uri output = s.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String action = String.valueOf(s.intent.getAction());
		if (output != null) {
			File out = new File(output.getPath());
			out.getParentFile().mkdirs();
			Files.copy(image.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			data.setData(output);
		} else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.endsWith(".CROP")) {
			data.putExtra("data", BitmapFactory.decodeFile(image.getPath()));
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			File copy = new File(dir, image.getName());
			Files.copy(image.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			data.setData(Uri.fromFile(copy));
		}
		closeTop(Activity.RESULT_OK, data);
	}

	private void print() {
		Screen s = top();
		if (s == null) {
			System.out.println("== home screen (the app is closed)");
		} else if (s.ctl == null) {
			System.out.println("== another app: " + describe(s.intent) + " (pick or back)");
		} else {
			Activity a = s.activity();
			System.out.println("== " + a.getClass().getSimpleName() + " (" + a.getClass().getName() + ")");
			boolean first = true;
			for (View w : windows(a)) {
				if (!first) {
					String kind = w.getClass().getName().contains("Popup") ? "popup" : "dialog";
					System.out.println("-- " + kind);
				}
				first = false;
				for (View v : all(w)) {
					String line = describe(v);
					if (line != null && v.isShown()) {
						System.out.println("   " + line);
					}
				}
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		if (toasts.size() > toastsSeen) {
			toastsSeen = toasts.size();
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : nm.getActiveNotifications()) {
			Bundle extras = shown.getNotification().extras;
			System.out.println("-- notification: \"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
					+ extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		}
	}

	/** One line for a view worth naming: its id and text, a tappable id, or a list. */
	private String describe(View v) {
		String id = null;
		if (v.getId() != View.NO_ID) {
			try {
				id = "#" + v.getResources().getResourceEntryName(v.getId());
			} catch (Resources.NotFoundException e) {
				id = null;
			}
		}
		if (v instanceof WebView && webLinks.containsKey(v)) {
			return (id == null ? "" : id + " ") + "(web page " + webUrls.get(v) + ", links " + webLinks.get(v).keySet() + ")";
		}
		if (v instanceof AdapterView) {
			int rows = ((AdapterView<?>) v).getAdapter() == null ? 0 : ((AdapterView<?>) v).getAdapter().getCount();
			return (id == null ? "" : id + " ") + "(list, " + rows + " rows)";
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.isEmpty() && t instanceof EditText && t.getHint() != null) {
				text = "[" + t.getHint() + "]";
			}
			if (text.isEmpty() && id == null) {
				return null;
			}
			return (id == null ? "" : id + " ") + "\"" + text.replace("\n", "\\n") + "\"";
		}
		return id != null && v.isClickable() ? id + " (" + v.getClass().getSimpleName() + ")" : null;
	}

	private static String describe(Intent intent) {
		StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null) {
			b.append(' ').append(intent.getComponent().flattenToShortString());
		}
		if (intent.getData() != null) {
			b.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			b.append(' ').append(intent.getType());
		}
		return b.toString();
	}

	/**
	 * Draws the front activity's window, then its dialogs and popups where they sit, into a PNG. A
	 * surface showing the camera preview shows the scene through a hole in its window, as on a phone.
	 */
	private void screenshot(File file) throws Exception {
		DisplayMetrics m = app.getResources().getDisplayMetrics();
		Rect screen = new Rect(0, 0, m.widthPixels, m.heightPixels);
		Bitmap shot = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.BLACK);
		for (View w : windows(front())) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.getLayoutParams();
			if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor(Color.argb((int) (p.dimAmount * 255), 0, 0, 0));
			}
			Rect at = new Rect();
			Gravity.apply(p.gravity, w.getWidth(), w.getHeight(), screen, p.x, p.y, at);
			canvas.save();
			canvas.translate(at.left, at.top);
			Map<SurfaceView, Drawable> holes = new HashMap<SurfaceView, Drawable>();
			for (SurfaceView v : surfaces) {
				int[] pixels = v.getRootView() == w
						? DeviceCamera.preview(shadowOf(v).getFakeSurfaceHolder(), v.getWidth(), v.getHeight()) : null;
				if (pixels != null) {
					int[] xy = new int[2];
					v.getLocationInWindow(xy);
					canvas.drawBitmap(Bitmap.createBitmap(pixels, v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888),
							xy[0], xy[1], null);
					holes.put(v, v.getBackground());
					v.setBackground(new ColorDrawable() {
						@Override
						public void draw(Canvas c) {
							Paint clear = new Paint();
							clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							c.drawRect(getBounds(), clear);
						}
					});
				}
			}
			Bitmap layer = Bitmap.createBitmap(Math.max(w.getWidth(), 1), Math.max(w.getHeight(), 1), Bitmap.Config.ARGB_8888);
			// a frame drawn now: an animation that fills after its end draws as it ended, not as at a stale frame time
			Object attachInfo = ReflectionHelpers.getField(w, "mAttachInfo");
			if (attachInfo != null) {
				ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			}
			w.draw(new Canvas(layer));
			for (Map.Entry<SurfaceView, Drawable> hole : holes.entrySet()) {
				hole.getKey().setBackground(hole.getValue());
			}
			canvas.drawBitmap(layer, 0, 0, null);
			canvas.restore();
		}
		File dir = file.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screenshot " + file + ")");
	}

	// ---- web pages ----

	/** The url each WebView last loaded here, and its page's links (text to url). */
	private final Map<View, String> webUrls = new HashMap<View, String>();
	private final Map<View, Map<String, String>> webLinks = new HashMap<View, Map<String, String>>();

	/** Loads what a WebView of the front activity (shown, or asked through DeviceWebView) was last asked for, telling its client. */
	private boolean webPages() {
		Screen s = top();
		boolean changed = false;
		List<View> views = new ArrayList<View>();
		for (View w : s == null || s.ctl == null || !s.resumed ? new ArrayList<View>() : windows(s.activity())) {
			views.addAll(all(w));
		}
		for (WebView v : new ArrayList<WebView>(DeviceWebView.ASKED)) {
			if (!views.isEmpty() && v.getContext() == s.activity() && !views.contains(v)) {
				views.add(v);
			}
		}
		for (View v : views) {
			String url = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : null;
			if (url != null && !url.equals(webUrls.get(v))) {
				webUrls.put(v, url);
				load((WebView) v, url, s.activity());
				changed = true;
			}
		}
		return changed;
	}

	private void load(WebView web, String url, Activity a) {
		WebViewClient client = shadowOf(web).getWebViewClient() == null ? new WebViewClient() : shadowOf(web).getWebViewClient();
		webLinks.remove(web);
		client.onPageStarted(web, url, null);
		if (a.isFinishing() || !url.equals(shadowOf(web).getLastLoadedUrl())) {
			return;
		}
		Map<String, String> links = new LinkedHashMap<String, String>();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			String html = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>").matcher(html);
			while (m.find()) {
				links.put(m.group(2).trim(), new URL(new URL(url), m.group(1).replace("&amp;", "&")).toString());
			}
		} catch (Exception e) {
			System.out.println("(the page does not load: " + url + ": " + e + ")");
			client.onReceivedError(web, WebViewClient.ERROR_CONNECT, String.valueOf(e), url);
		}
		if (!a.isFinishing()) {
			webLinks.put(web, links);
			client.onPageFinished(web, url);
		}
	}

	/** Taps the link with that text on a shown page: its client may take it, else the page loads it. */
	private boolean followLink(String text) {
		for (Map.Entry<View, Map<String, String>> page : webLinks.entrySet()) {
			String url = page.getKey().isShown() ? page.getValue().get(text) : null;
			if (url != null) {
				WebView web = (WebView) page.getKey();
				WebViewClient client = shadowOf(web).getWebViewClient();
				if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
					web.loadUrl(url);
				}
				return true;
			}
		}
		return false;
	}

	/** Calls the bridge's method (String arguments) that the app gave a shown web view, as the page's script would. */
	private void js(String call, String[] args) throws Exception {
		int dot = call.lastIndexOf('.');
		for (View w : windows(front())) {
			for (View v : all(w)) {
				Object bridge = v instanceof WebView && v.isShown() && dot > 0
						? shadowOf((WebView) v).getJavascriptInterface(call.substring(0, dot)) : null;
				if (bridge != null) {
					Class<?>[] types = new Class<?>[args.length];
					Arrays.fill(types, String.class);
					java.lang.reflect.Method method = bridge.getClass().getMethod(call.substring(dot + 1), types);
					// as a WebView does for an app that targets 17 or later
					if (!method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
						throw new Step(call + " is not marked @JavascriptInterface, so a page can't call it");
					}
					method.setAccessible(true);
					try {
						method.invoke(bridge, (Object[]) args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					}
					return;
				}
			}
		}
		throw new Step("no shown page has the bridge " + call);
	}

	/**
	 * The phone's frames move the shown views' animations that end (nothing is drawn here), so they end and
	 * tell their listeners.
	 */
	private void animate() {
		Screen s = top();
		for (View w : s == null || s.ctl == null ? new ArrayList<View>() : windows(s.activity())) {
			for (View v : all(w)) {
				android.view.animation.Animation a = v.getAnimation();
				if (a != null && a.computeDurationHint() > 0 && !a.hasEnded() && v.isShown()) {
					if (!a.isInitialized()) {
						View parent = v.getParent() instanceof View ? (View) v.getParent() : v;
						a.initialize(v.getWidth(), v.getHeight(), parent.getWidth(), parent.getHeight());
					}
					a.getTransformation(SystemClock.uptimeMillis(), new android.view.animation.Transformation());
				}
			}
		}
	}

	/** The phone's media scanner: a camera target file it scans stands for itself (Intent hands the camera its file). */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
			return 0;
		}
	}
}
