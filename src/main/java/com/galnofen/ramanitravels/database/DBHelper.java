/*
 * Opens one SQLite database holding banner images, wish messages and two journey tables with
 * identical columns, and reads them back. The table passed to the constructor picks which journey
 * table every getter reads: the public constructor binds the onward table, while a subclass can
 * bind another. Each getter runs its own single-row query through text, so reading many fields
 * means many queries. Numeric getters parse that text and fall back to 0 when no row is stored.
 */
package com.galnofen.ramanitravels.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnofen.ramanitravels.model.BannerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the banners of the slideshow with their wish messages, and the journey that
 * the user picked for the onward trip (one row of TABLE_ONWARD_JOURNEY, a column for each getter).
 * DBSelectJourney reads the return trip from a table of the same columns.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "ramanitravels.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_BANNER = "banner";
	public static final String TABLE_BANNER_TEXT = "banner_text";
	public static final String TABLE_ONWARD_JOURNEY = "onward_journey";
	public static final String TABLE_RETURN_JOURNEY = "return_journey";

	/**
	 * Amounts are kept as text, as the service sends them. SeatList is "seat,gender|…";
	 * ServiceTaxList and RoundUpList are ",amount,amount…" in seat order; SeatDetails is
	 * "seat,gender,tax,roundUp,tax+roundUp#…".
	 */
	private static final String JOURNEY_COLUMNS = "(ReferenceNo TEXT, ScheduleId INTEGER,"
			+ " TotalSeats INTEGER, SeatList TEXT, SeatDetails TEXT, SeatStringPara TEXT,"
			+ " SeatBlockKey TEXT, GenderList TEXT, ServiceTaxList TEXT, RoundUpList TEXT,"
			+ " BaseFare TEXT, Gst TEXT, TotalAmount TEXT, Surcharge TEXT, OfferAmount REAL,"
			+ " OfferId INTEGER, OperatorId INTEGER, OperatorName TEXT, BusTypeId INTEGER,"
			+ " BusTypeName TEXT, BusDescription TEXT, RouteId INTEGER, RouteName TEXT,"
			+ " RouteTimeId INTEGER, ServiceDetails TEXT, FromCityName TEXT, ToCityName TEXT,"
			+ " DepartureTime TEXT, ArrivalTime TEXT, BoardingPointId INTEGER,"
			+ " BoardingPointName TEXT, BoardingPointTime TEXT, DroppingPointId INTEGER,"
			+ " DroppingPointName TEXT, DroppingPointTime TEXT, ServiceChargeAmount TEXT,"
			+ " ServiceChargeType TEXT, OtherChargeAmount TEXT, OtherChargeType TEXT,"
			+ " AdditionalChargeAmount TEXT, AdditionalChargeType TEXT)";

	/**
	 * The table that every journey getter reads, fixed for the life of the object.
	 */
	private final String journeyTable;

	public DBHelper(Context context) {
		this(context, TABLE_ONWARD_JOURNEY);
	}

	/**
	 * Protected so that only subclasses can point the getters at another table; every instance
	 * shares the same database file and version.
	 */
	protected DBHelper(Context context, String journeyTable) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.journeyTable = journeyTable;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All four tables are created together on first open, so the return table exists even when
		// only one-way trips are booked.
		db.execSQL("CREATE TABLE " + TABLE_BANNER + " (image BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_BANNER_TEXT + " (wish_message TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_ONWARD_JOURNEY + " " + JOURNEY_COLUMNS);
		db.execSQL("CREATE TABLE " + TABLE_RETURN_JOURNEY + " " + JOURNEY_COLUMNS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The banner images, in the order they were stored. */
	public List<BannerItem> getBanners() {
		List<BannerItem> banners = new ArrayList<BannerItem>();
		// Ordering by rowid returns the banners in insertion order.
		Cursor cursor = getReadableDatabase().query(TABLE_BANNER, new String[] { "image" }, null,
				null, null, null, "rowid");
		// An empty table yields an empty list, not null.
		while (cursor.moveToNext()) {
			BannerItem banner = new BannerItem();
			banner.image = cursor.getBlob(0);
			banners.add(banner);
		}
		cursor.close();
		return banners;
	}

	/** The wish messages, in the order they were stored. */
	public List<BannerItem> getBannerTexts() {
		List<BannerItem> texts = new ArrayList<BannerItem>();
		// Uses the same rowid ordering as getBanners, so callers can match images and messages by
		// index.
		Cursor cursor = getReadableDatabase().query(TABLE_BANNER_TEXT,
				new String[] { "wish_message" }, null, null, null, null, "rowid");
		while (cursor.moveToNext()) {
			BannerItem text = new BannerItem();
			text.wishMessage = cursor.getString(0);
			texts.add(text);
		}
		cursor.close();
		return texts;
	}

	/** The column of the picked journey, or null when none is stored. */
	private String text(String column) {
		// The limit "1" means only one row is read, and no order is given; with an empty table the
		// cursor has no rows.
		Cursor cursor = getReadableDatabase().query(journeyTable, new String[] { column }, null,
				null, null, null, null, "1");
		try {
			// getString on an INTEGER or REAL column returns its text form, which the numeric
			// helpers then parse; with no row, null is returned.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private int number(String column) {
		String value = text(column);
		// No row, or a stored NULL, gives 0; text that is not a whole number, such as "12.5",
		// makes parseInt throw NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value);
	}

	/**
	 * Each getter queries afresh, so it reflects whatever row is stored at the time of the call.
	 */
	public String getReferenceNo() {
		return text("ReferenceNo");
	}

	public int getScheduleId() {
		return number("ScheduleId");
	}

	public int getTotalSeats() {
		return number("TotalSeats");
	}

	public String getSeatList() {
		return text("SeatList");
	}

	public String getSeatDetails() {
		return text("SeatDetails");
	}

	public String getSeatStringPara() {
		return text("SeatStringPara");
	}

	public String getSeatBlockKey() {
		return text("SeatBlockKey");
	}

	public String getGenderList() {
		return text("GenderList");
	}

	public String getServiceTaxList() {
		return text("ServiceTaxList");
	}

	public String getRoundUpList() {
		return text("RoundUpList");
	}

	public String getBaseFare() {
		return text("BaseFare");
	}

	public String getGst() {
		return text("Gst");
	}

	/**
	 * Amounts such as this stay as stored text, so callers do their own parsing.
	 */
	public String getTotalAmount() {
		return text("TotalAmount");
	}

	public String getSurcharge() {
		return text("Surcharge");
	}

	public double getOfferAmount() {
		String value = text("OfferAmount");
		// OfferAmount is a REAL column, so a stored 50 reads back as "50.0"; parseDouble accepts
		// that, where number() would throw.
		return value == null ? 0 : Double.parseDouble(value);
	}

	public int getOfferId() {
		return number("OfferId");
	}

	public int getOperatorId() {
		return number("OperatorId");
	}

	public String getOperatorName() {
		return text("OperatorName");
	}

	public int getBusTypeId() {
		return number("BusTypeId");
	}

	public String getBusTypeName() {
		return text("BusTypeName");
	}

	public String getBusDescription() {
		return text("BusDescription");
	}

	public int getRouteId() {
		return number("RouteId");
	}

	public String getRouteName() {
		return text("RouteName");
	}

	public int getRouteTimeId() {
		return number("RouteTimeId");
	}

	public String getServiceDetails() {
		return text("ServiceDetails");
	}

	public String getFromCityName() {
		return text("FromCityName");
	}

	public String getToCityName() {
		return text("ToCityName");
	}

	public String getDepartureTime() {
		return text("DepartureTime");
	}

	public String getArrivalTime() {
		return text("ArrivalTime");
	}

	public int getBoardingPointId() {
		return number("BoardingPointId");
	}

	public String getBoardingPointName() {
		return text("BoardingPointName");
	}

	public String getBoardingPointTime() {
		return text("BoardingPointTime");
	}

	public int getDroppingPointId() {
		return number("DroppingPointId");
	}

	public String getDroppingPointName() {
		return text("DroppingPointName");
	}

	public String getDroppingPointTime() {
		return text("DroppingPointTime");
	}

	public String getServiceChargeAmount() {
		return text("ServiceChargeAmount");
	}

	public String getServiceChargeType() {
		return text("ServiceChargeType");
	}

	public String getOtherChargeAmount() {
		return text("OtherChargeAmount");
	}

	public String getOtherChargeType() {
		return text("OtherChargeType");
	}

	public String getAdditionalChargeAmount() {
		return text("AdditionalChargeAmount");
	}

	public String getAdditionalChargeType() {
		return text("AdditionalChargeType");
	}
}
