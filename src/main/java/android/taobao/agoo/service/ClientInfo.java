/*
 * Holds per-client settings (app key, version, token, device id, package path, flags, mode and a
 * config map) and owns a MsgCenter.
 */
package android.taobao.agoo.service;

import android.taobao.push.MsgCenter;

import java.io.Serializable;
import java.util.HashMap;

public class ClientInfo implements Serializable, Cloneable {
    String appKey;
    String appVersion;
    String token;
    String deviceID;
    String packagePath;
    boolean register = false;
    boolean deviceManager = true;
    int mode = 0;
    HashMap<String, String> config;

    MsgCenter msgCenter;

    /**
     * Destroys the MsgCenter if present and clears the reference, so a second call does nothing.
     */
    void destroy() {
        if (msgCenter != null)
            msgCenter.destroy();
        msgCenter = null;
    }

    private static final long serialVersionUID = -2776032927910660380L;

    /**
     * Object.clone is shallow, so the copy shares the same config map and MsgCenter.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "packagePath" + packagePath + "--" + appKey + "appKey" + "--mode" + mode + "--config"
                + config.toString();
    }
}
