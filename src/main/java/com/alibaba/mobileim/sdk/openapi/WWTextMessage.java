/*
 * Plain text message: checkArgs accepts text of 1 to 10240 characters, and toBundle writes it
 * under "text_message_text".
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.util.Log;

public class WWTextMessage extends BaseMessage
{
  private static final String TAG = WWTextMessage.class.getSimpleName();
  private String text;

  public WWTextMessage()
  {
    this.messageType = 1;
  }

  public void toBundle(Bundle paramBundle) {
    super.toBundle(paramBundle);
    paramBundle.putString("text_message_text", this.text);
  }

  protected boolean checkArgs()
  {
    boolean bool = false;

    // Null and empty text fail the same check; exactly 10240 characters still passes, while 10241
    // fails.
    if ((this.text == null) || (this.text.length() == 0))
      Log.w(TAG, "message content empty");
    else if (this.text.length() > 10240) {
      Log.w(TAG, "message content is too long");
    } else
      bool = true;
    return bool;
  }

  public void setText(String text)
  {
    this.text = text;
  }
}
