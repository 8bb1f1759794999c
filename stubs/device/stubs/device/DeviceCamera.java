// The phone's camera for the device stand-in: Robolectric's camera shadow, plus a scene it sees, frames and pictures of it, and focus that completes.
package stubs.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The scene is an image as the phone's screen would show it; frames and pictures are that image
 * turned back to the sensor's orientation (against the display orientation the app set) and scaled
 * to the preview or picture size. Callbacks come on the main looper, as on a phone.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	/** The camera the app has open (the last opened and not released), or null. */
	static Camera opened;
	/** What the camera sees, as the screen shows it; null: a grey picture. */
	static BufferedImage scene;

	@RealObject
	private Camera real;
	private Camera.PreviewCallback callback;
	private boolean oneShot;
	private Runnable focus;
	private final Handler main = new Handler(Looper.getMainLooper());

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		opened = ShadowCamera.open(cameraId);
		return opened;
	}

	@Implementation
	protected void release() {
		super.release();
		if (opened == real) {
			opened = null;
		}
	}

	@Implementation
	protected void setPreviewCallback(Camera.PreviewCallback cb) {
		super.setPreviewCallback(cb);
		callback = cb;
		oneShot = false;
	}

	@Implementation
	protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
		super.setOneShotPreviewCallback(cb);
		callback = cb;
		oneShot = true;
	}

	@Implementation
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
		super.setPreviewCallbackWithBuffer(cb);
		// Frames always come in new arrays from frame(), unlike Android, which fills buffers given
		// with addCallbackBuffer and drops the frame when none is queued.
		callback = cb;
		oneShot = false;
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback cb) {
		super.autoFocus(cb);
		main.removeCallbacks(focus);
		focus = new Runnable() {
			@Override
			public void run() {
				// Focus always reports success here, 300 ms after the call; on a phone the
				// callback may get false when focus fails.
				cb.onAutoFocus(true, real);
			}
		};
		main.postDelayed(focus, 300);
	}

	@Implementation
	protected void cancelAutoFocus() {
		super.cancelAutoFocus();
		main.removeCallbacks(focus);
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		super.stopPreview();
		Camera.Size size = real.getParameters().getPictureSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(sensor(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final byte[] data = out.toByteArray();
		main.post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, real);
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(data, real);
				}
			}
		});
	}

	/** Hands the open camera's preview callback one NV21 frame of the scene; false when none is asked for. */
	static boolean frame() {
		if (opened == null) {
			return false;
		}
		DeviceCamera camera = (DeviceCamera) Shadow.extract(opened);
		if (!camera.isPreviewing() || camera.callback == null) {
			return false;
		}
		Camera.PreviewCallback cb = camera.callback;
		if (camera.oneShot) {
			camera.callback = null;
		}
		Camera.Size size = opened.getParameters().getPreviewSize();
		cb.onPreviewFrame(nv21(camera.sensor(size.width, size.height, BufferedImage.TYPE_INT_RGB)), opened);
		return true;
	}

	/** The preview as the surface shown on holder would show it, width by height ARGB pixels; null when it shows none. */
	static int[] preview(SurfaceHolder holder, int width, int height) {
		DeviceCamera camera = opened == null ? null : (DeviceCamera) Shadow.extract(opened);
		if (camera == null || !camera.isPreviewing() || camera.getPreviewDisplay() != holder) {
			return null;
		}
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setColor(java.awt.Color.GRAY);
		g.fillRect(0, 0, width, height);
		if (scene != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(scene, 0, 0, width, height, null);
		}
		g.dispose();
		return out.getRGB(0, 0, width, height, null, 0, width);
	}

	/** The scene turned back by the display orientation and scaled to width by height. */
	private BufferedImage sensor(int width, int height, int type) {
		BufferedImage out = new BufferedImage(width, height, type);
		Graphics2D g = out.createGraphics();
		g.setColor(java.awt.Color.GRAY);
		g.fillRect(0, 0, width, height);
		if (scene != null) {
			int turns = (360 - getDisplayOrientation() / 90 * 90) % 360 / 90;
			int w = turns % 2 == 0 ? scene.getWidth() : scene.getHeight();
			int h = turns % 2 == 0 ? scene.getHeight() : scene.getWidth();
			AffineTransform t = new AffineTransform();
			t.scale(width / (double) w, height / (double) h);
			t.translate(w / 2.0, h / 2.0);
			t.quadrantRotate(turns);
			t.translate(-scene.getWidth() / 2.0, -scene.getHeight() / 2.0);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(scene, t, null);
		}
		g.dispose();
		return out;
	}

	private static byte[] nv21(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] out = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
		int uv = w * h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (y % 2 == 0 && x % 2 == 0) {
					out[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					out[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return out;
	}
}
