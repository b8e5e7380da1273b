/*
 * Callback that hands the game view a command code and its raw string data.
 */
package com.melrolio.gameframework;

public interface IGameViewDelegate {
	void onGameView(int cmd, String orgdata);
}
