package com.telvator.bfglib;

/**
 * Implemented by the game and registered with bfgManager.addPauseResumeDelegate, so the game is
 * paused while SDK screens are shown and resumed after.
 */
public interface bfgManagerPauseResumeDelegate
{
	void bfgManagerShouldPauseGame();

	void bfgManagerShouldResumeGame();
}
