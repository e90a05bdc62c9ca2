package com.weldaza.fma.settings;

/**
 * Plain mutable statics; any code may change them at runtime.
 */
public class FeatureFlags
{
	// Global switches that toggle app features on or off.

	public static boolean legacyMode = false;

	public static boolean featureEnabled = true;
	public static boolean exchangeCardsEnabled = true;
}
