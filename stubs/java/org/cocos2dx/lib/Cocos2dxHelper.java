/*
 * Stand-in for the game engine's Java helper (cocos2d-x): the engine's sound player is not part of
 * this project, so an effect plays nothing (a missing sound file comes in as a null path).
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void playEffectWithPitch(String path, float pitch, float pan, float gain, float volume) {
	}
}
