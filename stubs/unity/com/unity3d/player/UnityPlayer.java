package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which a Unity project brings: it holds the game's activity and
 * prints each message sent to a game object instead of handing it to the game's scripts.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String args)
    {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + args + ")");
    }
}
