package com.melrolio.BattleShip.downjoy;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
