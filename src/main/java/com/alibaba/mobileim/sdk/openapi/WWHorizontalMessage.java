/*
 * Message combining an image, a text and a link. setImageBitmap compresses a Bitmap into JPEG
 * bytes held in data. checkArgs checks the image and both strings, and toBundle writes every field
 * under its own key, null values included.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WWHorizontalMessage extends BaseMessage
{
  private static final String TAG = WWHorizontalMessage.class.getSimpleName();
  private String mLink;
  private String mText;
  private String imagePath;
  private byte[] data;

  public WWHorizontalMessage()
  {
    this.messageType = 3;
  }

  public void setImageBitmap(Bitmap paramBitmap)
  {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    try
    {
      localByteArrayOutputStream = new ByteArrayOutputStream();
      // Compresses to JPEG at quality 85. If compress throws, or the bitmap is null, the exception
      // is logged and data keeps its previous value.
      paramBitmap.compress(Bitmap.CompressFormat.JPEG, 85, localByteArrayOutputStream);
      this.data = localByteArrayOutputStream.toByteArray();
    }
    catch(Exception localException){
      localException.printStackTrace();
      Log.w(TAG, localException);
    }
    finally {
      // Closing a ByteArrayOutputStream has no effect, so this only completes the try/finally
      // pattern.
      if(localByteArrayOutputStream != null){
        try {
          localByteArrayOutputStream.close();
        } catch (IOException localIOException2) {
          localIOException2.printStackTrace();
        }

      }
    }
  }

  public void setText(String text)
  {
    this.mText = text;
  }

  public void setLink(String link)
  {
    this.mLink = link;
  }

  public void toBundle(Bundle bundle)
  {
    super.toBundle(bundle);
    bundle.putString("horizotal_message_link", this.mLink);
    bundle.putString("horizotal_message_text", this.mText);
    bundle.putString("horizotal_message_image", this.imagePath);
    bundle.putByteArray("horizotal_message_data", this.data);
  }

  protected boolean checkArgs()
  {
    boolean bool = false;

    // An image is required from either data or imagePath. The bytes are capped at 10485760 (10
    // MiB) and each string at 10240 characters, and link and text must be non-empty. Example: 2000
    // bytes of data with a null imagePath passes the first three checks.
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
    else {
      bool = true;
    }
    return bool;
  }
}
