/*
 * Sends a request to a fixed target package after checking that package's installed signature and
 * the request's arguments, and returns an integer status code. send reads the cached
 * signatureVerified flag and calls checkSignature only until one check succeeds. checkSignature
 * loads the package's signatures and verifySignatures compares them, or skips the comparison when
 * ignoreSignature is set. The request is then validated with checkArgs, written into a fresh
 * Bundle and handed to ShareSender. checkVersion stands apart and is not called by send.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.mobileim.sdk.share.ShareSender;

public class IMApiSender
  implements ApiSender
{
  private static final String TAG = IMApiSender.class.getSimpleName();
  private String appId;
  private Context mContext;
  private boolean ignoreSignature;
  /**
   * Set once a signature check passes or is ignored, and never cleared in this class, so later
   * sends skip the package lookup.
   */
  private boolean signatureVerified;

  protected IMApiSender(Context paramContext, String paramString, boolean paramBoolean)
  {
    this.mContext = paramContext;
    this.appId = paramString;
    this.ignoreSignature = paramBoolean;
  }

  /**
   * Returns 0 on success, -1 when the signature check fails, -2 when checkArgs rejects the
   * request, and -3 when ShareSender.send returns false. Arguments are checked before toBundle, so
   * message toBundle code can rely on fields that checkArgs has accepted.
   */
  public int send(BaseRequest paramBaseRequest)
  {
	if(!this.signatureVerified && !checkSignature()){
		Log.w(TAG, "sendReq failed for wx app signature check failed");
		return -1;
	} else {
		if(!paramBaseRequest.checkArgs()) {
			Log.w(TAG, "sendReq failed for checkArgs failed");
			return -2;
		} else {
			Bundle localBundle = new Bundle();
			paramBaseRequest.toBundle(localBundle);
			// 270 is the same value that checkVersion requires as the minimum versionCode.
			boolean bool = ShareSender.send(this.mContext, this.appId, localBundle, 270);
	        return !bool ? -3 : 0;
		}
	}
  }

  public boolean checkSignature()
  {
    boolean bool = false;
    try
    {
      // Flag 64 is GET_SIGNATURES, which fills PackageInfo.signatures; if the package is not
      // installed, NameNotFoundException is caught and the result stays false.
      PackageInfo localPackageInfo = this.mContext.getPackageManager().getPackageInfo("com.alibaba.mobileim", 64);
      if (localPackageInfo != null) {
        bool = verifySignatures(localPackageInfo.signatures);
      }
    } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
      localNameNotFoundException.printStackTrace();
    }
    return bool;
  }

  public boolean checkVersion()
  {
    boolean bool = false;
    try {
      PackageInfo localPackageInfo = this.mContext.getPackageManager().getPackageInfo("com.alibaba.mobileim", 0);
      if(localPackageInfo != null){
        int i = localPackageInfo.versionCode;
        // True only when the installed versionCode is at least 270; for example, 270 passes and
        // 269 fails.
        bool = 270 <= i;
      }
    } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
      localNameNotFoundException.printStackTrace();
    }
    return bool;
  }

  /**
   * Returns true when any non-null signature's hex form equals the embedded constant, or whenever
   * ignoreSignature is set. A null or empty array yields false.
   */
  private boolean verifySignatures(Signature[] paramArrayOfSignature) {
    boolean bool = true;
    if (this.ignoreSignature) {
      Log.d(TAG, "ignore signature");
      this.signatureVerified = bool;
    }
    else {
      if (paramArrayOfSignature != null) {
        int i = paramArrayOfSignature.length;
        for(int j = 0;j < i;j++){
          Signature localSignature = paramArrayOfSignature[j];
          if((localSignature != null) 
        		  && ("3082022b30820194a00302010202044c7232f2300d06092a864886f70d010105050030593111300f060355040813087a68656a69616e673111300f0603550407130868616e677a686f753110300e060355040a1307616c6962616261310f300d060355040b1306616c6979756e310e300c06035504031305616c6977773020170d3130303832333038333630325a180f32313130303733303038333630325a30593111300f060355040813087a68656a69616e673111300f0603550407130868616e677a686f753110300e060355040a1307616c6962616261310f300d060355040b1306616c6979756e310e300c06035504031305616c69777730819f300d06092a864886f70d010101050003818d0030818902818100abd42ebef34927a6c58535563fbd06debadaef61b2f2100cc145c456ef2cb6875e82b278e3d7d57686a91d713e572df4652938868a9d12ce41bee1b072bc5fc2f8a6937df00bb93a5e89d4e65a03b6892ca9d9c829fdff00f94067d9948f8b19170aaa7e8a7dcf4a1714d5636f2ba8a6d9ac7379e324207f8e5a1c15291d8ae70203010001300d06092a864886f70d010105050003818100a6c4cdc7508b96c6a59a0f6c3d6e9437cac4ab1c7802c5484f708519b19f79dafb681283c4789ab8d6cf06329e8e165641ffcb7f28f1260c7226c1fc1c0c3d84c6d526e95d39c49f63d0a5190c1cae483a43f280285d27019013e48a4ee10cf7a8ab79218b1390bced96d4637ba65245a0a6424e496f9b1aeaf68c64d2bfa9ec".equals(localSignature.toCharsString())))
          {
            this.signatureVerified = true;
            return bool;
          }
        }
      }
      bool = false;
    }
    return bool;
  }
}
