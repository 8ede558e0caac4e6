/*
 * Forwards the bike API's debug messages to Android's Log.d unchanged.
 */
package com.cynovia.xbikeapi;

import android.util.Log;

/**
 * Debug log of the bike API.
 */
class ADLog
{
    static void d(String tag, String message)
    {
        Log.d(tag, message);
    }
}
