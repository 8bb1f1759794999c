/*
 * Base for message payloads: subclasses set messageType, validate in checkArgs, and extend
 * toBundle to add their fields.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;

public abstract class BaseMessage
{
  protected int messageType;

  protected abstract boolean checkArgs();

  public void toBundle(Bundle paramBundle)
  {
    if (paramBundle == null) {
      throw new IllegalArgumentException("bundle null");
    }
    paramBundle.putInt("message_type", this.messageType);
  }
}
