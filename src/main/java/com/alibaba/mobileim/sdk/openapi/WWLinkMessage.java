/*
 * Link message holding a link and a text; toBundle writes both and checkArgs validates both.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.util.Log;

public class WWLinkMessage extends BaseMessage
{
  private static final String TAG = WWLinkMessage.class.getSimpleName();
  private String mLink;
  private String mText;

  public WWLinkMessage()
  {
    this.messageType = 6;
  }

  public void setLink(String paramString) {
    this.mLink = paramString;
  }

  public void setText(String paramString) {
    this.mText = paramString;
  }

  public void toBundle(Bundle paramBundle)
  {
    super.toBundle(paramBundle);
    paramBundle.putString("link_message_link", this.mLink);
    paramBundle.putString("link_message_text", this.mText);
  }

  protected boolean checkArgs()
  {
    boolean bool = false;

    // Both strings must have 1 to 10240 characters. The link is checked first, so when both are
    // invalid only the link failure is logged.
    if ((this.mLink == null) || (this.mLink.length() == 0) || (this.mLink.length() > 10240))
      Log.w(TAG, "checkArgs fail, link invalid");
    else if ((this.mText == null) || (this.mText.length() == 0) || (this.mText.length() > 10240))
      Log.w(TAG, "checkArgs fail, text invalid");
    else {
      bool = true;
    }
    return bool;
  }
}
