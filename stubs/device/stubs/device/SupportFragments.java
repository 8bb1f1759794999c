// Device stand-in part: support-v4 r7's FragmentActivity gets its <fragment> tags under SDK 35.
package stubs.device;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * On SDK 11 and later the platform Activity inflates "fragment" tags itself, as android.app
 * fragments (it is its window inflater's private factory), so r7's
 * FragmentActivity.onCreateView(name, context, attrs) is never asked. A factory set on each
 * FragmentActivity's inflater before onCreate hands "fragment" to it and leaves every other tag
 * to the inflater.
 */
public final class SupportFragments {

	private SupportFragments() {
	}

	public static void install(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(final Activity activity, Bundle savedInstanceState) {
				LayoutInflater inflater = activity.getLayoutInflater();
				if (!(activity instanceof FragmentActivity) || inflater.getFactory() != null) {
					return;
				}
				inflater.setFactory2(new LayoutInflater.Factory2() {
					@Override
					public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
						return "fragment".equals(name) ? activity.onCreateView(name, context, attrs) : null;
					}

					@Override
					public View onCreateView(String name, Context context, AttributeSet attrs) {
						return onCreateView(null, name, context, attrs);
					}
				});
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
