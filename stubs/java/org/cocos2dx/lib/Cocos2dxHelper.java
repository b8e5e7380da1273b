/*
 * Stand-in for the cocos2d-x engine's audio helper. Audio is a device: this prints and remembers
 * what it was asked to play.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper {
	public static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

	public static void playBackgroundMusic(String path, boolean isLoop) {
		play("playBackgroundMusic(" + path + ", " + isLoop + ")");
	}

	public static void playEffect(String path, boolean isLoop) {
		play("playEffect(" + path + ", " + isLoop + ")");
	}

	private static void play(String request) {
		System.out.println("engine: " + request);
		played.add(request);
	}
}
