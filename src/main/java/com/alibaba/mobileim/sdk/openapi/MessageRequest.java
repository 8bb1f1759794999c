/*
 * Wraps one BaseMessage in a request and delegates validation to it. It serializes the base
 * request fields, then the message's class name under "object_identify", then the message's own
 * fields.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.util.Log;

public class MessageRequest extends BaseRequest
{
  private static final String TAG = MessageRequest.class.getSimpleName();
  private BaseMessage message;

  public MessageRequest()
  {
  }

  public MessageRequest(BaseMessage paramBaseMessage)
  {
    this.message = paramBaseMessage;
  }

  public void toBundle(Bundle paramBundle)
  {
    // A request built with the no-argument constructor has no message, so it fails here and also
    // in checkArgs.
    if (this.message == null)
      throw new IllegalArgumentException("message is null");
    super.toBundle(paramBundle);

    paramBundle.putString("object_identify", this.message.getClass().getName());
    this.message.toBundle(paramBundle);
  }

  protected boolean checkArgs()
  {
    boolean bool = false;
    if (this.message == null)
      Log.d(TAG, "message is null");
    else
      bool = this.message.checkArgs();
    return bool;
  }
}
