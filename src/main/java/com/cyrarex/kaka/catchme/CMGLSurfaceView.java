/*
 * Displays GL-rendered models whose on-screen orientation follows the phone's own movement, and
 * tells a listener when a model is under the aiming frame and when a capture motion is made. The
 * caller calls injectGLModel with models whose textures CMImgDownloader has already cached, then
 * calls prepareRenderer with the aiming frame. prepareRenderer raises mShouldInit and
 * mShouldUpdate, which the GL thread reads in onDrawFrame to set up GLRenderingEngine once and
 * then drive it every frame. Orientation comes from the gyroscope if present, else the magnetic
 * field, else the accelerometer, and a run of strong z-axis linear acceleration counts as a
 * capture. onPause stops the updates, releases the engine, drops the models and listener, and
 * releases the sensors.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.model.CMGLModel;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 该GLSurfaceView专门用于"抓住我"AR程序
 * 集成获取加速度传感器/陀螺仪传感器/磁场传感器信息功能
 */

public final class CMGLSurfaceView extends GLSurfaceView {
	/**
	 * mShouldInit makes the next frame set up the engine; mShouldUpdate gates all per-frame work.
	 * Only prepareRenderer sets them, and a pause or a detected capture clears them.
	 */
	public boolean mShouldInit, mShouldUpdate; 

	CMImgDownloader mDownloader;
	/**
	 * Filled by injectGLModel with copies that hold local cache paths, and only those whose
	 * texture is exactly 256x256.
	 */
	ArrayList<CMGLModel> mGLList; // models handed to the gl engine

	CMRenderer mRenderer;    // internal class
	CMSensorProvider mSensorProv; 

	/**
	 * Set once in the constructor from the provider's bit flag. onDrawFrame checks gyro first,
	 * then magnetic, then accelerometer for orientation, and uses mIsAcce on its own for capture
	 * detection.
	 */
	boolean mIsGyro, mIsAcce, mIsMagn;

	// 用于检测是否应该抓住蝴蝶的加速度计内部临时变量
	short mAcceZLinearCounter;

	// 用于检测是否应该抓住蝴蝶的加速度计中线性加速度的门限值
	double mAcceZLinearCapturedValue;
	/**
	 * Number of consecutive over-threshold frames that mAcceZLinearCounter must exceed before a
	 * capture fires.
	 */
	double mAcceZLinearCapturedStat;
	
	/**
	 * Raw MeasureSpec sizes from onMeasure, passed to GLRenderingEngine.initialize.
	 */
	int mSurfaceWidth; 
	int mSurfaceHeight;
	
	/**
	 * Four values passed in order, as floats, to GLRenderingEngine.initialize; prepareRenderer
	 * replaces the array with the caller's, so it needs at least four elements.
	 */
	int[] mCatchableFrame;      // 瞄准点的位置大小信息
	public int mCurCatchableIdx;            // 当前所选的可被catch的蝴蝶的id号
	/**
	 * Catchable id from the last frame whose z linear acceleration was below the threshold. A
	 * capture therefore reports what was aimed at before the shake began, not what the shaking
	 * moved into view.
	 */
	int mCurCatchableIdxBuffer; // 临时变量,当前所选可被catch的蝴蝶id
	/**
	 * Makes repeated onPause calls no-ops; nothing in this class sets it back to false.
	 */
	public boolean mIsAlreadyPaused; // 是否已经被暂停

	/*---------------------------------------------------------
	 * callbacks for net visibility and capture motion
	 *---------------------------------------------------------*/
	public interface ButterInSightListener{
		/**
		 * Called each frame that has an engine-reported catchable id of 0 or more and no capture.
		 */
		public abstract void  NetsShouldUp();
		public abstract void  NetsShouldDown();
		/**
		 * Receives the buffered id; rendering updates are already stopped by then, so
		 * prepareRenderer must run again to resume.
		 */
		public abstract void  onCaptureMotionDetected(long id);
	}
	/*---------------------------------------------------------
	 *  some ctor or param init
	 *---------------------------------------------------------*/
	public CMGLSurfaceView(Context ctx){
		this(ctx, null);
	}

	@Deprecated
	public CMGLSurfaceView(Context ctx, int widthPx, int heightPx) {
		// The width and height arguments are ignored.
		this(ctx, null);
	}

	public CMGLSurfaceView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		TaoLog.Logd("cm_gl", "gl surface ctor with ctx n attr");

		mCatchableFrame = new int[4];
		mSensorProv = new CMSensorProvider(ctx);
		// Both thresholds are string resources parsed as doubles, so a non-numeric value throws
		// NumberFormatException here.
		mAcceZLinearCapturedValue = Double.valueOf(ctx.getString(R.string.catchme_max_accelerometer_z_axis));
		mAcceZLinearCapturedStat = Double.valueOf(ctx.getString(R.string.catchme_max_accelerometer_z_stat));

		// sensor bit flags: 1 accelerometer, 2 gyroscope, 4 magnetic field
		mIsGyro = (mSensorProv.getSensorBitFlag() & 2) == 2;
		mIsAcce = (mSensorProv.getSensorBitFlag() & 1) == 1;
		mIsMagn = (mSensorProv.getSensorBitFlag() & 4) == 4;
		// GLSurfaceView requires the client version and config chooser before setRenderer. The
		// alpha channel together with the translucent format and the zero-alpha clear colour lets
		// content behind the surface show through.
		this.setEGLContextClientVersion(1);
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		mShouldUpdate = false;
		mShouldInit = false;
		this.setRenderer(new CMRenderer());
	}
	
	/*---------------------------------------------------------
	 *  some public methods to modify mGLList and mCatchableFrame
	 *---------------------------------------------------------*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the spec sizes whatever their mode, so these can differ from the dimensions that
		// super.onMeasure records.
		mSurfaceWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		mSurfaceHeight = View.MeasureSpec.getSize(heightMeasureSpec);
	}
	
	/**
	 * Null or empty input is only logged and the previous mGLList is kept. Otherwise the list is
	 * rebuilt, with each URL swapped for the downloader's local path, which is null when it has
	 * not been downloaded.
	 */
	public void injectGLModel(ArrayList<? extends CMGLModel> modelList){
		if(modelList == null || modelList.size() < 1){
			TaoLog.Logd("cm_gl", "no gl object supplied to engine...");
			return;
		}
		if(mDownloader == null){
			mDownloader = CMImgDownloader.getInstance();
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the image dimensions are read; no pixel memory is allocated.
		opts.inJustDecodeBounds = true;
		
		mGLList = new ArrayList<CMGLModel>();
		CMGLModel _cgm;
		for(CMGLModel cgm : modelList){
			_cgm = new CMGLModel();
			_cgm.id = cgm.id;
			_cgm.uri1 = mDownloader.getUriStringViaUrl(cgm.uri1);
			_cgm.uri2 = mDownloader.getUriStringViaUrl(cgm.uri2);
			_cgm.uri3 = mDownloader.getUriStringViaUrl(cgm.uri3);
			TaoLog.Logd("cm_gl", "inject into gl engine: " + _cgm.uri2); 
			if(_cgm.uri2 != null && _cgm.uri2.length() > 1){
				// only 256x256 textures are accepted
				BitmapFactory.decodeFile(_cgm.uri2, opts);
				if(opts.outWidth == 256 && opts.outHeight == 256){
					mGLList.add(_cgm);
				}
			}
		}
	}

	@Deprecated
	public boolean prepareRenderer() {
		return false;
	}
	
	/**
	 * Returns false and changes nothing if no models were injected. Otherwise it stores the frame
	 * by reference and resets the capture state, then raises both flags for the GL thread.
	 */
	public boolean prepareRenderer(int[] catchAreaIn) {
		boolean isOk = true;
		TaoLog.Logd("cm_gl", "prepare renderer");
		if(mGLList == null || mGLList.size() < 1){
			isOk = false;
		}else {
			mCatchableFrame = catchAreaIn;
			TaoLog.Logd("cm_gl", String.format("catch in the frame: %1$d %2$d %3$d %4$d", mCatchableFrame[0], mCatchableFrame[1], mCatchableFrame[2], mCatchableFrame[3]));

			mAcceZLinearCounter = 0;
			mCurCatchableIdx = -1;
			mCurCatchableIdxBuffer = -1;
			mShouldInit = true;
			mShouldUpdate = true;
		}
		return isOk;
	}
	/*---------------------------------------------------------
	 *  override life cycle methods
	 *---------------------------------------------------------*/
	@Override
	public void onPause() {
		if(mIsAlreadyPaused){
			TaoLog.Logd("cm_gl", "gl surface view's already paused");
			return;
		}else {
			TaoLog.Logd("cm_gl", "pause gl surface view");
		}
		mIsAlreadyPaused = true;
		mShouldUpdate = false;
		mShouldInit = false;
		// The flags are cleared first so frames drawn until the GL thread pauses return at once;
		// the engine is released only after the GL thread has been paused.
		super.onPause();
		GLRenderingEngine.releaseEngine();
		if(mGLList != null && mGLList.size() > 0){
			mGLList.clear();
		}
		// The listener is dropped, so the caller must set callback again after resuming.
		callback = null;
		if(mSensorProv != null){
			mSensorProv.releaseSensor();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
		TaoLog.Logd("cm_gl", "gl surface view on changed... in: " + String.valueOf(Thread.currentThread().getId())); 
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		TaoLog.Logd("cm_gl", "gl surface view created... in: " + String.valueOf(Thread.currentThread().getId())); 
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		TaoLog.Logd("cm_gl", "gl surface view destroy..."); 
	}
	/*---------------------------------------------------------
	 *  define render callback here  
	 *---------------------------------------------------------*/
	private class CMRenderer implements Renderer {
        final float GL_MS2S = 0.001f;
        /**
         * Per-frame angle steps (rate times dt) at or below these cutoffs are discarded as jitter.
         * For example, 0.3 * 0.016 s = 0.0048 is under 0.005 and does not move mEuler.
         */
        final float mGyroSlidingCutoff = 0.005f; 
        final double mMagnSlidingCutoff = 0.015f; 

		// 陀螺仪传感器灵敏度,也即角速度积分的临界值, 低于该值时认为手机没有晃动

		float[] mEuler = new float[]{0,0,0};

		/**
		 * A value of 0 means unseeded, for the previous angles and for mTimestamp alike (sensors
		 * not launched yet).
		 */
		double mLastPitch, mLastRoll;
		long mTimestamp;
		
		public void onDrawFrame(GL10 gl) {
			if(!mShouldUpdate){
				return;
			}else if(mShouldInit){
				// Each texture name is the cached path with the cache base directory stripped off,
				// so uri2 is assumed to begin with getCacheBaseDir(); the model id is narrowed to
				// int.
				String[] _filenames = new String[mGLList.size()];
				int[] _bfids = new int[mGLList.size()];
				int _idx = 0;
				int baseLen = mDownloader.getCacheBaseDir().length();
				TaoLog.Logd("cm_gl", "texture base dir: " + mDownloader.getCacheBaseDir());
				for(CMGLModel cgm : mGLList){
					_filenames[_idx] = cgm.uri2.substring(baseLen);
					_bfids[_idx] = Long.valueOf(cgm.id).intValue();
					TaoLog.Logd("cm_gl", "texture name: " + _filenames[_idx] + "  butterfly id:  " + String.valueOf(_bfids[_idx]));
					_idx++;
				}
				GLRenderingEngine.initialize(mSurfaceWidth, mSurfaceHeight, mDownloader.getCacheBaseDir(), mGLList.size(), _bfids, _filenames, (float)mCatchableFrame[0], (float)mCatchableFrame[1], (float)mCatchableFrame[2], (float)mCatchableFrame[3]);

				if(mSensorProv != null){
					// This reset runs only when a sensor provider exists; a zero mTimestamp makes
					// the next block restart the sensors.
					mEuler[2] = mEuler[1] = mEuler[0] = 0;
					mLastPitch = mLastRoll = 0;
					mTimestamp = 0;
				}
                mShouldInit = false;
				TaoLog.Logd("cm_gl", "gl engine init successfully");
			} 
			// The first frame after setup only records the time and starts the sensors, and
			// nothing is drawn. Integration begins on the following frame.
			if(mTimestamp == 0){
				mTimestamp = System.currentTimeMillis();
				mSensorProv.launchSensor();
			}else{
				// 使用系统时间戳来手工计算时间间隔
				float dt = (System.currentTimeMillis() - mTimestamp) * GL_MS2S;
				mTimestamp = System.currentTimeMillis();

        		if(mIsGyro){
        			if(Math.abs(mSensorProv.angv[0] * dt) > mGyroSlidingCutoff ){
                		mEuler[0] += mSensorProv.angv[0] * dt; 
        			}
        			if(Math.abs(mSensorProv.angv[1] * dt) > mGyroSlidingCutoff){
                		mEuler[1] += mSensorProv.angv[1] * dt; 
        			}
        		}else if(mIsMagn){
        			// atan(y/x) covers only (-PI/2, PI/2), so the branches below widen roll to the
        			// full circle. For x=-1, y=1: atan(-1) = -PI/4, and since y > 0 it becomes
        			// 3PI/4. For x=0, roll is +-PI/2, and pitch is 0 when y is also 0.
        			double _mod_xy = Math.sqrt(mSensorProv.scrNVec[1] * mSensorProv.scrNVec[1] + mSensorProv.scrNVec[0] * mSensorProv.scrNVec[0]);
        			double _pitch = Math.atan(mSensorProv.scrNVec[2] / _mod_xy); // 俯角
        			double _roll = Math.atan(mSensorProv.scrNVec[1] / mSensorProv.scrNVec[0]); // 翻滚角
        			if(mSensorProv.scrNVec[0] <= 0){
        				if(mSensorProv.scrNVec[0] == 0){
        					if(mSensorProv.scrNVec[1] == 0 && mSensorProv.scrNVec[2] == 0){
        						// ignore this
        						_pitch = _roll = 0;
        					}else {
        						_roll = (mSensorProv.scrNVec[1] > 0) ? (Math.PI / 2) : (-Math.PI / 2);
        						if(_mod_xy == 0){
        							_pitch = 0;
        						}else {
        							_pitch = Math.abs(_pitch);
        							if(mSensorProv.scrNVec[2] < 0){
        								_pitch *= -1;
        							}
        						}
        					}
        				}else {
        					_roll = (mSensorProv.scrNVec[1] > 0) ? (_roll + Math.PI) : (_roll - Math.PI);
        				}
        			}
        			// A previous angle of exactly 0 counts as unseeded, so that frame reseeds
        			// instead of adding a delta.
        			if(mLastPitch == 0 || mLastRoll == 0){
        				mLastPitch = _pitch;
        				mLastRoll = _roll;
        			}else {
        				// Pitch delta is last minus current while roll delta is current minus
        				// last, which gives the two axes opposite sign conventions.
        				double _deltaPitch = mLastPitch - _pitch;
        				double _deltaRoll = _roll - mLastRoll;
        				// wrap the roll delta back into [-PI, PI]
        				if (Math.abs(_deltaRoll) > Math.PI) {
							if(_deltaRoll < 0){
								_deltaRoll += 2 * Math.PI ;
							}else {
								_deltaRoll += -2 * Math.PI ;
							}
						}
        				if(Math.abs(_deltaPitch) < mMagnSlidingCutoff){
        					_deltaPitch = 0;
        				}
        				if(Math.abs(_deltaRoll) < mMagnSlidingCutoff){
        					_deltaRoll = 0;
        				}
        				mEuler[0] += _deltaPitch;
        				mEuler[1] += _deltaRoll;
        				mLastPitch = _pitch;
        				mLastRoll = _roll;
        			}
        		}else if(mIsAcce){
        			// 只能检测倾角pitch, 并且存在奇同步问题...
        			double _pitch = Math.atan(mSensorProv.gravity[2] / mSensorProv.gravity[1]);
        			// When y is 0 the division gives +-Infinity, and that pitch is forced to 0.
        			if(mSensorProv.gravity[1] == 0){
        				_pitch = 0;
        			}
        			if(mLastPitch == 0){
        				mLastPitch = _pitch;
        			}else {
        				if(mSensorProv.gravity[1] >= 0){
        					mEuler[0] += mLastPitch - _pitch;
        					mLastPitch = _pitch;
        				}
        				// 当在奇同步时, 则不对mEuler[0]进行赋值,并且上次记录的pitch也不更新到当前值
					}
        		}

				// Both accumulated angles are negated for the engine, and the third angle is
				// always 0.
				GLRenderingEngine.updateAnimation(-1 * mEuler[0], -1 * mEuler[1], 0, dt);
				GLRenderingEngine.render();
				mCurCatchableIdx = GLRenderingEngine.getCatchableId();
        		
        		// Counts consecutive frames with |linear z| above the threshold. Any calm frame
        		// resets the count and refreshes the buffered id; with a stat of 3, the fourth
        		// strong frame in a row triggers.
        		if(mIsAcce){
        			double linearZ = mSensorProv.linear[2];
	        		if(Math.abs(linearZ) > mAcceZLinearCapturedValue){
	        			mAcceZLinearCounter++;
					}else {
						mAcceZLinearCounter = 0;
						mCurCatchableIdxBuffer = mCurCatchableIdx;
					}
	        	}
				// Without a listener the frame ends here, but the shake counter keeps its value.
				if(callback == null){
					return;
				}
				if(mAcceZLinearCounter > mAcceZLinearCapturedStat){
					/* 
					 * 采用连续检测到达到一定门限值即发生抓蝴蝶的动作来判断,
					 * 防止轻微晃动手机时被认为发生抓动作 
					 */
					TaoLog.Logd("cm_gl", "sensor detection launched: " + String.valueOf(mCurCatchableIdxBuffer));
					mAcceZLinearCounter = 0;
					// Only a buffered id above 0 is captured, so id 0 and the -1 "none" value are
					// not reported.
					if(mCurCatchableIdxBuffer > 0){
						mShouldInit = false;
						mShouldUpdate = false;
						callback.onCaptureMotionDetected(Integer.valueOf(mCurCatchableIdxBuffer).longValue());
					}
				} else if(mCurCatchableIdx >= 0){
					callback.NetsShouldUp();
				} else {
					callback.NetsShouldDown();
				}
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			TaoLog.Logd("cm_gl", "render surface changed... in: " + String.valueOf(Thread.currentThread().getId())); 
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			TaoLog.Logd("cm_gl", "render surface created... in: " + String.valueOf(Thread.currentThread().getId()));
			// The clear colour is fully transparent.
			gl.glClearColor(0, 0, 0, 0);
		}
	}
	/*---------------------------------------------------------
	 *  some interface definition for user-customize
	 *---------------------------------------------------------*/
	public ButterInSightListener callback = null;
}
