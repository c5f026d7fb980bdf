package com.galnofen.ramanitravels.database;

import android.content.Context;

/**
 * The journey that the user picked for the return trip: DBHelper's getters over its own table.
 */
public class DBSelectJourney extends DBHelper {

	public DBSelectJourney(Context context) {
		super(context, TABLE_RETURN_JOURNEY);
	}
}
