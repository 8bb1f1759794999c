/*
 * Image message whose content is raw bytes, a path, or both, plus an optional MIME type. toBundle
 * writes all three fields, and checkArgs checks only the image.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.util.Log;

public class WWImageMessage extends BaseMessage
{
  private static final String TAG = WWImageMessage.class.getSimpleName();
  private byte[] data;
  private String imagePath;
  private String mimeType;

  public WWImageMessage()
  {
    this.messageType = 2;
  }

  public void setData(byte[] paramArrayOfByte) {
    this.data = paramArrayOfByte;
  }

  public void setImagePath(String paramString) {
    this.imagePath = paramString;
  }

  public void setMimeType(String paramString) {
    this.mimeType = paramString;
  }

  public void toBundle(Bundle paramBundle)
  {
    super.toBundle(paramBundle);
    paramBundle.putByteArray("image_message_data", this.data);
    paramBundle.putString("image_message_path", this.imagePath);
    paramBundle.putString("image_message_mime", this.mimeType);
  }

  protected boolean checkArgs()
  {
    boolean bool = false;

    // Rejects the message when data and imagePath are both null or empty, when the path exceeds
    // 10240 characters, or when the bytes exceed 10485760. mimeType is never checked. Example:
    // empty data with the path "a.jpg" passes.
    if (((this.data == null) || (this.data.length == 0)) && ((this.imagePath == null) || (this.imagePath.length() == 0)))
      Log.w(TAG, "checkArgs fail, all arguments are empty");
    else if ((this.imagePath != null) && (this.imagePath.length() > 10240))
      Log.w(TAG, "checkArgs fail, image path is invalid");
    else if ((this.data != null) && (this.data.length > 10485760))
      Log.w(TAG, "checkArgs fail, content is too large");
    else {
      bool = true;
    }

    return bool;
  }
}
