/*
 * Holds a single object for hand-off to one Activity class in static fields. setObject stores the
 * object together with its target class and ignores the call if either is null. getObject returns
 * the object only for that exact Class instance, not a subclass. flushPool empties the slot.
 */
package com.cyrarex.kaka.catchme;

import android.app.Activity;

public final class CMObjectPool {
    
    static Object pool = null;
    static Class<? extends Activity> recvClass = null;
    
    public static void setObject(Object o, Class<? extends Activity> cls) {
        if (o == null || cls == null) {
            return;
        }
        recvClass = cls;
        pool = o;
    }
    public static Object getObject(Class<? extends Activity> cls) {
        if (cls == recvClass) {    
            return pool;
        }
        return null;
    }
    public static void flushPool() {
        pool = null;
        recvClass = null;
    }

    public static String getObjectClassName() {
        return (pool == null) ? null : pool.getClass().toString();
    }
}
