/*
 * Runs a barcode decoding engine on its own looper thread and lets callers reconfigure it and
 * submit images as Android messages. When the thread starts, run() loads the engine class from a
 * dex archive copied out of the app's assets. It hands the engine the context, listener, code-type
 * mask, scan mode, encodings, developer licence string and a new FitBarNative, then opens the
 * latch that getHandler() waits on. Most change and decode calls check their arguments, update a
 * mirrored field where there is one, and queue a message through a single-thread executor, so
 * messages reach the engine in call order without blocking the caller. CreateDecoder keeps one
 * static instance and reuses it while its thread is alive.
 */
package com.ixlevex.fitqr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Barcode Decoder Interface: you can use this for camera connection also VC<br>
 */
public final class FitBarDecoder extends Thread {
	private static final String TAG = FitBarDecoder.class.getSimpleName();

	/**
	 * Option ids, numbered 0 through 17 without gaps.
	 */
	static final int FITBAR_OPTION_DECODING = 0;
	static final int FITBAR_OPTION_GLOBAL = 1;
	static final int FITBAR_OPTION_QR = 2;
	static final int FITBAR_OPTION_DM = 3;
	static final int FITBAR_OPTION_PDF417 = 4;
	static final int FITBAR_OPTION_Codabar = 5;
	static final int FITBAR_OPTION_Code39 = 6;
	static final int FITBAR_OPTION_Code128 = 7;
	static final int FITBAR_OPTION_i2of5 = 8;
	static final int FITBAR_OPTION_2of5 = 9;
	static final int FITBAR_OPTION_ITF = 10;
	static final int FITBAR_OPTION_EAN13 = 11;
	static final int FITBAR_OPTION_EAN8 = 12;
	static final int FITBAR_OPTION_UPCA = 13;
	static final int FITBAR_OPTION_UPCE = 14;
	static final int FITBAR_OPTION_Products = 15;
	static final int FITBAR_OPTION_2DS = 16;
	static final int FITBAR_OPTION_1DS = 17;

	/**
	 * Option item ids, numbered 0 through 32 without gaps, then 38 for the last entry.
	 */
	static final int FITBAR_OP_AddSubtypes = 0;
	static final int FITBAR_OP_CacheTime = 1;
	static final int FITBAR_OP_ColorSymbol = 2;
	static final int FITBAR_OP_DelSubtypes = 3;
	static final int FITBAR_OP_EnableSymbol = 4;
	static final int FITBAR_OP_FitSymbol = 5;
	static final int FITBAR_OP_FixChars = 6;
	static final int FITBAR_OP_Log = 7;
	static final int FITBAR_OP_MaxChars = 8;
	static final int FITBAR_OP_MaxSymbols = 9;
	static final int FITBAR_OP_MinChars = 10;
	static final int FITBAR_OP_Pass = 11;
	static final int FITBAR_OP_Profile = 12;
	static final int FITBAR_OP_ScanDirections = 13;
	static final int FITBAR_OP_ScanFlipX = 14;
	static final int FITBAR_OP_ScanFlipY = 15;
	static final int FITBAR_OP_ScanLastTypeFirst = 16;
	static final int FITBAR_OP_ScanNegative = 17;
	static final int FITBAR_OP_ScanRotate = 18;
	static final int FITBAR_OP_ScanTimeout = 19;
	static final int FITBAR_OP_SecureKey = 20;
	static final int FITBAR_OP_SecureSymbol = 21;
	static final int FITBAR_OP_ShowMacro = 22;
	static final int FITBAR_OP_ShowRaw = 23;
	static final int FITBAR_OP_SymbolCharsets = 24;
	static final int FITBAR_OP_SymbolEncodings = 25;
	static final int FITBAR_OP_SymbolSchemas = 26;
	static final int FITBAR_OP_Training = 27;
	static final int FITBAR_OP_Unknown = 28;
	static final int FITBAR_OP_XScanLines = 29;
	static final int FITBAR_OP_XScanStep = 30;
	static final int FITBAR_OP_YScanLines = 31;
	static final int FITBAR_OP_YScanStep = 32;
	static final int FITBAR_OP_Decryptor = 38;

	/**
	 * Values for the what field of each Message sent to the engine; they are not declared in
	 * numeric order, and 2 and 3 are not used here.
	 */
	static final int msg_decode = 0;

	static final int msg_quit = 1;
	static final int msg_change_scan_code_types = 4;
	static final int msg_change_scan_mode = 5;
	static final int msg_change_encoding = 6;
	static final int msg_change_option = 9;
	static final int msg_add_scan_code_type = 7;
	static final int msg_remove_scan_code_type = 8;
	static final int msg_change_encoding_obj = 13;
	static final int msg_change_cropbox = 14;
	static final int msg_change_license = 15;
	static final int msg_check_license = 16;
	static final int msg_change_viewfinder = 11;
	static final int msg_change_preview_format = 10;
	static final int msg_change_user_id = 12;
	static final int msg_change_orientation = 17;
	static final int msg_change_required_code_types = 18;
	static final int msg_change_cached_code_types = 19;
	static final int msg_change_code_types_cache_times = 20;
	static final int msg_change_image_source = 21;
	static final int msg_pause_decoding = 22;
	final static int msg_resume_decoding = 23;
	final static String DECODING_COST = "decoding_cost";
	final static String BARCODE_BITMAP = "barcode_bitmap";
	/**
	 * The single shared instance that CreateDecoder hands back while its thread is still alive.
	 */
	private static FitBarDecoder g_decoder = null;
	final Context context;
	final FitBarDecodeListener listener;
	/**
	 * Device serial, filled in on the first call to getSerialString and cached after that.
	 */
	String _serialno;
	/**
	 * Mask of the code types that are allowed. The constructor sets it to -1, so ~licCodeTypes is
	 * 0 and every mask passes the checks in changeScanCodeTypes and addScanCodeType while it keeps
	 * that value.
	 */
	private int licCodeTypes;
	/**
	 * Opened by run() once the engine exists. getHandler() blocks on it, so no message is built
	 * before the engine is created.
	 */
	private final CountDownLatch handlerInitLatch;
	/**
	 * One worker thread and an unbounded queue, so the FitMessageSender tasks run one at a time in
	 * the order they were submitted; each may wait on the latch until the engine is ready.
	 */
	private final ThreadPoolExecutor messageSender = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private String licDeveloper;

	/**
	 * Copies the asset fitqr.dat to b.zip in the app's private files directory, loads
	 * DecodeHandler from it, creates an instance and calls setParams on it. Any Error or Exception
	 * is logged and the method returns whatever obj holds at that point, which is null if the
	 * failure came before instantiation.
	 */
	IFitBarEngine createEngine() {
		IFitBarEngine obj = null;
		String path = context.getFilesDir().getAbsolutePath();
		try {
			InputStream is = context.getResources().getAssets().open("fitqr.dat");
			// The buffer is sized from available() and a single read() call is made. A size of 0
			// logs E2001 and skips the copy, so the loader below opens any b.zip that already
			// exists.
			int size = is.available();

			if (size > 0) {
				byte data[] = new byte[size];

				int l = is.read(data);
				if (l > 0) {
					OutputStream fo = context.openFileOutput("b.zip",
							Context.MODE_PRIVATE);
					fo.write(data);
					fo.close();
				}
				is.close();
			}
			else Log.e(TAG,"E2001:Invalid asset size");

			ClassLoader cl = FitBarDecoder.class.getClassLoader();
			// The archive and the optimized-dex output directory are both the files directory.
			// Using this class's loader as parent lets the loaded class resolve IFitBarEngine to
			// the same interface, so the cast below matches.
			DexClassLoader mycl = new DexClassLoader(path + "/b.zip", path,
					null, cl);
			Class<?> clasz = mycl.loadClass("com.ixlevex.fitqr.core.DecodeHandler");
			if (clasz == null) {
				Log.e(TAG,"E2002:finding=failed");
			}				
			obj = (IFitBarEngine) clasz.newInstance();
			if (obj == null) {
				Log.e(TAG,"E2003:Casting failed.");
			}			
 
			decoder = new FitBarNative();
			if (decoder == null) {
				Log.e(TAG,"E2004:finialize failed" + obj);
			}

			// setParams reads the field values current when the thread runs, so settings changed
			// before then arrive both here and through the messages queued for them.
			obj.setParams(context, listener, _scanCodeTypes, _scanMode,
					_encodings, licDeveloper, decoder);

		} catch (Error er) {
			// Class-loading failures such as NoClassDefFoundError are Errors, not Exceptions,
			// hence this separate catch.
			Log.e(TAG, "E2005:Core Decoder not found!!!\n" + er.getMessage());
		} catch (Exception ex) {
			Log.e(TAG, "E2006:Core Decoder not found!!!\n" + ex.toString());
		}

		return obj;
	}

	/**
	 * The engine created on the decoder thread. It is null until run() assigns it, which
	 * pauseDecoding and cancelDecoding check before calling getHandler().
	 */
	IFitBarEngine handler;

	/**
	 * Passes a new context and listener to an existing engine; the final fields context and
	 * listener here keep their values from construction.
	 */
	void setContext(Context context, FitBarDecodeListener listener) {
		if (handler != null) {
			handler.setContext(context, listener);
		}
	}

	/**
	 * Reuses the shared decoder if its thread is alive: it rebinds the context and listener, calls
	 * resumeDecoding and ignores the other arguments, so different code types or modes must be
	 * sent through the change methods. Otherwise it builds a new decoder and starts its thread.
	 */
	public static FitBarDecoder CreateDecoder(
			Context context,
			FitBarDecodeListener listener,
			FitBarCodeTypes aScanCodeType,
			FitBarScanModes aScanMode,
			String aScanEncodings,
			String devlic
	) {
		if (g_decoder != null && g_decoder.isAlive()) {
			g_decoder.setContext(context, listener);
			g_decoder.resumeDecoding();
			return g_decoder;
		}
		g_decoder = new FitBarDecoder(context, listener, aScanCodeType,
				aScanMode, aScanEncodings, devlic);
		g_decoder.startDecoding();
		return g_decoder;
	}

	private FitBarDecoder(
			Context context,
			FitBarDecodeListener listener,
			FitBarCodeTypes aScanCodeType,
			FitBarScanModes aScanMode,
			String aScanEncodings,
			String devlic
	) {
		licDeveloper = devlic;

		this.context = context;
		this.listener = listener;
		this.licCodeTypes = -1;
		this._userid = String.format("t%st%d", "jl", 2012);
		// aScanCodeType and aScanMode must be non-null, and only their masks are kept.
		this._scanCodeTypes = aScanCodeType.mask();
		this._scanMode = aScanMode.mask();
		this._encodings = aScanEncodings;

		this._rectViewfinder = new Rect(0, 0, 0, 0);
		this._rectScreen = new Rect(0, 0, 0, 0);
		this._kWidth = 1.0f;
		this._kHeight = 1.0f;
		this._previewFormat = 0;
		this._previewFormatString = null;
		// A user encoding object is built only from a string of at least two characters; otherwise
		// _encodingsObject stays null.
		if (this._encodings != null && this._encodings.length() > 1)
			this._encodingsObject = FitBarEncodings.CreateUserEncodings(
					this._encodings, "userdefined");
		this._cropbox = null;
		this.handlerInitLatch = new CountDownLatch(1);
		// The single sender thread ends when idle, so a finished decoder leaves no thread behind.
		messageSender.allowCoreThreadTimeOut(true);
	}

	/**
	 * Waits until run() has counted down the latch, so the caller sees the engine created on the
	 * decoder thread. The interrupt is swallowed.
	 */
	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
		}
		return handler.getHandler();
	}

	@Override
	public void run() {
		// prepare() comes before createEngine so that a Handler the engine creates on this thread
		// can bind to its looper. loop() then runs the queue until the looper is quit.
		Looper.prepare();
		handler = createEngine();
		// The latch opens whether or not createEngine produced an engine.
		handlerInitLatch.countDown();
		Looper.loop();
	}

	/**
	 * Mirrored bit mask of enabled code types. addScanCodeType and removeScanCodeType use it to
	 * work out the new full mask before sending it.
	 */
	int _scanCodeTypes;

	/**
	 * set decode barcode types
	 * 
	 * 初始化条码类型（必须选择，类型累加）:<br>
	 * 
	 * @param aCodeTypes
	 * @return error code (请在FitBarError中查看错误代码)
	 * @retval 0 无错误
	 */
	public int changeScanCodeTypes(FitBarCodeTypes aCodeTypes) {
		// Any bit outside licCodeTypes returns -5. For example, with licCodeTypes 0x3 a mask of
		// 0x4 gives 0x4 & ~0x3 = 0x4, which is nonzero and is refused.
		if ((aCodeTypes.mask() & (~licCodeTypes)) != 0) {
			return -5;
		}
		_scanCodeTypes = aCodeTypes.mask();
		this.sendMessage(msg_change_scan_code_types, aCodeTypes.mask(), 0, null);
		return 0;
	}

	public int changeScanCodeTypes(int aCodeTypes) {
		if ((aCodeTypes & ~licCodeTypes) != 0) {
			return -5;
		}
		_scanCodeTypes = aCodeTypes;
		this.sendMessage(msg_change_scan_code_types, aCodeTypes, 0, null);
		return 0;
	}

	/**
	 * add the new code type<br>
	 * 添加新的条码类型
	 * 
	 * @param aCodeType
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int addScanCodeType(FitBarCodeTypes aCodeType) {
		if ((aCodeType.mask() & (~licCodeTypes)) != 0) {
			return -5;
		}
		// The type is ORed into the mirrored mask and the whole mask is sent, so the engine
		// receives the complete set rather than a change.
		_scanCodeTypes |= aCodeType.mask();
		this.sendMessage(msg_change_scan_code_types, _scanCodeTypes, 0, null);
		return 0;
	}

	/**
	 * change the scan orientation for 1D barcodes<br>
	 * 
	 * @param newDir
	 *            Rotate_None or Rotate_180
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int changeScanOrientationForOneD(FitBarRotators newDir) {
		// Convert to OneDorientation:
		int ret = 0;
		int tmp = 0;
		// Only Rotate_180 (1) and Rotate_None (0) are accepted; any other rotator returns -2
		// without sending.
		if (newDir == FitBarRotators.Rotate_180)
			tmp = 1;
		else if (newDir == FitBarRotators.Rotate_None)
			tmp = 0;
		else
			return -2;
		// msg_change_orientation carries four settings told apart by arg2: 0 viewfinder
		// orientation, 1 1D orientation, 2 crop grid and 3 crop blocks.
		this.sendMessage(msg_change_orientation, tmp, 1, null);
		return ret;
	}

	/**
	 * change the viewfinder orientation<br>
	 * 
	 * @param newDir
	 *            Rotate_None or Rotate_90
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int changeViewfinderOrientation(FitBarRotators newDir) {
		int ret = 0;
		int tmp = 0;
		// Convert to Orientation:
		if (newDir == FitBarRotators.Rotate_90)
			tmp = 1;
		else if (newDir == FitBarRotators.Rotate_None)
			tmp = 0;
		else
			return -2;
		this.sendMessage(msg_change_orientation, tmp, 0, null);
		return ret;
	}

	/**
	 * change the viewfinder crop grid (column and row from -1 to 3)<br>
	 * 
	 * @param cropGridCol
	 * @param cropGridRow
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int changeViewfinderCropGrid(int cropGridCol, int cropGridRow) {
		int ret = 0;
		if ((-1 <= cropGridCol && cropGridCol <= 3) &&
				(-1 <= cropGridRow && cropGridRow <= 3)) {
			// Packs the cell as the column shifted left by row + 16 bits; for column 2 and row 1
			// that is 2 << 17 = 262144.
			int newCrop = (cropGridCol << (cropGridRow + 16));
			this.sendMessage(msg_change_orientation, newCrop, 2, null);
		} else
			ret = -2;
		return ret;
	}

	/**
	 * change the number of viewfinder crop blocks (2 to 4)<br>
	 * 
	 * @param newBlocks
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int changeViewfinderCropBlocks(int newBlocks) {
		int ret = 0;
		// The block count is sent unchanged with arg2 = 3; values outside 2 to 4 return -2.
		if (2 <= newBlocks && newBlocks <= 4) {
			int newCrop = newBlocks;
			this.sendMessage(msg_change_orientation, newCrop, 3, null);
		} else
			ret = -2;
		return ret;
	}

	/**
	 * add the new code type<br>
	 * 添加新的条码类型
	 * 
	 * @param aCodeType
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int addScanCodeType(int aCodeType) {
		if ((aCodeType & ~licCodeTypes) != 0) {
			return -5;
		}
		_scanCodeTypes |= aCodeType;
		this.sendMessage(msg_change_scan_code_types, _scanCodeTypes, 0, null);
		return 0;
	}

	/**
	 * remove code type<br>
	 * 移除某个码制
	 * 
	 * @param aCodeType
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int removeScanCodeType(FitBarCodeTypes aCodeType) {
		// Keeps only the current bits that are also set in aCodeType.umask(). If nothing would
		// remain it returns -7 and leaves the mask as it was, so a removal cannot empty the mask.
		int x = _scanCodeTypes & aCodeType.umask();
		if (x == 0)
			return -7;

		_scanCodeTypes = x;
		this.sendMessage(msg_change_scan_code_types, _scanCodeTypes, 0, null);
		return 0;
	}

	/**
	 * remove code type<br>
	 * 移除某个码制
	 * 
	 * @param aCodeType
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int removeScanCodeType(int aCodeType) {
		// For example, mask 0b0110 minus 0b0010 gives x = 0b0100, which is sent; removing 0b0110
		// would give 0 and return -7.
		int x = _scanCodeTypes & ~aCodeType;
		if (x == 0)
			return -7;
		_scanCodeTypes = x;
		this.sendMessage(msg_change_scan_code_types, _scanCodeTypes, 0, null);
		return 0;
	}

	/**
	 * Mirrored scan mode returned by scanMode().
	 */
	int _scanMode;

	/**
	 * set decode scan mode
	 * 
	 * @param aMode
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int changeScanMode(int aMode) {
		// A raw mode must pass FitBarScanModes.isValidMode or -2 is returned.
		if (!FitBarScanModes.isValidMode(aMode)) {
			return -2;
		}
		_scanMode = aMode;
		this.sendMessage(msg_change_scan_mode, aMode, 0, null);
		return 0;
	}

	public int changeScanMode(FitBarScanModes aMode) {
		// The enum overload refuses user modes with -19 and otherwise sends the mode's mask.
		if (aMode.user()) {
			return -19;
		}
		_scanMode = aMode.mask();
		this.sendMessage(msg_change_scan_mode, aMode.mask(), 0, null);

		return 0;
	}

	/**
	 * set decoder options<br>
	 * 设置对应条码的特定选项
	 * 
	 * @param option
	 *            option to set
	 * @param optionItem
	 *            option item
	 * @param value
	 *            value
	 * @return error code (请在FitBarError中查看错误代码)
	 */
	public int changeOption(int option, int optionItem, Object value) {
		// Checks the option id first (-4), then the item id (-3), then a null value (-2),
		// returning the first failure; the enum overload below checks only the value.
		if (!FitBarOptions.isValid(option))
			return -4;
		if (!FitBarOptionItems.isValid(optionItem))
			return -3;
		if (value == null)
			return -2;
		// Change the option!
		this.sendMessage(msg_change_option, option, optionItem, value);
		return 0;
	}

	public int changeOption(FitBarOptions option, FitBarOptionItems optionItem,
			Object value) {
		if (value == null)
			return -2;
		// Change the option!
		this.sendMessage(msg_change_option, option.id(), optionItem.id(), value);
		return 0;
	}

	/**
	 * Encoding string from the constructor or from changeScanEncodingString; changeScanEncoding
	 * updates neither this nor _encodingsObject.
	 */
	String _encodings;
	FitBarEncodings _encodingsObject;

	public int changeScanEncoding(FitBarEncodings aEncoding) {
		if (aEncoding == null)
			return -2;
		this.sendMessage(msg_change_encoding_obj, 0, 0, aEncoding);
		return 0;
	}

	public int changeScanEncodingString(String aEncodingString) {
		// Null or empty strings return -2. Unlike the constructor, this accepts a one-character
		// string and builds no FitBarEncodings object.
		if (aEncodingString == null || aEncodingString.length() == 0)
			return -2;
		_encodings = aEncodingString;
		this.sendMessage(msg_change_encoding, 0, 0, _encodings);
		return 0;
	}

	public int changeImageSource(FitBarImageSources imageSource) {
		// Sends the source's sid() as arg1; the int overload passes its value on without checking
		// it.
		this.sendMessage(msg_change_image_source, imageSource.sid(), 0, null);
		return 0;
	}

	public int changeImageSource(int imageSource) {
		this.sendMessage(msg_change_image_source, imageSource, 0, null);
		return 0;
	}

	public int changeScanCharsets(FitBarCharsets charsets) {
		return -14;
	}

	Rect _cropbox;

	// A null rect clears the crop box
	public int changeCropRect(Rect aRect) {
		// A non-null rect narrower or shorter than 12 is refused with -2; for example left 0,
		// right 11 gives width 11. The same Rect object is stored and sent, not a copy.
		if (aRect != null
				&& ((aRect.right - aRect.left) < 12 || (aRect.bottom - aRect.top) < 12))
			return -2;
		_cropbox = aRect;
		this.sendMessage(msg_change_cropbox, 0, 0, _cropbox);
		return 0;
	}

	// Fastest way to just decode the image only:
	public int decodeImage(
			final byte[] datas,
			final int width,
			final int height,
			final int format,
			final int mode
	) {
		// Returns -1 for null data and -17 when either side is under 10. The image's crop covers
		// the whole frame and its source is live.
		if (datas == null)
			return -1;

		if (width < 10)
			return -17;
		if (height < 10)
			return -17;

		FitBarImage img = new FitBarImage(datas, width, height,  format);
		// The byte array is wrapped, not copied, and the message goes out asynchronously, so the
		// engine sees any later writes the caller makes to datas.
		this.sendMessage(msg_decode, mode, 0, img);

		return 0;
	}

	// Fastest way to just decode the image only:
	public int decodeImage(
			final byte[] datas,
			final int width,
			final int height,
			final int format,
			final int mode,
			Rect crop
	) {
		if (datas == null)
			return -1;

		if (width < 10)
			return -17;
		if (height < 10)
			return -17;

		// The crop is stored as given and may be null, unlike the full-frame crop of the overload
		// above.
		FitBarImage img = new FitBarImage(datas, width, height, crop, format);
		this.sendMessage(msg_decode, mode, 0, img);

		return 0;
	}

	public int decodeImage(FitBarImage image, int scanMode) {
		// The mode is checked before the image, so an invalid mode with a null image returns -2.
		if (!FitBarScanModes.isValidMode(scanMode)) {
			return -2;
		}
		if (image == null)
			return -1;
		this.sendMessage(msg_decode, scanMode, 0, image);
		return 0;
	}

	/**
	 * Start the decoding thread
	 */
	public void startDecoding() {
		// Thread.start() may be called only once per instance; CreateDecoder calls it for each new
		// decoder.
		this.start();
	}

	public void pauseDecoding() {
		// Sent directly on the calling thread rather than through messageSender, so it can arrive
		// ahead of changes still waiting in that queue.
		if (handler != null) {
			Message msg = Message.obtain(this.getHandler(),
					FitBarDecoder.msg_pause_decoding, 0, 0);
			msg.sendToTarget();
		}
	}

	public void resumeDecoding() {
		if (handler != null) {
		}
	}

	/**
	 * cancel this decoding
	 */
	public void cancelDecoding() {
		// Sends msg_quit directly and then joins the decoder thread, so this returns only once
		// that thread ends or the caller is interrupted. It must not run on the decoder thread,
		// where join() would wait on itself. Afterwards isAlive() is false, so CreateDecoder
		// builds a fresh decoder.
		if (handler != null) {
			Message quit = Message.obtain(this.getHandler(), msg_quit);
			quit.sendToTarget();
			try {
				this.join();
			} catch (InterruptedException e) {
				// continue
			}
		}
	}

	public boolean canDecode() {
		return true;
	}

	public int scanMode() {
		return _scanMode;
	}

	public int scanCodeTypes() {
		return _scanCodeTypes ;
	}

	public String encodings() {
		return _encodings;
	}

	int _previewFormat;
	String _previewFormatString;

	// ImageFormat.xxx
	public int changePreviewFormat(int previewFormat, String previewFormatString) {
		_previewFormat = previewFormat;
		_previewFormatString = previewFormatString;
		this.sendMessage(msg_change_preview_format, previewFormat, 0,
				previewFormatString);
		return 0;
	}

	float _kWidth;
	float _kHeight;
	Rect _rectViewfinder;
	Rect _rectScreen;

	// Packs left/width and top/height of the viewfinder into the two message args
	public int changeViewfinder(Rect viewfinder, Rect screen) {
		_rectViewfinder = viewfinder;
		_rectScreen = screen;
		int l = 0;
		int t = 0;
		int w = 0;
		int h = 0;
		if (viewfinder != null) {
			l = viewfinder.left;
			t = viewfinder.top;
			w = viewfinder.width();
			h = viewfinder.height();
		}

		// Left and width share arg1 as its high and low 16 bits, and top and height share arg2.
		// For example, left 40 and width 200 give (40 << 16) | 200 = 2621640. The packing holds
		// only for widths and heights below 65536, and a null viewfinder sends 0 for both.
		int width = (l << 16) | (w);
		int height = (t << 16) | (h);
		this.sendMessage(msg_change_viewfinder, width, height, screen);
		return 0;
	}

	public String getSerialString() {
		if (_serialno == null) {
			_serialno = getDevSerial();
		}
		return _serialno;
	}

	Bitmap getSerialImage() {
		return null;
	}

	String _userid;

	/**
	 * Strings shorter than 32 characters return -2; an accepted string is kept in _licenseno and
	 * sent to the engine.
	 */
	public int licenseFromString(String aLicense) {
		if (aLicense == null)
			return -2;

		int len = aLicense.length();
		if (len < 32)
			return -2;

		_licenseno = aLicense;

		this.sendMessage(msg_change_license, 0, 0, aLicense);

		return 0;
	}

	/**
	 * Messages are posted from a single background thread so callers never block on getHandler();
	 * they reach the engine in the order they were sent.
	 */
	void sendMessage(int msgid, int arg1, int arg2, Object object) {
		messageSender.execute(this.new FitMessageSender(msgid, arg1, arg2, object));
	}

	/**
	 * A task holding one message's fields. Although it extends Thread, it is only passed to the
	 * executor here and never started on its own.
	 */
	class FitMessageSender extends Thread {
		FitMessageSender(int msgid, int arg1, int arg2, Object object) {
			_msgid = msgid;
			_arg1 = arg1;
			_arg2 = arg2;
			_object = object;

		}

		int _msgid;
		int _arg1;
		int _arg2;
		Object _object;

		@Override
		public void run() {
			// obtainMessage targets the engine's Handler, so sendToTarget delivers the message on
			// the decoder thread.
			Message msg = FitBarDecoder.this.getHandler().obtainMessage(_msgid,
					_arg1, _arg2, _object);
			msg.sendToTarget();
			// Drops the payload reference once the message is handed off.
			_object = null;
		}
	}

	String _licenseno;

	int licenseFromImage(Bitmap aLicense) {
		int err = -19;

		return err;
	}

	public int licenseByHTTP(String aServer, String aData) {
		// Both arguments are ignored; only msg_check_license is sent, with no payload.
		this.sendMessage(msg_check_license, 0, 0, null);
		return 0;
	}

	public int licenseBySMS(String aServer) {
		return 4;
	}

	FitBarNative decoder;

	/**
	 * Reads the ro.serialno system property by reflection on android.os.SystemProperties. Any
	 * reflection failure keeps the built-in default, and a missing property yields unknown_sn.
	 */
	public static String getDevSerial() {
		String serial = "FIT0000000012345";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serial = (String) (get.invoke(c, "ro.serialno", "unknown_sn"));
		} catch (Exception e) {
		}
		return serial;
	}

	String getApp() {
		return this.context.getPackageName();
	}
}
