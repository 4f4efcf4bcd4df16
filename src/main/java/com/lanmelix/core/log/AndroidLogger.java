/*
 * Implements ILogger on android.util.Log under the tag fixed at construction; e and error both log
 * at error level, and only e passes a throwable.
 */
package com.lanmelix.core.log;

import android.util.Log;

/**
 * Writes to the Android log under one tag.
 */
public final class AndroidLogger implements ILogger {

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void d(String message) {
        Log.d(tag, message);
    }

    @Override
    public void e(Throwable throwable, String message) {
        Log.e(tag, message, throwable);
    }

    @Override
    public void error(String message) {
        Log.e(tag, message);
    }
}
