/*
 * Application subclass that only runs the parent GameApp's onCreate.
 */
package com.valnotia.popstarlegend.uc;

public class GameApp extends com.weltaria.game.GameApp {
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();

	}
}
