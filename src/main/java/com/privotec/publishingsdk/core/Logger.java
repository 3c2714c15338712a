/*
 * Writes each message to Android's debug log with the level appended, e.g. "start (level 2)".
 */
package com.privotec.publishingsdk.core;

import android.util.Log;

public class Logger
{
    public void log(String tag, String message, int level)
    {
        Log.d(tag, message + " (level " + level + ")");
    }
}
