package com.alibaba.mobileim.sdk.openapi;

import android.content.Context;

/**
 * Creates the sender that hands requests to the messenger app.
 */
public class IMApiFactory
{
  public static ApiSender createApi(Context paramContext, String paramString, boolean paramBoolean)
  {
    // Each call makes a new sender; the arguments pass through unchanged.
    return new IMApiSender(paramContext, paramString, paramBoolean);
  }
}
