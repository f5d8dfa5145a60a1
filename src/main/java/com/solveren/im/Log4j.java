/*
 * Wraps Android logging so that messages and stack traces appear only when the config from
 * SEIMSdk.getConfigInstance() reports debug mode. It also reports whether external storage is
 * mounted.
 */
package com.solveren.im;

import android.os.Environment;
import android.util.Log;

public class Log4j {

    public static void configure() {
    }

    public static boolean hasSDCard() {
        // Returns true only for the fully mounted state; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    public static void debug(String message) {
        // Read on every call, so switching debug on or off applies to the very next message.
        if (SEIMSdk.getConfigInstance().isDebug()==false)return;
        Log.i("SEIMSdk--Log4j--", message);
    }

    public static void info(String message) {
        if (SEIMSdk.getConfigInstance().isDebug()==false)return;
        Log.i("SEIMSdk--Log4j--", message);
    }

    public static void printStackTrace(Exception e) {
        if (SEIMSdk.getConfigInstance().isDebug()==false)return;
        e.printStackTrace();
    }
}
