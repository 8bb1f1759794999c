/*
 * Declares one callback, onError, that is passed an integer error code.
 */
package android.taobao.nativewebview;

public interface NativeWebviewSSLErrorListener {
		abstract void onError(int errorCode);
}
