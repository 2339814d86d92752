/*
 * Sends debug logs; String.valueOf turns a null message into "null".
 */
package com.obreren.gold.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }
}
