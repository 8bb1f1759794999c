// Stand-in for GLSurfaceView's render thread (no EGL here): the main looper draws the renderer's frames.
package stubs.device;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * While the view has its surface and a renderer and is not paused, a frame is drawn every 40 ms on
 * the main looper: onSurfaceCreated and onSurfaceChanged first, then onDrawFrame. GL calls do nothing.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> null);

	private final Handler main = new Handler(Looper.getMainLooper());
	private GLSurfaceView.Renderer renderer;
	private boolean paused;
	private boolean surface;
	private boolean started;
	private int width, height;
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (paused || !surface || renderer == null) {
				return;
			}
			if (!started) {
				started = true;
				renderer.onSurfaceCreated(GL, null);
				renderer.onSurfaceChanged(GL, width, height);
			}
			renderer.onDrawFrame(GL);
			main.postDelayed(this, 40);
		}
	};

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		// A second call replaces the renderer; GLSurfaceView throws instead.
		this.renderer = renderer;
		draw();
	}

	@Override
	@Implementation
	protected void onPause() {
		paused = true;
		main.removeCallbacks(frame);
	}

	@Override
	@Implementation
	protected void onResume() {
		paused = false;
		draw();
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		surface = true;
		draw();
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Once drawing started, resizes skip onSurfaceChanged, which GLSurfaceView calls again.
		width = w;
		height = h;
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
		surface = false;
		started = false;
		main.removeCallbacks(frame);
	}

	private void draw() {
		main.removeCallbacks(frame);
		main.post(frame);
	}
}
