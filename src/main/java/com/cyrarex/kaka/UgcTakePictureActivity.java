/*
 * Takes a photo for a barcode and hands it on to UgcUploadActivity. The screen has two modes
 * tracked by mIsPreview: live camera preview, and review of a picture just taken. initCamera opens
 * the camera once the preview surface exists, called from surfaceCreated or from onResume when the
 * surface is already there, and onPause releases it. A capture goes through autofocus when the
 * device has it and ends in onPictureTaken, which rotates the image and stores it in the static
 * UploadImageDep.mUploadBitmap. From review mode, cancel discards that bitmap and restarts the
 * preview, and use starts the upload screen.
 */
package com.cyrarex.kaka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.ugc.UploadImageDep;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;

import java.io.IOException;
import java.util.List;

public class UgcTakePictureActivity extends Activity implements
		SurfaceHolder.Callback, Camera.PictureCallback {
	private String mStrcode;
	private Camera mCamera;
	private SurfaceView mCameraPreview;
	/**
	 * True between surfaceCreated and surfaceDestroyed; it decides whether onResume opens the
	 * camera itself or waits for the surface callback.
	 */
	private boolean bHasSurface = false;
	private ImageButton mTakePic;
	private Button mPicCancel;
	/**
	 * True while the live preview shows and false while a taken picture is on screen; initCamera
	 * only starts the preview when it is true.
	 */
	private boolean mIsPreview;
	private Button mPicUse;
	private boolean bHasAutoFocus;
	private ImageView mUgcPicTaken;
	private View mBottomBar;
	private TextView mUgcTip;
	private ImageButton mUgcTorch;
	private boolean bFlashOn;
	private boolean bSupportTorch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ugc_takepicture);
		bFlashOn = false;
		bSupportTorch = this.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		if (bSupportTorch) {
			findViewById(R.id.ugc_torch).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ugc_torch).setVisibility(View.GONE);
		}
		mIsPreview = true;
		bHasAutoFocus = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		mUgcPicTaken = (ImageView) findViewById(R.id.ugc_camera_pictaken);
		mBottomBar = findViewById(R.id.bottombar);
		mUgcTorch = (ImageButton) findViewById(R.id.ugc_torch);
		mUgcTip = (TextView) findViewById(R.id.ugc_camera_tip);
		mTakePic = (ImageButton) findViewById(R.id.ugc_camera_takepicture);
		mPicCancel = (Button) findViewById(R.id.ugc_camera_cancel);
		mPicCancel.setText(R.string.ugc_cancel);
		mPicUse = (Button) findViewById(R.id.ugc_camera_use);
		mUgcTip.setText(Html.fromHtml(getString(R.string.ugc_camera_tip)));
		// Without mounted external storage the shutter button stays disabled, so no picture can be
		// taken on this screen.
		if (!isExistsSD()) {
			mTakePic.setEnabled(false);
			Utils.makeToast(R.string.ugc_no_sdcard);
		}
		mTakePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		mPicUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUploadActivity();
			}
		});

		mPicCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In preview mode cancel leaves the screen; in review mode it restores the preview
				// controls and recycles the shared bitmap, then clears the field so no recycled
				// bitmap is left in it.
				if (mIsPreview) {
					finish();
				} else {
					mUgcPicTaken.setImageBitmap(null);
					mUgcPicTaken.setVisibility(View.GONE);
					if (bSupportTorch) {
						mUgcTorch.setVisibility(View.VISIBLE);
					}
					mCamera.startPreview();
					mIsPreview = true;
					mPicCancel.setText(R.string.ugc_cancel);
					mTakePic.setVisibility(View.VISIBLE);
					mPicUse.setVisibility(View.GONE);
					// 将下方back的bar做成退回的样子
					mBottomBar.startAnimation(AnimationUtils.loadAnimation(
							UgcTakePictureActivity.this, R.anim.ugc_bar_back));
					UploadImageDep.mUploadBitmap.recycle();
					UploadImageDep.mUploadBitmap = null;
				}
			}
		});

		mStrcode = getIntent().getStringExtra("barcode");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The camera is released and nulled here so that initCamera, which only opens a camera
			// when mCamera is null, opens it again on the next resume.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCameraPreview = (SurfaceView) findViewById(R.id.ugc_camera_preview);
		// 查看是否已经绘制
		SurfaceHolder mHolder = mCameraPreview.getHolder();
		if (bHasSurface) {
			initCamera(mHolder);
		} else {
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (mCamera == null) {
			// Example: after onPause nulls mCamera, a resume with the surface still present calls
			// this and reopens the camera. Orientation 90 turns the preview for portrait display,
			// matching the 90 degree turn applied to captured pictures.
			mCamera = Camera.open();
			try {
				mCamera.setPreviewDisplay(surfaceHolder);
				initCameraParameters(mCamera);
				mCamera.setPreviewCallback(null);
				mCamera.setDisplayOrientation(90);
				if (mIsPreview) {
					mCamera.startPreview();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void takePicture() {
		// 拍摄过程中禁用按钮，然后获取照片之后再Enable
		mTakePic.setEnabled(false);
		if (mCamera != null) {
			// The button is enabled again only by a failed autofocus or in onPictureTaken; when no
			// camera is open it stays disabled.
			if (bHasAutoFocus) {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							mCamera.setPreviewCallback(null);

							// The activity is passed as the third argument, the JPEG callback, so
							// the compressed bytes arrive in onPictureTaken.
							mCamera.takePicture(null, null,
									UgcTakePictureActivity.this);// onPicTaken
						} else {
							mTakePic.setEnabled(true);
						}
					}
				});
			} else {
				mCamera.setPreviewCallback(null);
				mCamera.takePicture(null, null, this);
			}

		}
	}

	public void setFlashlightMode(View view) {
		// Flips between torch and off on the open camera, and the button icon follows the new
		// state.
		bFlashOn = !bFlashOn;
		Camera.Parameters params = mCamera.getParameters();
		if (bFlashOn) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mUgcTorch.setImageResource(R.drawable.scan_flashlight_effect);
		} else {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mUgcTorch.setImageResource(R.drawable.scan_flashlight);
		}
		mCamera.setParameters(params);
	}

	private void initCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		SharedPreferences cameraSettings = getSharedPreferences("camera",
				Context.MODE_PRIVATE);
		// Preview size, picture size and format come from the "camera" preferences, with 0 for any
		// key that is missing.
		int cameraX = cameraSettings.getInt("cameraX", 0);
		int cameraY = cameraSettings.getInt("cameraY", 0);
		int picX = cameraSettings.getInt("picX", 0);
		int picY = cameraSettings.getInt("picY", 0);
		int format = cameraSettings.getInt("format", 0);
		// One device model and OS release, matched by substrings of Build.MODEL and
		// Build.VERSION.RELEASE, gets RGB_565 as the picture format instead of the stored value.
		if (Build.MODEL.contains("880") && Build.MODEL.contains("ZTE-T")
				&& Build.VERSION.RELEASE.contains("2.2.2")) {
			parameters.setPictureFormat(ImageFormat.RGB_565);
		} else {
			parameters.setPictureFormat(format);
		}
		parameters.setPreviewSize(cameraX, cameraY);
		parameters.setPictureSize(picX, picY);
		camera.setParameters(parameters);
	}

	@SuppressWarnings("unused")
	private int getBestSupportImageFormat(Camera.Parameters parameters) {
		List<Integer> supportedList = parameters.getSupportedPictureFormats();
		for (Integer i : supportedList) {
			KakaLog.logError("the supported format:\t" + i);
		}
		if (supportedList.contains(ImageFormat.JPEG)) {
			return ImageFormat.JPEG;
		} else if (supportedList.contains(ImageFormat.RGB_565)) {
			return ImageFormat.RGB_565;
		} else if (supportedList.contains(ImageFormat.NV21)) {
			return ImageFormat.NV21;
		} else {
			return 0;
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		mTakePic.setEnabled(true);
		if (data != null) {
			mUgcPicTaken.setVisibility(View.VISIBLE);
			Bitmap tmpBitmap = BitmapFactory.decodeByteArray(data, 0,
					data.length);
			Matrix matrix = new Matrix();
			// The 90 degree turn makes createBitmap build a new bitmap, so the decoded source can
			// be recycled right afterwards.
			matrix.setRotate(90);
			// From here the static field holds the picture: cancel recycles it, while use leaves
			// it set when starting UgcUploadActivity.
			UploadImageDep.mUploadBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0,
					tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);
			tmpBitmap.recycle();
			mUgcPicTaken.setImageBitmap(UploadImageDep.mUploadBitmap);

			mTakePic.setVisibility(View.GONE);
			mPicCancel.setText(R.string.ugc_re_camera);
			mPicUse.setVisibility(View.VISIBLE);

			mUgcTorch.setVisibility(View.INVISIBLE);

			mIsPreview = false;
			// 将下方的bar做成进入的样子
			mBottomBar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.ugc_bar_enter));

		} else {
			// A null picture keeps the screen in preview mode, and the shutter button has already
			// been enabled again above.
			Utils.makeToast(R.string.ugc_take_pic_failed);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag stops a repeated callback from opening the camera twice; surfaceDestroyed
		// clears it.
		if (!bHasSurface) {
			bHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		bHasSurface = false;
	}

	private void startUploadActivity() {
		Intent i = new Intent(this, UgcUploadActivity.class);
		// Only the barcode goes through the intent; the picture travels in
		// UploadImageDep.mUploadBitmap, and finishing this screen leads to onPause releasing the
		// camera.
		i.putExtra("barcode", mStrcode);
		startActivity(i);
		finish();
	}

	private boolean isExistsSD() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

}
