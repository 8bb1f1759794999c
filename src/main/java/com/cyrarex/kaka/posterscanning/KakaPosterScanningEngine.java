/*
 * Turns a camera JPEG into a compact feature descriptor with the native scan engine, sends it as a
 * Base64 form field to a remote poster-search API, and turns the JSON reply into a
 * KakaScanningModel with its list of KakaScanningActionModel entries. Both request methods check
 * their inputs on the caller's thread and then do all the work on a new background thread. They
 * return 0 at once, and results come back only as Handler messages. A what of 10086 carries the
 * parsed model, and 10010 is sent when a step fails. requestPoster2 passes the raw JPEG to the
 * engine, while the deprecated requestPoster first decodes and downsamples it to ARGB pixels.
 */
package com.cyrarex.kaka.posterscanning;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.util.TaoLog;
import android.util.Base64;

import com.cyrarex.kaka.decode.KakaScanEngine;
import com.cyrarex.kaka.mtop.KakaApiRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java Layour of kaka Poster Scanning Engine.
 *
 */
public final class KakaPosterScanningEngine {
	
	/**
	 * Reference poster frame width in pixels. requestPoster scales toward this width, and the
	 * javadoc asks callers to send frames of this size.
	 */
	public static final int KAKA_POSTER_W = 640; // x	
	/**
	 * Reference frame height, which with the 640 width gives a 4:3 frame.
	 */
	public static final int KAKA_POSTER_H = 480; // y
	
	/**
	 * Request scanning result.
	 * 
     * @param jpgstream JPG stream, size(width x height): 640 x 480, e.g.
     * @param imgWidth  the width of image (supposed to be 640)
     * @param imgHeight the height of image (supposed to be 480)     
	 * @param isSync synchronous request or not.
	 * @param handler Result handler
	 * @return -1 error, 0 OK
	 */
	public short requestPoster2(
			final byte[] jpgstream, 
			final int imgWidth,
			final int imgHeight,
			boolean isSync, 
			final Handler handler) {
		
		
		// The native engine must be loaded before any feature call. This check runs on the
		// caller's thread, so the -1 is returned directly and not through the handler.
		if (KakaScanEngine.mIsEngineLoaded == false)
			return -1;

		// Only the asynchronous mode exists. isSync=true returns -1 at once and starts no thread.
		if (isSync) {
			TaoLog.Logd("_p", "sync poster req is not supported");
			return -1;
		}

		// A null or zero-length stream is rejected before a thread is created. After this check,
		// outcomes reach the caller only through the handler.
		if (jpgstream == null || jpgstream.length < 1)
			return -1;

		// Each call starts its own named thread, and calls are not queued. Two quick calls
		// therefore run two network requests at the same time, and their messages can arrive in
		// either order.
		new Thread(new Runnable() {
			public void run() {
				
				final long _thread_id = Thread.currentThread().getId();
				TaoLog.Logd("_p", String.format("get feature in thread: %1$d", _thread_id));
				
				// This is a fixed 9216-byte scratch buffer. imgTest writes the descriptor into its
				// start and returns how many bytes it wrote.
				byte[] featureBuffer = new byte[9216];
				int featureLen = KakaScanEngine.imgTest(jpgstream, imgWidth, imgHeight, featureBuffer);
				
				// Only the written prefix is copied, so unused buffer bytes are not uploaded. For
				// example, a featureLen of 2048 gives a 2048-byte array.
				byte[] features = new byte[featureLen];
				for(int i = 0; i< featureLen; i++){
					features[i] = featureBuffer[i];
				}	
				TaoLog.Logd("_p", String.format("got feature len: %1$d", featureLen));				

				
				// -----------------------------------------------------
			
				KakaApiRequest req = new KakaApiRequest();
				// Base64.DEFAULT inserts line breaks every 76 characters. The request class
				// form-encodes the whole text as the "content" field. The location is always sent
				// as the fixed "0,0".
				String featureStr = Base64.encodeToString(features, Base64.DEFAULT);
				req.addDataParam("content", featureStr);
				req.addDataParam("gps", "0,0"); 
				
				// The version and api parameters choose which service on the gateway handles the
				// search.
				req.addParams("v", "1.0");
				req.addParams("api", "mtop.etao.kaka.poster.search");				
				
				ApiProperty apiProperty = new ApiProperty();
				String url2 ="http://api.mobile.example/rest/api3.do?";
				// generatePostByte builds the form body for this URL. A null or single-byte result
				// counts as failure, so 10010 is sent and no network call is made.
				byte[] postData = req.generatePostByte(url2);
				if (postData != null && postData.length > 1) {
					apiProperty.setPost(true);
					apiProperty.setPostData(postData);
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(10010);
					}
					return;
				}
				
				// The header declares a URL-encoded UTF-8 body, which matches the form body built
				// above.
				HashMap<String, String> reqHeader = new HashMap<String, String>();
				reqHeader.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");				
				apiProperty.setConnectionHeader(reqHeader);
		
				TaoLog.Logd("_p", "sync req start...");
				// syncConnect blocks until the server answers or the connection fails. This
				// blocking is why the whole flow runs on the worker thread and not on the
				// handler's thread.
				ApiResult apiResult = ApiRequestMgr.getInstance()
						.syncConnect("http://api.mobile.example/rest/api3.do",
								apiProperty);
				TaoLog.Logd("_p", "sync req end...");
				
				String respStr = null;
				// A missing result, a missing body or an empty body all end with 10010. The log
				// records which of the first two cases happened.
				if (apiResult == null || apiResult.bytedata == null
						|| apiResult.bytedata.length < 1) {
					if (apiResult == null) {
						TaoLog.Logd("_p", "res is null");
					} else if (apiResult.bytedata == null) {
						TaoLog.Logd("_p", "res byte is null");
					}
					if (handler != null) {
						handler.sendEmptyMessage(10010);
					}
					return;
				}
				try {
					// The body is decoded as UTF-8, the charset declared in the request header.
					respStr = new String(apiResult.bytedata, "UTF-8");
				} catch (UnsupportedEncodingException err) {
					TaoLog.Logd("cm_", "err: " + err.toString());
					return;
				} catch (Exception err) {
					err.printStackTrace();
				}
				TaoLog.Logd("_p", String.format("poster req resp str: %1$s", respStr));
				
				// parseResult returns the object whose fields are read next, so its return value
				// replaces the empty instance.
				ApiResponse resp = new ApiResponse();
				resp = resp.parseResult(respStr);
				// An unsuccessful response skips parsing completely and ends at the trailing 10010
				// at the bottom of run().
				if (resp.success) {
					if (resp.data == null) {
						if (handler != null) {
							handler.sendEmptyMessage(10010);
							TaoLog.Logd("_p", String.format("thread: %1$d end", _thread_id));							
						}
						return;
					}

					KakaScanningModel taobaoScanningModel = null;
					int cNumber = 0;
					try {
						
						// If the card key is absent or null, the model stays null, no 10086 is
						// sent, and the flow ends at the trailing 10010.
						if  (!resp.data.isNull("card")) {							
							TaoLog.Logd("_p", "starting to parse poster scanning json");
							
							JSONObject cardObject = resp.data.getJSONObject("card");
							if (cNumber == 0) {
								taobaoScanningModel = new KakaScanningModel();
							}		
							// The full data object is stored as text next to the parsed fields.
							// shouldUnzipFromJson is false because those fields are filled here.
							taobaoScanningModel.shouldUnzipFromJson = false;
							taobaoScanningModel.json = resp.data.toString();
							taobaoScanningModel.cardNumber = cardObject.getInt("cardNo");
							// The card's "content" value is itself a JSON string, so it is parsed
							// a second time to reach imgId, title and actionList.
							JSONObject content = new JSONObject(cardObject.getString("content"));
							taobaoScanningModel.imgId = content.getString("imgId");
							taobaoScanningModel.title = content.getString("title");
							if (!content.isNull("actionList")) {
								taobaoScanningModel.actionList = new ArrayList<KakaScanningActionModel>();
								JSONArray actionList = content
										.getJSONArray("actionList");
								// Null entries in actionList are skipped. The keys cycle, time,
								// delay, x, y and action are required: if any is missing, getInt,
								// getLong or getString throws JSONException and the whole model is
								// discarded.
								for (short t = 0; t < actionList.length(); ++t) {
									if (actionList.isNull(t))
										continue;
									JSONObject action = actionList
											.getJSONObject(t);
									KakaScanningActionModel actionObject = new KakaScanningActionModel();
									actionObject.cycle = action.getInt("cycle");
									actionObject.time = action.getLong("time");
									actionObject.delay = action
											.getLong("delay");
									actionObject.x = action.getInt("x");
									actionObject.y = action.getInt("y");
									// "pics" is optional. When it is absent, picUriList is left as
									// KakaScanningActionModel initialises it, and null URIs inside
									// the array are skipped.
									if (!action.isNull("pics")) {
										JSONArray picList = action.getJSONArray("pics");
										actionObject.picUriList = new ArrayList<String>();
										for (short m = 0; m < picList.length(); ++m) {
											if(picList.isNull(m))
												continue;
											actionObject.picUriList.add(picList.getString(m));
											TaoLog.Logd("_p", String.format("action pic uri: %1$s", picList.getString(m)));
										}
									}
									actionObject.actionStr = action
											.getString("action");
									// The action string is split at its first colon. For example,
									// "open:item42" gives actionType "open" and actionContent
									// "item42", while "a:b:c" gives "a" and "b:c". Strings of one
									// character or fewer set both fields to null.
									if (actionObject.actionStr == null
											|| actionObject.actionStr.length() <= 1) {
										actionObject.actionContent = null;
										actionObject.actionType = null;
									}
									else{
										int colonPos = actionObject.actionStr.indexOf(":");
										actionObject.actionType = actionObject.actionStr.substring(
												0, colonPos);
										actionObject.actionContent = actionObject.actionStr.substring(
												colonPos + 1,
												actionObject.actionStr.length());
										TaoLog.Logd("_p", String.format("actiont type: %1$s content: %2$s", 
												actionObject.actionType,
												actionObject.actionContent));											
									}
									// titColor is optional and read as an int. It is left unset
									// when absent.
									if (!action.isNull("titColor"))
										actionObject.titleColor = action
												.getInt("titColor");
									taobaoScanningModel.actionList.add(
											actionObject);
								}
							}
						}

					} catch (JSONException e) {
						// Any parse failure drops the partly filled model, so the handler never
						// receives half a result. It receives 10010 from the bottom of run()
						// instead.
						taobaoScanningModel = null;
						e.printStackTrace();
					} catch (Exception e) {
						taobaoScanningModel = null;
						e.printStackTrace();
					}
					// On success, what=10086 carries the model in obj. The return skips the
					// trailing 10010, so each run sends at most one of the two codes.
					if (taobaoScanningModel != null) {
						if(handler != null){
							long _tid = Thread.currentThread().getId();
							TaoLog.Logd("_p", String.format("post scanning model to ui thread from thread: %1$d", _tid));
							Message msg = new Message();
							msg.what = 10086;
							msg.obj = taobaoScanningModel; 
							handler.sendMessage(msg);				
							return;
						}
					}
					
				}
				
				// All remaining paths end here: an unsuccessful response, a missing card or a
				// parse error. With a null handler, nothing is sent at all.
				if (handler != null)
					handler.sendEmptyMessage(10010);				
			}
		}, "kakaPosterGetFeatureThread").start();
		
		// return 0 as always if '?isSync=false'
		return 0;
		
	}
    
    
    /**
     * @deprecated
     * Request scanning result.
     * 
     * @param jpgstream JPG stream, size(width x height): 640 x 480, e.g.
     * @param isSync    Synchronous request: currently not supported.
     * @param handler   Result handler
     * @return -1 error, 0 OK
     */
    @Deprecated
    public short requestPoster( 
            final byte[] jpgstream, 
            final int imgWidth,
            final int imgHeight,
            boolean isSync, 
            final Handler handler) {
        
        
        // The guards are the same as in requestPoster2. This variant then decodes the JPEG in Java
        // and passes ARGB pixels to getFeature instead of passing the compressed bytes to imgTest.
        if (KakaScanEngine.mIsEngineLoaded == false)
            return -1;

        if (isSync) {
            TaoLog.Logd("_p", "sync poster req is not supported");
            return -1;
        }

        if (jpgstream == null || jpgstream.length < 1)
            return -1;

        new Thread(new Runnable() {
            public void run() {
                
                final long _thread_id = Thread.currentThread().getId();
                TaoLog.Logd("_p", String.format("get feature in thread: %1$d", _thread_id));
                  
                // The bitmap is declared outside the try so that the catch blocks can recycle it
                // and the finally block can test whether decoding produced one.
                Bitmap src00 = null; 
                try{
                    // Re-sample.
                    
                    BitmapFactory.Options options2 = new BitmapFactory.Options();                    
                    // Set inJustDecodeBounds to true, then decode based on inSampleSize.
                    options2.inJustDecodeBounds = true;
                    int w2 = 0;
                    int h2 = 0;
                    // With inJustDecodeBounds set, this pass reads only the header to fill
                    // outWidth and outHeight, and it allocates no pixels.
                    BitmapFactory.decodeByteArray(jpgstream, 0, jpgstream.length, options2);
                    w2 = options2.outWidth;
                    h2 = options2.outHeight;
                    TaoLog.Logd("_p", String.format(">>>> jpg stream size: %1$d x %2$d", w2, h2));
                                
                    float dstWidth = 640.0f;
                    // The scale is the source width divided by 640, truncated. For example, 1920
                    // gives 3, 1280 gives 2 and 800 gives 1. A width under 640 gives 0, which the
                    // decoder treats as 1. The decoder may also round values that are not powers
                    // of two down to one.
                    int resampleScale = Float.valueOf(w2 * 1.0f/dstWidth).intValue();                    
                                                                                                              
                    TaoLog.Logd("_p", ">>>> re-sample scale: " + String.valueOf(resampleScale));                    
                    
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = resampleScale;
                                
                    // Density scaling is turned off, so the output size depends only on
                    // inSampleSize.
                    options.inScaled = false;
                    options.inJustDecodeBounds = false;             
                
                    // This second pass decodes the full pixels at the chosen scale. It throws
                    // OutOfMemoryError when memory is short, which is why that error is caught
                    // here.
                    src00 = BitmapFactory.decodeByteArray(jpgstream, 0, jpgstream.length, options);
                                
                    TaoLog.Logd("_p", String.format(">>>> jpg stream scaled: %1$d x %2$d", src00.getWidth(), src00.getHeight()));
                }catch(OutOfMemoryError oom){
                    TaoLog.Logd("_p", "OOM in reading stream from camera");
                    oom.printStackTrace();
                    // A bitmap that exists after a failure is recycled and set to null, so the
                    // finally block sees the failure.
                    if(src00 != null){
                        src00.recycle();
                        src00 = null;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    if(src00 != null){
                        src00.recycle();
                        src00 = null;
                    }                    
                }finally{                    
                    // The finally block is the single decision point. A null bitmap from any path
                    // sends 10010 and ends the thread before pixel extraction.
                    if(src00 == null){
                        if (handler != null) {
                            handler.sendEmptyMessage(10010);
                        }
                        return;
                    }
                }                                  
                                
                // A final alias of the decoded bitmap is taken. The pixel steps below read it, and
                // after them it is recycled.
                final Bitmap src = src00;                               
                
                int wPx = src.getWidth();
                int hPx = src.getHeight();
                TaoLog.Logd("_p", String.format("----1--- :: pxStream size: %1$d x %2$d", wPx, hPx));
                // One int per pixel in packed ARGB, read row by row with a stride equal to the
                // width. For example, 640 x 480 gives 307200 ints.
                int[] pxStream = new int[wPx * hPx];
                src.getPixels(pxStream, 0, wPx, 0, 0, wPx, hPx);                
                TaoLog.Logd("_p", "will recycle the bitmap");
                // The bitmap's memory is released as soon as its pixels are copied, before the
                // native feature extraction starts.
                src.recycle();
                TaoLog.Logd("_p", "--------2--------");                

                TaoLog.Logd("_p", String.format("img java process finished in thread: %1$d", _thread_id));
                byte[] featureBuffer = new byte[9216];
                
                // getFeature works on the pixel array and its dimensions. Like imgTest, it fills
                // the start of the 9216-byte buffer and returns the used length.
                int featureLen = KakaScanEngine.getFeature(pxStream, wPx, hPx, featureBuffer);   
                
                TaoLog.Logd("_p", "--------3--------");
                byte[] features = new byte[featureLen];
                for(int i = 0; i< featureLen; i++){
                    features[i] = featureBuffer[i];
                }   
                TaoLog.Logd("_p", String.format("got feature len: %1$d", featureLen));                
                TaoLog.Logd("_p", "--------4--------");  
                
                
                // -----------------------------------------------------
            
                KakaApiRequest req = new KakaApiRequest();
                // From here on, the request building, the network call and the reply handling
                // follow the same steps as requestPoster2.
                String featureStr = Base64.encodeToString(features, Base64.DEFAULT);
                req.addDataParam("content", featureStr);
                req.addDataParam("gps", "0,0"); 
                
                req.addParams("v", "1.0");
                req.addParams("api", "mtop.etao.kaka.poster.search");                
                
                ApiProperty apiProperty = new ApiProperty();
                String url2 ="http://api.mobile.example/rest/api3.do?";
                byte[] postData = req.generatePostByte(url2);
                if (postData != null && postData.length > 1) {
                    apiProperty.setPost(true);
                    apiProperty.setPostData(postData);
                } else {
                    if (handler != null) {
                        handler.sendEmptyMessage(10010);
                    }
                    return;
                }
                
                HashMap<String, String> reqHeader = new HashMap<String, String>();
                reqHeader.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");                
                apiProperty.setConnectionHeader(reqHeader);
        
                TaoLog.Logd("_p", "sync req start...");
                ApiResult apiResult = ApiRequestMgr.getInstance()
                        .syncConnect("http://api.mobile.example/rest/api3.do",
                                apiProperty);
                TaoLog.Logd("_p", "sync req end...");
                
                String respStr = null;
                // A missing or empty reply sends 10010 and ends the thread.
                if (apiResult == null || apiResult.bytedata == null
                        || apiResult.bytedata.length < 1) {
                    if (apiResult == null) {
                        TaoLog.Logd("_p", "res is null");
                    } else if (apiResult.bytedata == null) {
                        TaoLog.Logd("_p", "res byte is null");
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(10010);
                    }
                    return;
                }
                try {
                    respStr = new String(apiResult.bytedata, "UTF-8");
                } catch (UnsupportedEncodingException err) {
                    TaoLog.Logd("cm_", "err: " + err.toString());
                    return;
                } catch (Exception err) {
                    err.printStackTrace();
                }
                TaoLog.Logd("_p", String.format("poster req resp str: %1$s", respStr));
                
                ApiResponse resp = new ApiResponse();
                resp = resp.parseResult(respStr);
                // An unsuccessful reply falls through to the trailing 10010.
                if (resp.success) {
                    if (resp.data == null) {
                        if (handler != null) {
                            handler.sendEmptyMessage(10010);
                            TaoLog.Logd("_p", String.format("thread: %1$d end", _thread_id));                            
                        }
                        return;
                    }

                    KakaScanningModel taobaoScanningModel = null;
                    int cNumber = 0;
                    try {
                        
                        // Without a card the model stays null and no 10086 is sent.
                        if  (!resp.data.isNull("card")) {                            
                            TaoLog.Logd("_p", "starting to parse poster scanning json");
                            
                            JSONObject cardObject = resp.data.getJSONObject("card");
                            if (cNumber == 0) {
                                taobaoScanningModel = new KakaScanningModel();
                            }       
                            taobaoScanningModel.shouldUnzipFromJson = false;
                            taobaoScanningModel.json = resp.data.toString();
                            taobaoScanningModel.cardNumber = cardObject.getInt("cardNo");
                            JSONObject content = new JSONObject(cardObject.getString("content"));
                            taobaoScanningModel.imgId = content.getString("imgId");
                            taobaoScanningModel.title = content.getString("title");
                            if (!content.isNull("actionList")) {
                                taobaoScanningModel.actionList = new ArrayList<KakaScanningActionModel>();
                                JSONArray actionList = content
                                        .getJSONArray("actionList");
                                for (short t = 0; t < actionList.length(); ++t) {
                                    if (actionList.isNull(t))
                                        continue;
                                    JSONObject action = actionList
                                            .getJSONObject(t);
                                    KakaScanningActionModel actionObject = new KakaScanningActionModel();
                                    actionObject.cycle = action.getInt("cycle");
                                    actionObject.time = action.getLong("time");
                                    actionObject.delay = action
                                            .getLong("delay");
                                    actionObject.x = action.getInt("x");
                                    actionObject.y = action.getInt("y");
                                    if (!action.isNull("pics")) {
                                        JSONArray picList = action.getJSONArray("pics");
                                        actionObject.picUriList = new ArrayList<String>();
                                        for (short m = 0; m < picList.length(); ++m) {
                                            if(picList.isNull(m))
                                                continue;
                                            actionObject.picUriList.add(picList.getString(m));
                                            TaoLog.Logd("_p", String.format("action pic uri: %1$s", picList.getString(m)));
                                        }
                                    }
                                    actionObject.actionStr = action
                                            .getString("action");
                                    if (actionObject.actionStr == null
                                            || actionObject.actionStr.length() <= 1) {
                                        actionObject.actionContent = null;
                                        actionObject.actionType = null;
                                    }
                                    else{
                                        // The action text is split at its first colon into type
                                        // and content, as in requestPoster2.
                                        int colonPos = actionObject.actionStr.indexOf(":");
                                        actionObject.actionType = actionObject.actionStr.substring(
                                                0, colonPos);
                                        actionObject.actionContent = actionObject.actionStr.substring(
                                                colonPos + 1,
                                                actionObject.actionStr.length());
                                        TaoLog.Logd("_p", String.format("actiont type: %1$s content: %2$s", 
                                                actionObject.actionType,
                                                actionObject.actionContent));                                          
                                    }
                                    if (!action.isNull("titColor"))
                                        actionObject.titleColor = action
                                                .getInt("titColor");
                                    taobaoScanningModel.actionList.add(
                                            actionObject);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // A parse failure discards the model so that no partial result is
                        // delivered.
                        taobaoScanningModel = null;
                        e.printStackTrace();
                    } catch (Exception e) {
                        taobaoScanningModel = null;
                        e.printStackTrace();
                    }
                    // A parsed model is posted as 10086 and returns, so the trailing 10010 is not
                    // sent.
                    if (taobaoScanningModel != null) {
                        if(handler != null){
                            long _tid = Thread.currentThread().getId();
                            TaoLog.Logd("_p", String.format("post scanning model to ui thread from thread: %1$d", _tid));
                            Message msg = new Message();
                            msg.what = 10086;
                            msg.obj = taobaoScanningModel; 
                            handler.sendMessage(msg);                
                            return;
                        }
                    }
                    
                }
                
                // Reached when the reply is unsuccessful, has no card, or fails to parse.
                if (handler != null)
                    handler.sendEmptyMessage(10010);                
            }
        }, "kakaPosterGetFeatureThread").start();
        
        // return 0 as always if '?isSync=false'
        return 0;
        
    }    
    
    
}
