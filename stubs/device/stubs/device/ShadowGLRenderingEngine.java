// Stand-in for the game's native GL renderer (libGLEngine, absent here): it draws nothing and sees no butterfly.
package stubs.device;

import com.cyrarex.kaka.catchme.GLRenderingEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Every call succeeds (0); getCatchableId answers -1, no butterfly in sight. */
@Implements(GLRenderingEngine.class)
public class ShadowGLRenderingEngine {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int initialize(int widthScreen, int heightScreen, String resourcePath, int numberOfCatchables,
			int[] animationIds, String[] modelNames, float galactocentric, float rotationalVelocity,
			float translationalVelocity, float tiltAngle) {
		return 0;
	}

	@Implementation
	protected static int releaseEngine() {
		return 0;
	}

	@Implementation
	protected static int updateAnimation(float deltaTime, float accelerometerPlusMinusZ, float accelerometerX,
			double animationDuration) {
		return 0;
	}

	@Implementation
	protected static int render() {
		return 0;
	}

	@Implementation
	protected static int getCatchableId() {
		return -1;
	}
}
