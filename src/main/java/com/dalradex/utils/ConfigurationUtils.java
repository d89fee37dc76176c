/*
 * Shared constants: store page addresses, ad unit identifiers for two mediation banners and an
 * interstitial, screen titles for analytics and a support contact address.
 */
package com.dalradex.utils;

public class ConfigurationUtils {
	/**
	 * These two are public but not final, so any code can reassign them at run time.
	 */
	public static String MARKET_URL = "market://details?id=com.dalradex";
	public static String GOOGLE_PLAY_URL = "http://play.google.com/store/apps/details?id=com.dalradex";
	public static final String ADMOB_GAME_RESULT_MEDIATION_BANNER = "YOUR_ADMOB_GAME_RESULT_BANNER_ID";
	public static final String ADMOB_MAIN_MENU_MEDIATION_BANNER = "YOUR_ADMOB_MAIN_MENU_BANNER_ID";
	public static final String ADMOB_MEDIATION_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_ID";
	
	public static final String ANALYTICS_MAIN_MENU_TITLE = "MainMenu";
	public static final String ANALYTICS_SINGLE_PLAYER_TITLE = "SinglePlayer";
	public static final String ANALYTICS_MULTIPLAYER_TITLE = "Multiplayer";
	
	public static final String SUPPORT_MAIL = "support@mail.example";
}
