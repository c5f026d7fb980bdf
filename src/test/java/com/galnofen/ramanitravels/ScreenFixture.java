package com.galnofen.ramanitravels;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.galnofen.ramanitravels.database.DBHelper;
import com.galnofen.ramanitravels.database.SessionManager;
import com.galnofen.ramanitravels.soap.WebServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import soapservice.BookingServiceStub;

/**
 * Starts the stand-in service for each test, runs the screens' service calls step by step, and puts
 * session values and rows in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenFixture {

	protected Application app;
	protected BookingServiceStub service;
	/** The screens' AsyncTasks, held until serve() runs them, so that a test sees each step. */
	private final List<Runnable> serviceCalls = new ArrayList<>();

	@Before
	public void startService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = BookingServiceStub.start(0);
		System.setProperty(WebServiceClient.SERVICE_URL_PROPERTY, service.url());
		ShadowPausedAsyncTask.overrideExecutor(serviceCalls::add);
	}

	@After
	public void stopService() {
		service.stop();
		System.clearProperty(WebServiceClient.SERVICE_URL_PROPERTY);
	}

	protected SharedPreferences.Editor session() {
		return app.getSharedPreferences(SessionManager.PREF_NAME, 0).edit();
	}

	/** Inserts a row of column/value pairs into the app's database. */
	protected void insert(String table, Object... columnsAndValues) {
		ContentValues row = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[]) {
				row.put((String) columnsAndValues[i], (byte[]) value);
			} else {
				row.put((String) columnsAndValues[i], String.valueOf(value));
			}
		}
		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		db.insertOrThrow(table, null, row);
		db.close();
	}

	/**
	 * Stores a picked journey of two seats, A1 and A2, whose total is the base fare plus 25.0 tax and
	 * 0.5 round-up a seat.
	 */
	protected void storeJourney(String table, String reference, double baseFare, String from, String to) {
		insert(table, "ReferenceNo", reference, "ScheduleId", 11, "TotalSeats", 2, "SeatList", "A1,M|A2,F",
				"SeatDetails", "A1,M,25.0,0.5,25.5#A2,F,25.0,0.5,25.5", "SeatStringPara", "A1|A2",
				"SeatBlockKey", "KEY-" + reference, "GenderList", "M,F", "ServiceTaxList", ",25.0,25.0",
				"RoundUpList", ",0.5,0.5", "BaseFare", baseFare, "Gst", "50.0", "TotalAmount", baseFare + 51,
				"Surcharge", "20.0", "OfferAmount", 0, "OfferId", 0, "OperatorId", 3, "OperatorName", "Coastal",
				"BusTypeId", 4, "BusTypeName", "AC Sleeper", "BusDescription", "2+1", "RouteId", 5,
				"RouteName", from + "-" + to, "RouteTimeId", 6, "ServiceDetails", "", "FromCityName", from,
				"ToCityName", to, "DepartureTime", "21:00", "ArrivalTime", "07:00", "BoardingPointId", 7,
				"BoardingPointName", "Bus stand", "BoardingPointTime", "20:45", "DroppingPointId", 8,
				"DroppingPointName", "Bus stand", "DroppingPointTime", "07:00", "ServiceChargeAmount", "0",
				"ServiceChargeType", "", "OtherChargeAmount", "0", "OtherChargeType", "",
				"AdditionalChargeAmount", "0", "AdditionalChargeType", "");
	}

	/** Runs the service calls that the screen has started, and those that their replies start. */
	protected void serve() {
		shadowOf(Looper.getMainLooper()).idle();
		while (!serviceCalls.isEmpty()) {
			serviceCalls.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Serves the screen's calls, checks that it started the expected screen, and returns the intent. */
	protected Intent started(Activity activity, Class<? extends Activity> expected) {
		serve();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	protected static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	/** The title of the latest exitdialog-layout dialog. */
	protected static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.txtTitle);
		return title == null ? null : title.getText().toString();
	}

	protected static void clickDialog(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}
}
