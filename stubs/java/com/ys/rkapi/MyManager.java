/*
 * Stand-in (stubs/, see README) for the kiosk board's system API, a device that is not rebuilt
 * here: there is no board service to bind, and the serial is the one Android reports.
 */
package com.ys.rkapi;

import android.content.Context;
import android.os.Build;

public class MyManager {
    private static MyManager instance;

    private MyManager() {
    }

    public static synchronized MyManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyManager();
        }
        return instance;
    }

    /** The board's service is not there to bind: nothing to do. */
    public void bindAIDLService(Context context) {
    }

    public void unBindAIDLService(Context context) {
    }

    /** The serial Android reports; apps without the privilege to read it get Build.SERIAL ("unknown"). */
    @SuppressWarnings("deprecation")
    public String getSn() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }
}
