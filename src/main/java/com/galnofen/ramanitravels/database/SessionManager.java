package com.galnofen.ramanitravels.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session: the user, the journey being booked and the switches that the service sends, kept in
 * SharedPreferences. The preferences are opened when a member is called, so a screen may create it
 * before it has its context.
 */
public class SessionManager {

	public static final String PREF_NAME = "RamaniTravelsSession";

	public static final String KEY_SESSION_ID = "SessionId";
	/** Comma-separated "0"/"1" switches; place 0 is Skip, place 1 the end of the slideshow. */
	public static final String KEY_FEATURE_FLAGS = "FeatureFlags";
	/** Comma-separated "0"/"1" switches; place 1 is the payment screen, 5 booking, 13 a row per seat. */
	public static final String KEY_APP_SETTINGS = "AppSettings";
	public static final String KEY_LOGIN_ID = "LoginId";
	public static final String KEY_LOGIN_NAME = "LoginName";
	public static final String KEY_USER_ID = "UserId";
	public static final String KEY_IS_LOGGED_IN = "IsLoggedIn";
	public static final String KEY_USER_NAME = "UserName";
	public static final String KEY_USER_PHONE_NO = "UserPhoneNo";
	public static final String KEY_USER_EMAIL_ID = "UserEmailId";
	/** 2 for a return journey, anything else one-way. */
	public static final String KEY_JOURNEY_TYPE = "JourneyType";
	/** Journey dates as dd-MM-yyyy. */
	public static final String KEY_ONWARD_JOURNEY_DATE = "OnwardJourneyDate";
	public static final String KEY_RETURN_JOURNEY_DATE = "ReturnJourneyDate";
	public static final String KEY_SURCHARGE_FLAG = "SurchargeFlag";
	public static final String KEY_PASSENGER_NAME = "PassengerName";
	public static final String KEY_PHONE_NO = "PhoneNo";
	public static final String KEY_EMAIL_ID = "EmailId";
	public static final String KEY_FROM_CITY_ID = "FromCityId";
	public static final String KEY_FROM_CITY_NAME = "FromCityName";
	public static final String KEY_TO_CITY_ID = "ToCityId";
	public static final String KEY_TO_CITY_NAME = "ToCityName";

	/** Until the service sends its own, every switch is on, so that a new install starts. */
	private static final String DEFAULT_FEATURE_FLAGS = "1,1";
	private static final String DEFAULT_APP_SETTINGS = "1,1,1,1,1,1,1,1,1,1,1,1,1,1";

	private final Context context;

	public SessionManager(Context context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private String text(String key) {
		return preferences().getString(key, "");
	}

	private int number(String key) {
		return preferences().getInt(key, 0);
	}

	public int getSessionId() {
		return number(KEY_SESSION_ID);
	}

	public String getFeatureFlags() {
		return preferences().getString(KEY_FEATURE_FLAGS, DEFAULT_FEATURE_FLAGS);
	}

	public String getAppSettings() {
		return preferences().getString(KEY_APP_SETTINGS, DEFAULT_APP_SETTINGS);
	}

	public int getLoginId() {
		return number(KEY_LOGIN_ID);
	}

	public String getLoginName() {
		return text(KEY_LOGIN_NAME);
	}

	public int getUserId() {
		return number(KEY_USER_ID);
	}

	public boolean isLoggedIn() {
		return preferences().getBoolean(KEY_IS_LOGGED_IN, false);
	}

	public String getUserName() {
		return text(KEY_USER_NAME);
	}

	public String getUserPhoneNo() {
		return text(KEY_USER_PHONE_NO);
	}

	public String getUserEmailId() {
		return text(KEY_USER_EMAIL_ID);
	}

	public int getJourneyType() {
		return number(KEY_JOURNEY_TYPE);
	}

	public void setJourneyType(int journeyType) {
		preferences().edit().putInt(KEY_JOURNEY_TYPE, journeyType).apply();
	}

	public String getOnwardJourneyDate() {
		return text(KEY_ONWARD_JOURNEY_DATE);
	}

	public String getReturnJourneyDate() {
		return text(KEY_RETURN_JOURNEY_DATE);
	}

	public String getSurchargeFlag() {
		return text(KEY_SURCHARGE_FLAG);
	}

	public String getPassengerName() {
		return text(KEY_PASSENGER_NAME);
	}

	public String getPhoneNo() {
		return text(KEY_PHONE_NO);
	}

	public String getEmailId() {
		return text(KEY_EMAIL_ID);
	}

	/**
	 * Keeps the contact details of the last booking, which the payment screen fills in next time.
	 * The payment screen passes false as the first argument; nothing here reads it.
	 */
	public void saveContactDetails(boolean loggedIn, String passengerName, String phoneNo,
			String emailId) {
		preferences().edit().putString(KEY_PASSENGER_NAME, passengerName)
				.putString(KEY_PHONE_NO, phoneNo).putString(KEY_EMAIL_ID, emailId).apply();
	}

	public int getFromCityId() {
		return number(KEY_FROM_CITY_ID);
	}

	public String getFromCityName() {
		return text(KEY_FROM_CITY_NAME);
	}

	public int getToCityId() {
		return number(KEY_TO_CITY_ID);
	}

	public String getToCityName() {
		return text(KEY_TO_CITY_NAME);
	}
}
