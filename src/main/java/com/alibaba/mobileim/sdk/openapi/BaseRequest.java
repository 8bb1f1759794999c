/*
 * Base for requests: toBundle writes the request id and command type, and subclasses add payload
 * fields and validation through checkArgs.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;

public abstract class BaseRequest
{
  private int commandType;
  private String requestId;

  protected abstract boolean checkArgs();

  public void toBundle(Bundle paramBundle)
  {
    paramBundle.putString("wwapi_basereq_id", this.requestId);
    paramBundle.putInt("wwapi_command_type", this.commandType);
  }

  public void setRequestId(String paramString) {
    this.requestId = paramString;
  }
}
