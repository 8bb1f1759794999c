/*
 * Starts an explicitly named activity in another app's package, passing the caller's extras plus
 * the sender type, the caller's package name, a version number and a checksum. The checksum is an
 * MD5 digest of the package name followed by the sender type, written as lowercase hex by toHex.
 * send returns false for a null context, an empty sender type or a target activity that is not
 * installed, and true once the activity has been started.
 */
package com.alibaba.mobileim.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Sends shared content to the mobileim app's share receiver.
 */
public class ShareSender {
	private static final String TAG = ShareSender.class.getSimpleName();
	
	public static boolean send(Context context, String fromAPPType, Bundle paramBundle,
			int fromAppVersion) {
		if(context == null || TextUtils.isEmpty(fromAPPType)) {
			Log.w(TAG, "send fail, invalid arguments");
			return false;
		}
		
        Intent intent = new Intent();
        intent.setClassName("com.alibaba.mobileim", "com.alibaba.mobileim.ui.sharereceive.ThridAppShareReceiveActivity");
        // The caller's bundle goes in first, so the fixed extras put after it replace any keys of
        // the same name.
        if (paramBundle != null)
            intent.putExtras(paramBundle);
        
        intent.putExtra("message_from", fromAPPType);
        intent.putExtra("message_packagename", context.getPackageName());
        intent.putExtra("message_sdk_version", fromAppVersion);
        intent.putExtra("message_check_sum", computeChecksum(context.getPackageName(), fromAPPType));
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only ActivityNotFoundException is caught, which is what happens when the target app is
        // absent.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        	Log.w(TAG, ex);
            return false;
        }
        
        return true;
	}
	
	private static String computeChecksum(String packageName, String fromAPPType) {
		StringBuffer sb = new StringBuffer();
	    if (packageName != null)
	        sb.append(packageName);
	    sb.append(fromAPPType);
	    // String concatenation turns a null package name into "null" before hashing.
	    String str = packageName + fromAPPType;
	    
	    return md5(str);
	}
	
	/**
	 * Returns null for null input or when no MD5 provider exists; getBytes uses the platform
	 * default charset.
	 */
	private static String md5(String str) {
		if (str == null)
			return null;
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(str.getBytes());
			byte[] digestBytes = digest.digest();
			return toHex(digestBytes);
		} catch (NoSuchAlgorithmException e) {
			Log.w(TAG, e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	private static String toHex(byte[] bytes) {

        final StringBuilder hex = new StringBuilder(2 * bytes.length);

        for (int pos = 0; pos < bytes.length; pos++) {
            // Each byte becomes two hex digits, high nibble first, and the masks prevent sign
            // extension; for example byte -91 (0xA5) gives "a5", so a 16-byte digest gives 32
            // characters.
            hex.append(HEX_DIGITS[(bytes[pos] & 0xF0) >>> 4]).append(HEX_DIGITS[bytes[pos] & 0x0F]);

        }

        return hex.toString();
    }
}
