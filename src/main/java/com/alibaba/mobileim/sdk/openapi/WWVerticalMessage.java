/*
 * Message with an image, a title, a link and a text. setImageBitmap stores JPEG bytes in data,
 * checkArgs requires an image source and all three strings, and toBundle writes every field under
 * the "vertical_message_" keys. It has the same checks as WWHorizontalMessage plus a required
 * title.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WWVerticalMessage extends BaseMessage
{
  private static final String TAG = WWVerticalMessage.class.getSimpleName();
  private String imagePath;
  private byte[] data;
  private String mTitle;
  private String mLink;
  private String mText;

  public WWVerticalMessage()
  {
    this.messageType = 4;
  }

  protected boolean checkArgs()
  {
    boolean bool = false;

    // Checks run in order and stop at the first failure. The image must come from data or
    // imagePath, the path may have at most 10240 characters and the bytes at most 10485760. Then
    // link, text and title must each have 1 to 10240 characters. Example: a valid image and link
    // with empty text fails on text and never checks the title.
    if (((this.data == null) || (this.data.length == 0)) && ((this.imagePath == null) || (this.imagePath.length() == 0)))
      Log.w(TAG, "checkArgs fail, all arguments are empty");
    else if ((this.imagePath != null) && (this.imagePath.length() > 10240))
      Log.w(TAG, "checkArgs fail, image path is invalid");
    else if ((this.data != null) && (this.data.length > 10485760))
      Log.w(TAG, "checkArgs fail, content is too large");
    else if ((this.mLink == null) || (this.mLink.length() == 0) || (this.mLink.length() > 10240))
      Log.w(TAG, "checkArgs fail, link invalid");
    else if ((this.mText == null) || (this.mText.length() == 0) || (this.mText.length() > 10240))
      Log.w(TAG, "checkArgs fail, text invalid");
    else if ((this.mTitle == null) || (this.mTitle.length() == 0) || (this.mTitle.length() > 10240))
      Log.w(TAG, "checkArgs fail, title invalid");
    else {
      bool = true;
    }

    return bool;
  }

  public void toBundle(Bundle paramBundle)
  {
    super.toBundle(paramBundle);
    paramBundle.putString("vertical_message_image", this.imagePath);
    paramBundle.putString("vertical_message_link", this.mLink);
    paramBundle.putString("vertical_message_text", this.mText);
    paramBundle.putString("vertical_message_title", this.mTitle);
    paramBundle.putByteArray("vertical_message_data", this.data);
  }

  public void setTitle(String paramString) {
    this.mTitle = paramString;
  }

  public void setLink(String paramString) {
    this.mLink = paramString;
  }

  public void setImageBitmap(Bitmap paramBitmap)
  {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    try
    {
      localByteArrayOutputStream = new ByteArrayOutputStream();
      // Compresses to JPEG at quality 85. On any exception, including a null bitmap, the error is
      // logged and data keeps its previous value.
      paramBitmap.compress(Bitmap.CompressFormat.JPEG, 85, localByteArrayOutputStream);
      this.data = localByteArrayOutputStream.toByteArray();
    }
    catch (Exception localException) {
      localException.printStackTrace();
      Log.w(TAG, localException);
    } finally {
      if (localByteArrayOutputStream != null)
        try {
          localByteArrayOutputStream.close();
        } catch (IOException localIOException2) {
          localIOException2.printStackTrace();
        }
    }
  }

  public void setText(String text)
  {
    this.mText = text;
  }
}
