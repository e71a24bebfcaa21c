/*
 * Stand-in for the Unity engine's UnityPlayer, which a Unity game brings at run time: only the two
 * members that com.brameno.unity.Plugin uses. UnitySendMessage prints each message and keeps it in
 * messages, where the example and the tests read it. Never packed into the library's jar.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message received, as {gameObject, method, payload}. */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

	/**
	 * Reaches no GameObject here, unlike Unity, which invokes the named script method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String payload) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + payload + ")");
		messages.add(new String[] {gameObject, method, payload});
	}
}
