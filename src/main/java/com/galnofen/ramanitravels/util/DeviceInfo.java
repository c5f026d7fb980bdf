package com.galnofen.ramanitravels.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DeviceInfo {

	/** The amount rounded to two decimals, halves up. */
	public static double roundOff(double amount) {
		return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
