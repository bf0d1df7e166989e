package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves: each message meant for
 * the Unity scene is logged under TAG as object.method(argument).
 */
public class UnityPlayer
{
	public static final String TAG = "UnitySendMessage";

	public static void UnitySendMessage(String gameObject, String method, String argument)
	{
		Log.i(TAG, gameObject + "." + method + "(" + argument + ")");
	}
}
