/*
 * Drives PaymentSelectionActivity through Robolectric against the booking service that
 * ScreenFixture starts, with the session keys and the two journey rows that storeJourneys puts in
 * place before each test. Each test opens the screen with open(), types into its fields and clicks
 * its buttons. It then calls serve() so that the screen's queued requests (default coupon,
 * redeemed coupon, seat block, order) run before amounts, dialogs or started screens are checked.
 * Seat rows are reached by row and child index inside their container. The expected amounts are
 * worked out from the stored fares, tax and round-up, the coupon percent and the surcharge.
 */
package com.galnofen.ramanitravels;

import static com.galnofen.ramanitravels.database.SessionManager.KEY_APP_SETTINGS;
import static com.galnofen.ramanitravels.database.SessionManager.KEY_EMAIL_ID;
import static com.galnofen.ramanitravels.database.SessionManager.KEY_JOURNEY_TYPE;
import static com.galnofen.ramanitravels.database.SessionManager.KEY_PASSENGER_NAME;
import static com.galnofen.ramanitravels.database.SessionManager.KEY_PHONE_NO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnofen.ramanitravels.database.DBHelper;
import com.galnofen.ramanitravels.database.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The onward journey is Pune to Goa, 1028.0 base fare, 1079.0 in all; the return 801.0 and 852.0.
 * The stand-in's default coupon takes 5% off the base fare: 51.40 and 40.05, whose sum needs rounding.
 */
public class PaymentSelectionActivityTest extends ScreenFixture {

	@Before
	public void storeJourneys() {
		// Journey type 1 is the one-way default; the city names and dates are what the
		// journey-information dialog later lists for each trip.
		session().putInt(KEY_JOURNEY_TYPE, 1).putString(SessionManager.KEY_ONWARD_JOURNEY_DATE, "20-12-2026")
				.putString(SessionManager.KEY_RETURN_JOURNEY_DATE, "27-12-2026")
				.putString(SessionManager.KEY_FROM_CITY_NAME, "Pune")
				.putString(SessionManager.KEY_TO_CITY_NAME, "Goa").commit();
		// storeJourney adds 51.0 (two seats of 25.0 tax and 0.5 round-up) to the base fare, so the
		// onward total is 1079.0 and the return total 852.0, the amounts shown before any coupon.
		storeJourney(DBHelper.TABLE_ONWARD_JOURNEY, "ON-1", 1028, "Pune", "Goa");
		storeJourney(DBHelper.TABLE_RETURN_JOURNEY, "RE-1", 801, "Goa", "Pune");
	}

	/**
	 * With these saved, the screen fills phone, email and first seat name on opening, and the
	 * saved phone makes the default coupon arrive on the next serve().
	 */
	private void saveContact() {
		session().putString(KEY_PASSENGER_NAME, "Asha").putString(KEY_PHONE_NO, "9876543210")
				.putString(KEY_EMAIL_ID, "asha@example.com").commit();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views are
	 * filled; any requests it queues wait for serve().
	 */
	private static PaymentSelectionActivity open() {
		return Robolectric.buildActivity(PaymentSelectionActivity.class).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
	 */
	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A seat row's field: 0 name, 1 age, 3 seat. */
	private static EditText seatField(Activity screen, int rowsId, int row, int field) {
		// Assumes the container's children are the seat rows in order, each with its fields at
		// fixed indices; a changed layout shows up as a ClassCastException or NullPointerException
		// rather than a failed assertion.
		return (EditText) ((LinearLayout) ((LinearLayout) screen.findViewById(rowsId)).getChildAt(row))
				.getChildAt(field);
	}

	private static void fillSeats(Activity screen, int rowsId) {
		// Two rows because storeJourney stores two seats; age 30 passes the age check that empty
		// ages fail in payNowAndRedeemCheckTheirFields.
		for (int row = 0; row < 2; row++) {
			seatField(screen, rowsId, row, 0).setText(row == 0 ? "Asha" : "Ravi");
			seatField(screen, rowsId, row, 1).setText("30");
		}
	}

	/** Types the contact details as a new user would; the 10-digit phone fetches the default coupon. */
	private void typeContact(Activity screen) {
		type(screen, R.id.et_Pay_EmailID, "asha@example.com");
		seatField(screen, R.id.ll_passenger_detail, 0, 0).setText("Asha");
		type(screen, R.id.et_Pay_PhoneNo, "9876543210");
		// Without this serve() the coupon reply stays queued and the amounts still show the
		// undiscounted totals.
		serve();
	}

	private static void acceptTermsAndPayNow(Activity screen) {
		((CheckBox) screen.findViewById(R.id.chk_Pay_AcceptTerms)).setChecked(true);
		// The terms box is ticked first because Pay Now otherwise stops at the agreeTandC alert.
		screen.findViewById(R.id.btn_Pay_Paynow).performClick();
	}

	/** Opens the screen with the saved contact details, fills the seats and confirms Pay Now. */
	private PaymentSelectionActivity payNowWithSavedContact() {
		// Opens a fresh screen and types no contact, so it relies on the contact saved in the
		// session by an earlier successful payment.
		PaymentSelectionActivity pay = open();
		// Runs the default-coupon request started by the saved phone number.
		serve();
		fillSeats(pay, R.id.ll_passenger_detail);
		acceptTermsAndPayNow(pay);
		serve();
		// The positive button of the confirmation alert sends the booking; the serve() after it
		// runs the seat-block and order requests.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		serve();
		return pay;
	}

	@Test
	public void opensWithTotalContactDetailsAndSeatRowsThenTheDefaultCouponsAmounts() {
		// Three openings in turn: one-way with surcharge and saved contact, round trip without a
		// saved phone, then a logged-in user; each open() reads the session as changed just before
		// it.
		saveContact();
		session().putString(SessionManager.KEY_SURCHARGE_FLAG, "1").commit();
		PaymentSelectionActivity oneWay = open();
		// 1099.0 is the onward total 1079.0 plus the journey's 20.0 surcharge, shown because the
		// surcharge flag is "1"; no coupon has arrived yet.
		assertEquals("1099.0", text(oneWay, R.id.tv_Pay_Amount));
		assertEquals("20.0", text(oneWay, R.id.tv_surcharge_amount_rs));
		assertEquals("9876543210", text(oneWay, R.id.et_Pay_PhoneNo));
		assertEquals("asha@example.com", text(oneWay, R.id.et_Pay_EmailID));
		assertEquals("Asha", seatField(oneWay, R.id.ll_passenger_detail, 0, 0).getText().toString());
		// The seat column follows the stored seats in order: A1 on row 0, A2 on row 1.
		assertEquals("A2", seatField(oneWay, R.id.ll_passenger_detail, 1, 3).getText().toString());
		serve();
		// The coupon reply's payable amount is (1028.0 − 51.4) + 50.0 tax + 1.0 round-up = 1027.6;
		// the shown 1047.6 is that plus the 20.0 surcharge.
		assertEquals("1047.6", text(oneWay, R.id.tv_Pay_Amount));
		assertEquals("51.4", text(oneWay, R.id.tv_discount_amount_rs));
		// 51.0 is the seats' tax 50.0 plus round-up 1.0, while the ticket amount stays the
		// undiscounted base fare 1028.0.
		assertEquals("51.0", text(oneWay, R.id.tv_servicetax_amount_rs));
		assertEquals("1028.0", text(oneWay, R.id.tv_ticket_amount_rs));

		// Round trip, no surcharge, and the saved phone emptied, so typeContact has to supply the
		// number that fetches the coupon.
		session().putInt(KEY_JOURNEY_TYPE, 2).putString(SessionManager.KEY_SURCHARGE_FLAG, "0")
				.putString(KEY_PHONE_NO, "").commit();
		PaymentSelectionActivity roundTrip = open();
		// 1079.0 + 852.0 = 1931.0, both trips' totals before any coupon.
		assertEquals("1931.0", text(roundTrip, R.id.tv_Pay_Amount));
		assertTrue(shown(roundTrip, R.id.btn_discardReturnTrip));
		assertEquals("A1", seatField(roundTrip, R.id.ll_passenger_detail_r, 0, 3).getText().toString());
		typeContact(roundTrip);
		// The onward discount 51.40 and return discount 40.05 add to 91.45; 1931.0 − 91.45 =
		// 1839.55, which equals the two payable amounts 1027.60 + 811.95.
		assertEquals("1839.55", text(roundTrip, R.id.tv_Pay_Amount));
		assertEquals("91.45", text(roundTrip, R.id.tv_discount_amount_rs));

		// Replaces the settings string, drops the saved passenger contact and logs a user in,
		// whose own name, phone and email must then fill the fields.
		session().putString(KEY_APP_SETTINGS, "1,1,1,1,1,1,1,1,1,1,1,1,1,0").remove(KEY_PASSENGER_NAME)
				.remove(KEY_PHONE_NO).remove(KEY_EMAIL_ID).putBoolean(SessionManager.KEY_IS_LOGGED_IN, true)
				.putString(SessionManager.KEY_USER_NAME, "Ravi")
				.putString(SessionManager.KEY_USER_PHONE_NO, "9123456780")
				.putString(SessionManager.KEY_USER_EMAIL_ID, "ravi@example.com").commit();
		PaymentSelectionActivity loggedIn = open();
		assertTrue(shown(loggedIn, R.id.et_Pay_PassengerName));
		// The logged-in screen shows a single passenger-name field in place of the seat rows.
		assertFalse(shown(loggedIn, R.id.ll_passenger_detail));
		assertEquals("Ravi", text(loggedIn, R.id.et_Pay_PassengerName));
		assertEquals("9123456780", text(loggedIn, R.id.et_Pay_PhoneNo));
		assertEquals("ravi@example.com", text(loggedIn, R.id.et_Pay_EmailID));
		// The user's phone starts the default-coupon request as a typed one does; journey type 2
		// and surcharge 0 still hold from above, hence the same 1839.55.
		serve();
		assertEquals("1839.55", text(loggedIn, R.id.tv_Pay_Amount));
		assertEquals("91.45", text(loggedIn, R.id.tv_discount_amount_rs));
	}

	@Test
	public void redeemingACouponCodeChangesTheAmount() {
		PaymentSelectionActivity pay = open();
		typeContact(pay);
		// btn_redeem only reveals the code field; btn_redeem_code sends the typed code.
		pay.findViewById(R.id.btn_redeem).performClick();
		assertTrue(shown(pay, R.id.et_coupon_code));
		type(pay, R.id.et_coupon_code, "FESTIVE10");
		pay.findViewById(R.id.btn_redeem_code).performClick();
		serve();
		// The title is the service's coupon message; 10% of 1028.0 is 102.8, so the amount is
		// 1028.0 − 102.8 + 51.0 = 976.2.
		assertEquals("Coupon FESTIVE10 applied: 10% off the base fare.", dialogTitle());
		assertEquals("976.2", text(pay, R.id.tv_Pay_Amount));
		assertEquals("102.8", text(pay, R.id.tv_discount_amount_rs));
		clickDialog(R.id.btnPositive);
		fillSeats(pay, R.id.ll_passenger_detail);
		acceptTermsAndPayNow(pay);
		serve();
		// The confirmation carries the redeemed coupon rather than the default one; the negative
		// button backs out without booking and leaves the code field open.
		assertTrue(alertMessage().endsWith("Total Discount Amount: \t102.8\nTotal Amount: \t976.2"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// An unknown code gets discount 0, so the amount falls back to the stored 1079.0 and the
		// discount line is hidden, dropping the default coupon as well.
		type(pay, R.id.et_coupon_code, "NOPE");
		pay.findViewById(R.id.btn_redeem_code).performClick();
		serve();
		assertEquals("The coupon code NOPE is not valid.", dialogTitle());
		assertEquals("1079.0", text(pay, R.id.tv_Pay_Amount));
		assertFalse(shown(pay, R.id.tv_discount_amount_rs));
	}

	@Test
	public void payNowOneWayEndsOnThePaymentPageAndASeatTakenIsRefused() throws Exception {
		PaymentSelectionActivity pay = open();
		typeContact(pay);
		fillSeats(pay, R.id.ll_passenger_detail);
		acceptTermsAndPayNow(pay);
		serve();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Default coupon, no surcharge: 1028.0 − 51.4 + 51.0 = 1027.6.
		assertTrue(alertMessage().endsWith("Total Discount Amount: \t51.4\nTotal Amount: \t1027.6"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent payment = started(pay, PayCCAvenueActivity.class);
		// The redirect is the service's gateway address for its first order number, 5001.
		assertEquals(service.url().replace("BookingService.asmx", "PaymentGateway?OrderNo=5001"),
				payment.getStringExtra("RedirectURL"));
		assertEquals("5001", payment.getStringExtra("EcommerceOrderId"));
		// ORDER_ID is the MD5 of the order number joined with "|498", as 32 lower-case hex digits;
		// %032x restores leading zeros that BigInteger drops.
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest("5001|498".getBytes()))), payment.getStringExtra("ORDER_ID"));
		assertEquals("1027.6", payment.getStringExtra("OnwardTotalPayableAmount"));
		assertEquals("Pune To Goa", payment.getStringExtra("OnwardProduct"));
		// A successful booking keeps the typed contact in the session, which the next booking
		// below relies on.
		SharedPreferences saved = app.getSharedPreferences(SessionManager.PREF_NAME, 0);
		assertEquals("Asha", saved.getString(KEY_PASSENGER_NAME, null));
		assertEquals("9876543210", saved.getString(KEY_PHONE_NO, null));

		// The service still holds A1 and A2 as blocked on ON-1 from the first booking and checks
		// seats in order, so A1 is named and no screen starts.
		PaymentSelectionActivity again = payNowWithSavedContact();
		assertEquals("Seat A1 is already blocked. Please pick another seat.", dialogTitle());
		assertNull(shadowOf(again).getNextStartedActivity());

		// With no block key stored for the onward journey the screen reports seats not blocked;
		// the loop then checks that no progress dialog was left showing.
		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		db.execSQL("UPDATE " + DBHelper.TABLE_ONWARD_JOURNEY + " SET SeatBlockKey = NULL");
		db.close();
		PaymentSelectionActivity noKey = payNowWithSavedContact();
		assertEquals(noKey.getString(R.string.seatsNotBlocked), alertMessage());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
	}

	@Test
	public void payNowReturnTripBlocksBothJourneysAndEndsOnThePaymentPage() {
		session().putInt(KEY_JOURNEY_TYPE, 2).commit();
		PaymentSelectionActivity pay = open();
		typeContact(pay);
		fillSeats(pay, R.id.ll_passenger_detail);
		fillSeats(pay, R.id.ll_passenger_detail_r);
		acceptTermsAndPayNow(pay);
		serve();
		// Onward 1027.6 plus return 811.95, which is 801.0 − 40.05 + 51.0.
		assertTrue(alertMessage().endsWith("Total Payable Amount : \t1839.55"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent payment = started(pay, PayCCAvenueActivity.class);
		assertEquals("5001", payment.getStringExtra("EcommerceOrderId"));
		// IsReturnTrip carries journey type 2 as an int; the default 0 would mean the extra is
		// missing.
		assertEquals(2, payment.getIntExtra("IsReturnTrip", 0));
		assertEquals("811.95", payment.getStringExtra("ReturnTotalPayableAmount"));
		assertEquals("Goa To Pune", payment.getStringExtra("ReturnProduct"));
	}

	@Test
	public void journeyInformationTermsDiscardReturnTripAndCancel() {
		session().putInt(KEY_JOURNEY_TYPE, 2).commit();
		PaymentSelectionActivity pay = open();
		pay.findViewById(R.id.btn_Pay_ViewInfo).performClick();
		// The information alert lists both trips, the return one with its own journey date after
		// the city pair.
		assertTrue(alertMessage().contains("Pune To Goa"));
		assertTrue(alertMessage().contains("Goa To Pune\nJourney Date: \t27-12-2026"));
		pay.findViewById(R.id.btn_Pay_Terms).performClick();
		started(pay, TermsConditionActivity.class);

		pay.findViewById(R.id.btn_discardReturnTrip).performClick();
		assertEquals(pay.getString(R.string.discardreturntripdialog), dialogTitle());
		clickDialog(R.id.btnPositive);
		// Discarding restarts this screen and finishes the old one; the new one opens one-way,
		// without the discard button and with only the onward 1079.0.
		started(pay, PaymentSelectionActivity.class);
		assertTrue(pay.isFinishing());
		PaymentSelectionActivity oneWay = open();
		assertFalse(shown(oneWay, R.id.btn_discardReturnTrip));
		assertEquals("1079.0", text(oneWay, R.id.tv_Pay_Amount));

		// Set to 1 so that the 0 checked after cancelling can only come from the cancel.
		session().putInt(KEY_JOURNEY_TYPE, 1).commit();
		oneWay.findViewById(R.id.btn_Pay_Cancel).performClick();
		assertEquals(oneWay.getString(R.string.canceltransaction), dialogTitle());
		clickDialog(R.id.btnPositive);
		started(oneWay, SelectJourneyActivity.class);
		assertEquals(0, new SessionManager(app).getJourneyType());
	}

	@Test
	public void switchedOffSettingsOpenTheDisabledScreen() {
		// Only the second setting is 0: the screen leaves for DisabledActivity as soon as it
		// opens.
		session().putString(KEY_APP_SETTINGS, "1,0,1,1,1,1,1,1,1,1,1,1,1,1").commit();
		PaymentSelectionActivity closed = open();
		started(closed, DisabledActivity.class);
		assertTrue(closed.isFinishing());

		// Only the sixth is 0: the screen opens, and Pay Now goes to DisabledActivity even with
		// contact and terms empty, so this setting is tested before those checks.
		session().putString(KEY_APP_SETTINGS, "1,1,1,1,1,0,1,1,1,1,1,1,1,1").commit();
		PaymentSelectionActivity noBooking = open();
		fillSeats(noBooking, R.id.ll_passenger_detail);
		noBooking.findViewById(R.id.btn_Pay_Paynow).performClick();
		started(noBooking, DisabledActivity.class);
	}

	@Test
	public void payNowAndRedeemCheckTheirFields() {
		PaymentSelectionActivity pay = open();
		View payNow = pay.findViewById(R.id.btn_Pay_Paynow);
		payNow.performClick();
		// alertMessage reads the latest alert, so each click sees the newest message: seat names
		// first, then ages, then the empty contact fields.
		assertEquals(pay.getString(R.string.validName), alertMessage());
		seatField(pay, R.id.ll_passenger_detail, 0, 0).setText("Asha");
		seatField(pay, R.id.ll_passenger_detail, 1, 0).setText("Ravi");
		payNow.performClick();
		assertEquals(pay.getString(R.string.validAge), alertMessage());
		fillSeats(pay, R.id.ll_passenger_detail);
		payNow.performClick();
		assertEquals(pay.getString(R.string.fillDetails), alertMessage());

		// From here failures appear as field errors, not alerts: "asha@example" fails the email
		// check and five digits fail the phone check.
		type(pay, R.id.et_Pay_PassengerName, "Asha");
		type(pay, R.id.et_Pay_EmailID, "asha@example");
		type(pay, R.id.et_Pay_PhoneNo, "98765");
		payNow.performClick();
		assertEquals(pay.getString(R.string.validEmail), ((EditText) pay.findViewById(R.id.et_Pay_EmailID)).getError());
		type(pay, R.id.et_Pay_EmailID, "asha@example.com");
		payNow.performClick();
		assertEquals(pay.getString(R.string.validMobileNo), ((EditText) pay.findViewById(R.id.et_Pay_PhoneNo)).getError());
		type(pay, R.id.et_Pay_PhoneNo, "9876543210");
		// Runs the coupon request started by the valid phone before the terms check is reached.
		serve();
		payNow.performClick();
		assertEquals(pay.getString(R.string.agreeTandC), alertMessage());

		pay.findViewById(R.id.btn_redeem).performClick();
		pay.findViewById(R.id.btn_redeem_code).performClick();
		// An empty code is refused on the screen, with no serve() needed.
		assertEquals(pay.getString(R.string.enterCouponCode), alertMessage());
	}

	@Test
	public void anEmptyReplyOpensTheInternetErrorScreen() {
		saveContact();
		// With the service stopped its requests fail, and the screen opens InternetErrorActivity
		// naming itself as caller.
		service.stop();
		PaymentSelectionActivity pay = open();
		assertEquals("PaymentSelectionActivity",
				started(pay, InternetErrorActivity.class).getStringExtra("caller"));
		// The phone field is expected empty even though a number was saved.
		assertEquals("", text(pay, R.id.et_Pay_PhoneNo));
	}
}
