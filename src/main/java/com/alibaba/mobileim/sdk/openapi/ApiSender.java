/*
 * Contract for sending a request plus signature and version checks.
 */
package com.alibaba.mobileim.sdk.openapi;

public abstract interface ApiSender
{
  public abstract int send(BaseRequest paramBaseRequest);

  public abstract boolean checkSignature();

  public abstract boolean checkVersion();
}
