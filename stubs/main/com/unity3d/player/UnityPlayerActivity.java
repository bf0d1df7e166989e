package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which no registry serves: an Activity and no
 * more.
 */
public class UnityPlayerActivity extends Activity
{
}
