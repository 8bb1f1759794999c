// Device stand-in part: the platform's own TabHost, in place of Robolectric's shadow (which keeps tabs in a list and never shows or hides tab content).
package stubs.device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Registered with @Config(shadows = {PlatformTabHost.class, PlatformTabHost.Spec.class}): no method is replaced. */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
