/*
 * Runnable that requests a protocol response using the stored context. A response with status 0
 * and a payload triggers NetWorkReceiver.onProtocolReceived under NetWorkReceiver.lock. Every
 * response is then passed to ProtocolManager.handleResponse, including a null or failed one.
 */
package com.taobao.security;

import android.content.Context;
import android.content.ContextWrapper;

import com.taobao.securityjni.data.ProtocolResponse;

final class ReceiverTask
  implements Runnable
{
  final NetWorkReceiver receiver;
  private Context context;

  public ReceiverTask(NetWorkReceiver paramNetWorkReceiver, Context paramContext)
  {
    this.receiver = paramNetWorkReceiver;
    this.context = paramContext;
  }

  @Override
  public final void run() {
    // The context must be a ContextWrapper, such as an Activity or Application, or this cast
    // throws ClassCastException.
    ProtocolResponse localResponse = ProtocolManager.requestProtocol((ContextWrapper)this.context);

    if ((localResponse != null) && (localResponse.status == 0) && (localResponse.payload != null)) {
      synchronized (NetWorkReceiver.lock) {
        NetWorkReceiver.onProtocolReceived();
      }
    }
    ProtocolManager.handleResponse(localResponse, (ContextWrapper)this.context);
  }
}
