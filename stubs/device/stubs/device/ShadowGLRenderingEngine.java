// Stand-in for the game's native GL renderer (libGLEngine, absent here): it draws nothing; the first butterfly it was given flies before the aiming box.
package stubs.device;

import com.cyrarex.kaka.catchme.GLRenderingEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Every call succeeds (0). From initialize to releaseEngine the first butterfly handed over is the
 * catchable one (getCatchableId answers its id); else none is (-1).
 */
@Implements(GLRenderingEngine.class)
public class ShadowGLRenderingEngine {

	private static int inSight = -1;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int initialize(int widthScreen, int heightScreen, String resourcePath, int numberOfCatchables,
			int[] animationIds, String[] modelNames, float galactocentric, float rotationalVelocity,
			float translationalVelocity, float tiltAngle) {
		inSight = numberOfCatchables > 0 ? animationIds[0] : -1;
		return 0;
	}

	@Implementation
	protected static int releaseEngine() {
		inSight = -1;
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
		return inSight;
	}

	@Resetter
	public static void reset() {
		inSight = -1;
	}
}
