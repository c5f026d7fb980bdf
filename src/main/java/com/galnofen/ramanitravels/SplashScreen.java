package com.galnofen.ramanitravels;

/**
 * Holds the device id that RegistrationActivity reads at start.
 */
public class SplashScreen {

	/** The device id. */
	public static String deviceId;
}
