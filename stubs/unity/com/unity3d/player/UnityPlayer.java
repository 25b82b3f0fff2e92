// Stand-in for Unity's UnityPlayer: UnitySendMessage keeps and prints what the plug-in sends the game.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	/** Each message sent, as {gameObject, method, param}. */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String param) {
		messages.add(new String[] { gameObject, method, param });
		System.out.println("Unity <- " + gameObject + "." + method + "(" + param + ")");
	}
}
