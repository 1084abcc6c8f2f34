// Stand-in for the Unity engine's player: UnitySendMessage logs, under the tag "Unity", what would reach the game's scripts.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String parameter) {
		Log.i("Unity", gameObject + "." + method + "(" + parameter + ")");
	}
}
