/*
 * Runs the checkout screen for a one-way or return bus booking. It reads the chosen journeys from
 * local stores, can lay out a row of passenger inputs per seat, and checks the contact details. It
 * then drives a chain of web service calls that ends by opening a payment activity. Every call
 * goes through ServiceCallTask, whose handleResponse dispatches on the action name:
 * FetchDefaultDiscountCoupon leads to ApplyDiscountCoupon, which prices the booking and, after a
 * confirmed Pay Now, sends BlockSeatV2 per leg; blocked seats lead to Insert_Order, whose reply
 * gives the order number and payment URL. The parse methods write into shared fields that
 * handleResponse reads right after, and the flags payNowRequested and couponRedeemRequested plus
 * the counter blockSeatCount carry intent and progress across the asynchronous replies.
 */
package com.galnofen.ramanitravels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.galnofen.ramanitravels.activitybase.BaseActivity;
import com.galnofen.ramanitravels.database.DBHelper;
import com.galnofen.ramanitravels.database.DBSelectJourney;
import com.galnofen.ramanitravels.database.SessionManager;
import com.galnofen.ramanitravels.more.AlertHelper;
import com.galnofen.ramanitravels.more.CrashHandler;
import com.galnofen.ramanitravels.more.MoreHelper;
import com.galnofen.ramanitravels.util.DeviceInfo;
import com.galnofen.ramanitravels.soap.SoapRequests;
import com.galnofen.ramanitravels.soap.WebServiceClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps all booking state in fields rather than passing it between steps, because each
 * asynchronous reply handled by the inner task reads and updates what earlier steps left behind.
 */
public class PaymentSelectionActivity extends BaseActivity {
	/**
	 * Shared client: ServiceCallTask sends each request through it, and the parse methods use it
	 * to turn reply text into a DOM document before reading tags.
	 */
	WebServiceClient webServiceClient = new WebServiceClient();
	/**
	 * Builds the request text for each action; that string travels to ServiceCallTask as the
	 * second parameter, next to the action name.
	 */
	SoapRequests requestBuilder = new SoapRequests();
	BaseActivity baseActivity = new BaseActivity();
	/**
	 * Phone number sent with coupon requests. fetchDiscountCoupon fills it from the phone field
	 * only while it is still empty. Before seat blocking and ordering it is taken from the
	 * session, falling back to the field when the session value is empty.
	 */
	private String registeredPhoneNo = "";
	/**
	 * Coupon used by the ApplyDiscountCoupon request sent from the default coupon reply. It is set
	 * from that reply, replaced by enteredCouponCode during Pay Now, and overwritten from each
	 * fare reply.
	 */
	private String couponCode = "";
	/**
	 * Filled by parseOrderResponse; when the order reply has no usable order number or URL,
	 * statusMessage is what the alert shows.
	 */
	private String paymentUrl = "";
	private String statusMessage = "";
	/**
	 * Last CouponCode read by either coupon parser; when a reply lacks the tag the parse catches
	 * the failure and this keeps its previous value.
	 */
	String parsedCouponCode = "";
	/**
	 * Per-seat fare text built in onCreate: each seat entry from the seat list followed by its
	 * service tax, round-up and their sum, with entries joined by an asterisk.
	 */
	private String onwardFareDetails = "";
	private String returnFareDetails = "";
	/**
	 * Seat count of each leg, sent with coupon requests; the return count stays 0 on a one-way
	 * trip.
	 */
	private int onwardSeatCount = 0;
	private int returnSeatCount = 0;
	/**
	 * Discount per leg from the latest fare reply, reset to 0 before each reply is applied; the
	 * confirmation text adds it back onto the leg's base fare.
	 */
	private double onwardDiscount = 0.0;
	private double returnDiscount = 0.0;
	/**
	 * Counts BlockSeatV2 replies since the last payment confirmation. parseBlockSeatResponse
	 * stores reply 0 as the onward block and reply 1 as the return block, and the return-trip
	 * order goes out only when the count is 2.
	 */
	int blockSeatCount = 0;
	/**
	 * Comma-joined ages and names from the per-seat rows, built in seat order when Pay Now is
	 * clicked; without per-seat rows the default coupon reply sets them to empty.
	 */
	private String onwardAgeList = "";
	private String returnAgeList = "";
	private String onwardNameList = "";
	private String returnNameList = "";
	/**
	 * Items of every gender spinner; the selected item text goes straight into seat details and
	 * gender lists.
	 */
	String[] genders = { "M", "F" };
	// 1 when name, age and gender are entered for every seat
	private int separatePassengerDetails = 0;
	private final Context context = this;
	/**
	 * 1 from a valid Pay Now click until the flow ends or fails. The fare reply opens the payment
	 * confirmation only while it is 1, and Redeem sets it to 0 so a coupon check alone does not
	 * start payment.
	 */
	private int payNowRequested = 0;
	/**
	 * 1 while a Redeem request is pending or its result dialog is open; it makes the fare reply
	 * show the coupon message, and the dialog's OK resets it.
	 */
	private int couponRedeemRequested = 0;
	/**
	 * Gender lists per leg, comma-joined in seat order: filled from the spinners with per-seat
	 * rows, otherwise from the stored journey.
	 */
	private String onwardGenderList = "";
	private String returnGenderList = "";
	String activityName = "PaymentSelection Activity";

	private SessionManager sessionManager;
	/**
	 * Local stores of the selected onward and return journeys. Their seat, tax and round-up lists
	 * are split and read by index, so each list must hold one entry per seat in the same order.
	 */
	private DBHelper onwardJourney;
	private DBSelectJourney returnJourney;
	/**
	 * Session journey dates split on dashes. The parts are rejoined in reverse order for requests,
	 * so a value stored as AA-BB-CC is sent as CC-BB-AA.
	 */
	private String[] onwardDateParts;
	private String[] returnDateParts;
	private String orderNo;
	private String couponType;
	private String passengerName;
	private String emailId;
	private String phoneNo;
	/**
	 * Comma-split settings from the session, read by position: index 1 gates the screen in
	 * onResume, index 5 gates booking in Pay Now, and index 13 turns per-seat passenger rows on.
	 */
	private String[] appSettings;
	/**
	 * Payable amount per leg: first the stored journey total, then the value from the latest fare
	 * reply.
	 */
	private double onwardPayableAmount;
	private double returnPayableAmount;
	private double totalPayableAmount;
	private double totalServiceTax;
	private double totalBaseFare;
	private double discountAmount;
	/**
	 * Coupon id sent with the order; copied from parsedCouponId each time a fare reply is applied.
	 */
	private int couponId;
	private int parsedCouponId;
	private int seatQuantity;
	private Button btnViewInfo;
	private Button btnPayNow;
	private Button btnCancel;
	private Button btnDiscardReturnTrip;
	private EditText etPassengerName;
	private EditText etPhoneNo;
	private EditText etEmailId;
	private CheckBox chkAcceptTerms;
	private TextView tvAmount;
	private TextView tvTerms;
	private TextView tvTicketAmountRs;
	private TextView tvDiscountAmountRs;
	private TextView tvTicketAmount;
	private TextView tvDiscountAmount;
	/**
	 * Single progress dialog slot. Most request starters create a new dialog here and reply
	 * handlers dismiss whatever this field holds, so only the most recent dialog is dismissed.
	 */
	private ProgressDialog progressDialog;
	private Bundle extras;
	private Date currentDate;
	private SimpleDateFormat dateFormat;
	private String optionType;
	private String blockId;
	private String blockStatus;
	private String blockMessage;
	private EditText etCouponCode;
	private Button btnRedeemCode;
	private TextView tvCouponCode;
	private Button btnRedeem;
	private Dialog customDialog;
	/**
	 * 2 for a return trip and 1 otherwise; sent as the journey type of the ApplyDiscountCoupon
	 * request.
	 */
	private int journeyType;
	private String deviceId;
	/**
	 * Status and id of each leg's seat block, copied from the shared block fields by reply order.
	 * An id of "0" means that leg's block failed; the ids are set to null when the payment
	 * confirmation is accepted.
	 */
	private String onwardBlockStatus;
	private String returnBlockStatus;
	private String onwardBlockId;
	private String returnBlockId;
	/**
	 * Seat and gender pairs joined with a pipe, such as A1,M|A2,F; sent with block and order
	 * requests and shown in the confirmation text.
	 */
	private String onwardSeatGenders;
	private String returnSeatGenders;
	/**
	 * Parallel arrays from parseCouponFares, one slot per fare element. Index i of each belongs to
	 * the same element, and journeyTypes[i] tells whether it fills the onward (1) or return (2)
	 * values.
	 */
	private int[] journeyTypes;
	private double[] baseFares;
	private double[] staxWithoutRoundUps;
	private double[] totalStaxes;
	private double[] payableAmounts;
	private double[] discounts;
	private double[] staxRoundUpAmounts;
	private String[] baseFareLists;
	private String[] serviceTaxLists;
	private String[] roundUpLists;
	private String[] seatStringParas;
	private int[] discountStatuses;
	private String returnOfferAmount;
	private String returnOfferId;
	private String onwardOfferId;
	private String onwardOfferAmount;
	/**
	 * Schedule id per leg for coupon requests; 0 for the return leg of a one-way trip.
	 */
	private int onwardScheduleId;
	private int returnScheduleId;
	private int userId;
	private LinearLayout llPassengerDetail;
	private LinearLayout llPassengerDetailReturn;
	/**
	 * Per-seat input rows, created in onCreate only when per-seat details are on; indexes follow
	 * the seat list order. Code that reads them first checks separatePassengerDetails, since
	 * otherwise they are null.
	 */
	private LinearLayout[] onwardRows;
	private TextView tvPassengerDetail;
	private TextView tvPassengerDetailOnward;
	private TextView tvPassengerDetailReturn;
	private MoreHelper connectionHelper;
	/**
	 * Sum of the leg surcharges, set only when the session surcharge flag is "1" and every leg has
	 * a non-empty value other than "0"; otherwise it stays 0 and adding it changes nothing.
	 */
	private double surchargeAmount;

	/**
	 * Per-leg fare values from the latest fare reply, copied out of the parallel arrays by journey
	 * type and sent with the order request.
	 */
	public String onwardServiceTaxList;
	public String onwardRoundUpList;
	public double returnBaseFare;
	public double returnStaxWithoutRoundUp;
	public double onwardStaxWithoutRoundUp;
	public double returnTotalStax;
	public double returnStaxRoundUpAmount;
	public String returnBaseFareList;
	public String returnServiceTaxList;
	public String returnRoundUpList;
	public double totalDiscount;
	public double onwardBaseFare;
	public double onwardTotalStax;
	public double onwardStaxRoundUpAmount;
	public String onwardBaseFareList;
	String loginName;
	int loginId;
	String onwardJourneyDate;
	String returnJourneyDate;
	ArrayAdapter<String> genderAdapter;
	/**
	 * Row child sizes chosen in onCreate by screen size. Name, age, gender and seat take weights
	 * 4, 2, 3 and 2 of a zero-width row share, so a name gets 4/11 of the row width.
	 */
	LinearLayout.LayoutParams nameLayoutParams;
	LinearLayout.LayoutParams ageLayoutParams;
	LinearLayout.LayoutParams genderLayoutParams;
	LinearLayout.LayoutParams seatLayoutParams;
	LinearLayout surchargeLayout;
	TextView tvSurchargeAmount;
	EditText[] onwardNames;
	EditText[] onwardAges;
	Spinner[] onwardGenders;
	EditText[] onwardSeats;
	LinearLayout[] returnRows;
	EditText[] returnNames;
	EditText[] returnAges;
	Spinner[] returnGenders;
	EditText[] returnSeats;
	double totalAmount;
	double onwardTotalAmount;
	double returnTotalAmount;
	View viewPassengerName;
	TextView tvCouponCodeAdd;
	String couponMessage;
	/**
	 * Coupon the user last submitted: set on Redeem, and on Pay Now from the field or, when the
	 * field is empty, from couponCode.
	 */
	String enteredCouponCode;
	TextView tvServiceTax;
	TextView tvServiceTaxRs;
	String onwardReferenceNo;
	String returnReferenceNo;
	/**
	 * Number of legs, 1 or 2, sent with the default coupon request.
	 */
	int tripCount;
	int journeyId;
	/**
	 * Seat text per leg from the journey store, later replaced by the SeatStringPara of the fare
	 * reply and sent with the order.
	 */
	String onwardSeatStringPara;
	String returnSeatStringPara;
	/**
	 * Seat details per leg sent with coupon and order requests. They start as the stored text, and
	 * with per-seat rows are rebuilt as seat, gender, tax, round-up and their sum, with entries
	 * joined by a hash.
	 */
	String onwardSeatDetails;
	String returnSeatDetails;

	/**
	 * Rejects a whole insertion if any inserted character is not an ASCII letter, digit or space:
	 * returning an empty string drops the inserted text, while null keeps it as typed. Pasting
	 * Ann-Marie therefore inserts nothing. Filters also run on setText, so a prefilled name or
	 * seat label holding another character ends up empty.
	 */
	InputFilter nameFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			// Only the inserted range from start to end is checked; text already in the field is
			// not looked at again.
			for (int i = start; i < end; i++) {
				if (!Pattern
						.compile(
								"[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 ]*")
						.matcher(String.valueOf(source.charAt(i))).matches()) {
					return "";
				}
			}
			return null;
		}
	};
	/**
	 * Accepts digits only, with the same whole-insertion rule; together with the three-character
	 * length limit on age fields, typed ages run from 0 to 999.
	 */
	InputFilter ageFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Pattern.compile("[1234567890]")
						.matcher(String.valueOf(source.charAt(i))).matches()) {
					return "";
				}
			}
			return null;
		}
	};

	/**
	 * Returns the MD5 digest of the message as lowercase hex, two characters per byte and 32
	 * characters in all, or null if the platform has no MD5. The Insert_Order reply uses it to
	 * build the ORDER_ID extra.
	 */
	public String md5Hash(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			md.update(message.getBytes());

			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				// Masking with 0xff maps a negative byte into 0 to 255, so byte -1 gives ff
				// instead of ffffffff; the padding loop then turns a single digit such as a into
				// 0a.
				String temp = Integer.toHexString(b & 0xff);
				while (temp.length() < 2)
					temp = "0" + temp;
				sb.append(temp);
			}

			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts the coupon chain: after checking the email format it sends
	 * FetchDefaultDiscountCoupon, whose reply in handleResponse sends ApplyDiscountCoupon. Callers
	 * check the name and phone before calling; this method checks only the email. Pay Now stays
	 * disabled until the fare reply enables it again.
	 */
	public void fetchDiscountCoupon() {
		emailId = etEmailId.getText().toString();
		phoneNo = etPhoneNo.getText().toString();

		// The first phone number seen becomes the registered one and is kept on later calls.
		if (registeredPhoneNo == null || registeredPhoneNo.length() <= 0) {
			registeredPhoneNo = phoneNo;
		}
		// The pattern needs a local part, an @, one or more domain labels and a final dotted label
		// of at least two letters, so an address whose domain has no dot fails. An empty email
		// shows the alert and sends nothing.
		if (emailId != null && emailId.length() > 0
				&& emailId
						.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
			// Disabled before the request so Pay Now cannot start a second chain while this one is
			// running.
			btnPayNow.setEnabled(false);
			// A failure to show the progress dialog is ignored, so the request still goes out.
			try {
				progressDialog = new ProgressDialog(PaymentSelectionActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage("Loading,Please Wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
			}
			// From Honeycomb on, the thread pool executor lets this request run alongside other
			// tasks; older platforms use plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ServiceCallTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {
										"FetchDefaultDiscountCoupon",
										requestBuilder
												.fetchDefaultDiscountCoupon(
														userId,
														etEmailId.getText()
																.toString(),
														onwardJourneyDate,
														etPhoneNo.getText()
																.toString(),
														etPassengerName.getText()
																.toString(),
														onwardReferenceNo, returnJourneyDate,
														returnReferenceNo, tripCount) });
			} else {

				new ServiceCallTask()
						.execute(new String[] {
								"FetchDefaultDiscountCoupon",
								requestBuilder
										.fetchDefaultDiscountCoupon(
												userId, etEmailId.getText()
														.toString(), onwardJourneyDate,
												etPhoneNo.getText()
														.toString(),
												etPassengerName.getText()
														.toString(),
												onwardReferenceNo, returnJourneyDate,
												returnReferenceNo, tripCount) });
			}
		} else {
			AlertHelper.showAlert(PaymentSelectionActivity.this,
					getString(R.string.validEmail));
		}
	}

	/**
	 * Parsing Coupon Code from Response XML.
	 * 
	 * @param response
	 * @param tagName
	 */
	public void parseCouponCode(String response, String tagName) {
		Document doc = webServiceClient.parseXml(response);
		NodeList nl = doc.getElementsByTagName(tagName);

		// When no element matches, parsedCouponCode keeps its earlier value; with several elements
		// the last one read wins.
		if (nl.getLength() > 0) {
			// The loop runs one index past the end; NodeList.item returns null there, and the null
			// check skips it.
			for (int i = 0; i <= nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e != null) {
					try {
						parsedCouponCode = e.getElementsByTagName("CouponCode")
								.item(0).getTextContent();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Parsing Coupon Fares from Response XML.
	 * 
	 * @param response
	 * @param tagName
	 */
	public void parseCouponFares(String response, String tagName) {
		Document doc = webServiceClient.parseXml(response);
		NodeList nl = doc.getElementsByTagName(tagName);

		// The arrays are reallocated on every reply with one slot per element, so values from an
		// earlier reply do not carry into a shorter one. Slots whose tag is missing stay 0 or
		// null.
		journeyTypes = new int[nl.getLength()];
		baseFares = new double[nl.getLength()];
		staxWithoutRoundUps = new double[nl.getLength()];
		totalStaxes = new double[nl.getLength()];
		payableAmounts = new double[nl.getLength()];
		discounts = new double[nl.getLength()];
		staxRoundUpAmounts = new double[nl.getLength()];
		baseFareLists = new String[nl.getLength()];
		serviceTaxLists = new String[nl.getLength()];
		roundUpLists = new String[nl.getLength()];
		seatStringParas = new String[nl.getLength()];
		discountStatuses = new int[nl.getLength()];

		if (nl.getLength() > 0) {
			for (int i = 0; i <= nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e != null) {
					try {
						// Each tag is read in its own try block, so a missing tag or unparsable
						// number leaves only that slot at its default while the rest still load.
						journeyTypes[i] = Integer.parseInt(e
								.getElementsByTagName("JourneyType").item(0)
								.getTextContent());
					} catch (Exception ex) {
					}
					try {
						// Coupon id, code and message are single fields rather than arrays, so
						// with two fare elements the values of the last element read are kept.
						parsedCouponId = Integer.parseInt(e
								.getElementsByTagName("CouponId").item(0)
								.getTextContent());
					} catch (Exception ex) {
					}
					try {
						parsedCouponCode = e.getElementsByTagName("CouponCode")
								.item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						baseFares[i] = Double.valueOf(e
								.getElementsByTagName("TotalBaseFare").item(0)
								.getTextContent());
					} catch (Exception ex) {
					}
					try {
						staxWithoutRoundUps[i] = Double.valueOf(e
								.getElementsByTagName("TotalStaxWithOutRoundUp")
								.item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						totalStaxes[i] = Double.valueOf(e
								.getElementsByTagName("TotalStax").item(0)
								.getTextContent());
					} catch (Exception ex) {
					}
					try {
						payableAmounts[i] = Double.valueOf(e
								.getElementsByTagName("Totalpayableamount")
								.item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						discounts[i] = Double.valueOf(e
								.getElementsByTagName("TotalDiscount")
								.item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						staxRoundUpAmounts[i] = Double.valueOf(e
								.getElementsByTagName("STaxRoundUpAmount")
								.item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						baseFareLists[i] = e.getElementsByTagName("BaseFareList")
								.item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						serviceTaxLists[i] = e.getElementsByTagName("ServiceTaxList")
								.item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						roundUpLists[i] = e.getElementsByTagName("RoundUpList")
								.item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						couponMessage = e
								.getElementsByTagName("CouponMsg").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}
					try {
						seatStringParas[i] = e.getElementsByTagName("SeatStringPara")
								.item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						discountStatuses[i] = Integer.parseInt(e
								.getElementsByTagName("DiscountStatus").item(0)
								.getTextContent());
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Parsing Order Details from Response XML.
	 * 
	 * @param response
	 * @param tagName
	 */
	public void parseOrderResponse(String response, String tagName) {
		Document doc = webServiceClient.parseXml(response);
		NodeList nl = doc.getElementsByTagName(tagName);

		// orderNo, paymentUrl and statusMessage are not cleared first, so a tag missing from this
		// reply leaves the value from an earlier order reply in place.
		if (nl.getLength() > 0) {
			for (int i = 0; i <= nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e != null) {
					try {
						orderNo = e.getElementsByTagName("OrderNo").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}
					try {
						paymentUrl = e.getElementsByTagName("PGURL").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						statusMessage = e.getElementsByTagName("StatusMessage").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Parsing Blocking Seat No. from Response XML. The first response fills
	 * the onward values, the second one the return values.
	 * 
	 * @param response
	 * @param tagName
	 */
	public void parseBlockSeatResponse(String response, String tagName) {
		Document doc = webServiceClient.parseXml(response);
		NodeList nl = doc.getElementsByTagName(tagName);

		if (nl.getLength() > 0) {
			for (int i = 0; i <= nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e != null) {
					try {
						blockId = e.getElementsByTagName("BlockID").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}
					try {
						blockStatus = e.getElementsByTagName("Status").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}
					try {
						blockMessage = e.getElementsByTagName("Message").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}
					// Copies the shared values into the per-leg fields by reply position; once
					// blockSeatCount is 2 or more a reply only updates blockId, blockStatus and
					// blockMessage.
					if (blockSeatCount == 0) {
						onwardBlockStatus = blockStatus;
						onwardBlockId = blockId;
					} else if (blockSeatCount == 1) {
						returnBlockStatus = blockStatus;
						returnBlockId = blockId;
					}
				}
			}
		}
		// Counted even when the reply had no matching element, so an empty reply still takes up
		// the onward or return position.
		blockSeatCount++;
	}

	/**
	 * Closes the screen directly, without the slide animation that the menu button uses.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appSettings[1].equals("0")) {
			startActivity(new Intent(getApplicationContext(),
					DisabledActivity.class));
			finish();
		}

	}

	/**
	 * Builds the whole screen from stored journey and session state, wires every button, and may
	 * start the coupon chain right away when a name and a 10-character phone number are already
	 * known.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_selection);

		// Installs a process-wide handler for uncaught exceptions, tagged with this screen's name;
		// it replaces whatever default handler was set before.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
				PaymentSelectionActivity.this, activityName));

		sessionManager = new SessionManager(PaymentSelectionActivity.this);
		appSettings = sessionManager.getAppSettings().split(",");
		// Any value other than "0" at index 13 turns on the per-seat passenger rows.
		if(appSettings[13].equals("0")) {
			separatePassengerDetails = 0;
		}
		else {
			separatePassengerDetails = 1;
		}
		llPassengerDetail = (LinearLayout) findViewById(R.id.ll_passenger_detail);
		llPassengerDetailReturn = (LinearLayout) findViewById(R.id.ll_passenger_detail_r);

		// Diagonal size in inches from pixel size over pixel density. For 1080 by 1920 pixels at
		// 420 dpi the sides are about 2.57 and 4.57 inches, giving a diagonal near 5.24, which
		// selects the 120-pixel rows.
		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();

		display.getMetrics(metrics);

		int width = metrics.widthPixels;

		int height = metrics.heightPixels;

		double wi = (double) width / metrics.xdpi;

		double hi = (double) height / metrics.ydpi;

		double screenInches = Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));

		// Row heights are raw pixels, not dp: 60 up to 4 inches, 80 up to 5, 120 up to 6, and 80
		// with 4-pixel left margins on the later cells above 6.
		if(screenInches <= 4)
		{
			nameLayoutParams = new LayoutParams(0, 60, 4);
			ageLayoutParams = new LayoutParams(0, 60, 2);
			genderLayoutParams = new LayoutParams(0, 60, 3);
			seatLayoutParams = new LayoutParams(0, 60, 2);
		}
		else if(screenInches <= 5)
		{
			nameLayoutParams = new LayoutParams(0, 80, 4);
			ageLayoutParams = new LayoutParams(0, 80, 2);
			genderLayoutParams = new LayoutParams(0, 80, 3);
			seatLayoutParams = new LayoutParams(0, 80, 2);
		}
		else if(screenInches <= 6)
		{
			nameLayoutParams = new LayoutParams(0, 120, 4);
			ageLayoutParams = new LayoutParams(0, 120, 2);
			genderLayoutParams = new LayoutParams(0, 120, 3);
			seatLayoutParams = new LayoutParams(0, 120, 2);
		}
		else
		{
			nameLayoutParams = new LayoutParams(0, 80, 4);
			ageLayoutParams = new LayoutParams(0, 80, 2);
			genderLayoutParams = new LayoutParams(0, 80, 3);
			seatLayoutParams = new LayoutParams(0, 80, 2);
			ageLayoutParams.setMargins(4, 0, 0, 0);
			genderLayoutParams.setMargins(4, 0, 0, 0);
			seatLayoutParams.setMargins(4, 0, 0, 0);
		}

		// One adapter serves every gender spinner; a spinner starts on its first item, M.
		genderAdapter = new ArrayAdapter<String>(this, R.layout.item_genderspiner, genders);
		genderAdapter.setDropDownViewResource(R.layout.autocomplete_items);


		onwardJourney = new DBHelper(
				PaymentSelectionActivity.this);
		returnJourney = new DBSelectJourney(
				PaymentSelectionActivity.this);

		extras = getIntent().getExtras();
		currentDate = new Date();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		// Coupon state starts empty: no coupon id, no discount and the General type until a fare
		// reply arrives.
		couponId = 0;
		discountAmount = 0;

		couponType = "General";
		optionType = "None";

		seatQuantity = 1;
		loginId = sessionManager.getLoginId();
		loginName = sessionManager.getLoginName();

		tvPassengerDetailOnward = (TextView) findViewById(R.id.txtPassengerDetailOnward);
		tvPassengerDetailReturn = (TextView) findViewById(R.id.txtPassengerDetailReturn);

		connectionHelper = new MoreHelper(PaymentSelectionActivity.this);

		final ImageButton ib_MenuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		ib_MenuButton.setImageResource(R.drawable.ic_action_back);

		viewPassengerName = findViewById(R.id.view_Pay_PassengerName);
		etPassengerName = (EditText) findViewById(R.id.et_Pay_PassengerName);
		etPhoneNo = (EditText) findViewById(R.id.et_Pay_PhoneNo);
		etEmailId = (EditText) findViewById(R.id.et_Pay_EmailID);

		tvAmount = (TextView) findViewById(R.id.tv_Pay_Amount);
		btnViewInfo = (Button) findViewById(R.id.btn_Pay_ViewInfo);
		tvTerms = (TextView) findViewById(R.id.btn_Pay_Terms);
		tvTerms.setText(Html
				.fromHtml("<u><font color='red'>Terms and Conditions</font></u>."),
				BufferType.SPANNABLE);
		btnPayNow = (Button) findViewById(R.id.btn_Pay_Paynow);
		btnCancel = (Button) findViewById(R.id.btn_Pay_Cancel);
		chkAcceptTerms = (CheckBox) findViewById(R.id.chk_Pay_AcceptTerms);

		tvTicketAmount = (TextView) findViewById(R.id.tv_ticket_amount);
		tvTicketAmountRs = (TextView) findViewById(R.id.tv_ticket_amount_rs);

		tvDiscountAmount = (TextView) findViewById(R.id.tv_discount_amount);
		tvServiceTax = (TextView) findViewById(R.id.tv_servicetax_amount);
		tvServiceTaxRs = (TextView) findViewById(R.id.tv_servicetax_amount_rs);
		tvDiscountAmountRs = (TextView) findViewById(R.id.tv_discount_amount_rs);
		etCouponCode = (EditText) findViewById(R.id.et_coupon_code);
		btnRedeemCode = (Button) findViewById(R.id.btn_redeem_code);
		tvCouponCodeAdd = (TextView) findViewById(R.id.tv_coupon_code_add);
		tvCouponCode = (TextView) findViewById(R.id.tv_coupon_code);
		btnRedeem = (Button) findViewById(R.id.btn_redeem);
		btnDiscardReturnTrip = (Button) findViewById(R.id.btn_discardReturnTrip);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
		txtTitle.setText(R.string.paymentselectionTitle);

		tvPassengerDetail = (TextView) findViewById(R.id.txtPassengerDetail);
		tvSurchargeAmount = (TextView) findViewById(R.id.tv_surcharge_amount_rs);
		surchargeLayout = (LinearLayout) findViewById(R.id.ll_surcharge);
		userId = sessionManager.getUserId();
		// Read only when the intent carries extras; otherwise journeyId stays 0.
		if (extras != null) {
			journeyId = extras.getInt("JOURNEYID");
		}
		if (sessionManager.getJourneyType() == 2) {
			journeyType = 2;
		} else {
			journeyType = 1;
		}
		// Below Gingerbread a random 16-character id is drawn from 36 lowercase letters and
		// digits, new on every creation; on later platforms the secure ANDROID_ID setting is read
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
			StringBuilder sb = new StringBuilder();
			Random random = new Random();
			for (int g = 0; g < 16; g++) {
				char c = chars[random.nextInt(chars.length)];
				sb.append(c);
			}
			deviceId = sb.toString();
		} else {
			deviceId = Settings.Secure.getString(
					PaymentSelectionActivity.this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		// Return trip: amounts, counts and base fares add both legs, and both legs get seat rows
		// and fare details.
		if (sessionManager.getJourneyType() == 2) {
			btnDiscardReturnTrip.setVisibility(View.VISIBLE);
			tripCount = 2;

			onwardOfferAmount = String.valueOf(onwardJourney.getOfferAmount());
			onwardOfferId = String.valueOf(onwardJourney.getOfferId());
			returnOfferAmount = String
					.valueOf(returnJourney.getOfferAmount());
			returnOfferId = String.valueOf(returnJourney.getOfferId());

			onwardScheduleId = onwardJourney.getScheduleId();
			returnScheduleId = returnJourney.getScheduleId();

			onwardReferenceNo = onwardJourney.getReferenceNo();

			returnReferenceNo = returnJourney.getReferenceNo();
			// Stored totals are strings and must parse as numbers, or onCreate fails here.
			totalPayableAmount = Double.parseDouble(onwardJourney.getTotalAmount())
					+ Double.parseDouble(returnJourney.getTotalAmount());
			onwardSeatCount = onwardJourney.getTotalSeats();
			returnSeatCount = returnJourney.getTotalSeats();
			onwardPayableAmount = Double.parseDouble(onwardJourney.getTotalAmount());
			returnPayableAmount = Double.parseDouble(returnJourney.getTotalAmount());
			onwardTotalAmount = onwardPayableAmount;
			returnTotalAmount = returnPayableAmount;

			// Both stored dates must have at least three dash-separated parts, or the indexing
			// below fails.
			onwardDateParts = sessionManager.getOnwardJourneyDate().split("-");
			returnDateParts = sessionManager.getReturnJourneyDate().split("-");

			onwardJourneyDate = onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0];
			returnJourneyDate = returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0];
			// Surcharge applies only when the flag is "1" and both legs have a value that is
			// non-null, non-empty and not "0". If the flag is "1" but this test fails, tvAmount is
			// not set here and waits for the fare reply.
			if (sessionManager.getSurchargeFlag().equals("1")) {
				if (onwardJourney.getSurcharge() != null
						&& !onwardJourney.getSurcharge().equals("")
						&& !onwardJourney.getSurcharge().equals(
						"0")
						&& returnJourney.getSurcharge() != null
						&& !returnJourney.getSurcharge().equals("")
						&& !returnJourney.getSurcharge().equals(
						"0")) {
					surchargeLayout.setVisibility(View.VISIBLE);
					surchargeAmount = Double.parseDouble(onwardJourney
							.getSurcharge())
							+ Double.parseDouble(returnJourney.getSurcharge());
					tvSurchargeAmount.setText(surchargeAmount + "");
					tvAmount.setText((totalPayableAmount + surchargeAmount) + "");
				}
			} else {
				tvAmount.setText(totalPayableAmount + "");
			}
			// Base fares of both legs as stored; the fare reply later replaces this sum with the
			// reply's values.
			totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare()) + Double.parseDouble(returnJourney.getBaseFare());

			onwardSeatStringPara = onwardJourney.getSeatStringPara();
			onwardSeatDetails = onwardJourney.getSeatDetails();

			returnSeatStringPara = returnJourney.getSeatStringPara();
			returnSeatDetails = returnJourney.getSeatDetails();
			if(separatePassengerDetails==1) {
				tvPassengerDetailOnward.setVisibility(View.VISIBLE);
				tvPassengerDetailReturn.setVisibility(View.VISIBLE);
				tvPassengerDetail.setVisibility(View.VISIBLE);
				llPassengerDetail.setVisibility(View.VISIBLE);
				// The seat list is split on the pipe and read by index up to getTotalSeats, so it
				// must hold at least that many entries.
				onwardRows = new LinearLayout[onwardJourney.getTotalSeats()];
				onwardNames = new EditText[onwardJourney.getTotalSeats()];
				onwardAges = new EditText[onwardJourney.getTotalSeats()];
				onwardGenders = new Spinner[onwardJourney.getTotalSeats()];
				onwardSeats = new EditText[onwardJourney.getTotalSeats()];
				String onwardSeatList[] = onwardJourney.getSeatList().split("\\|");
				String onwardSeatFields[];
				for (int j = 0; j < onwardJourney.getTotalSeats(); j++) {
					// Only the first comma field of each seat entry, the seat label, is shown in
					// the row.
					onwardSeatFields = onwardSeatList[j].split(",");
					onwardRows[j] = new LinearLayout(context);
					LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					rowParams.setMargins(0, 2, 0, 0);
					onwardRows[j].setLayoutParams(rowParams);
					onwardRows[j].setOrientation(LinearLayout.HORIZONTAL);
					onwardNames[j] = new EditText(context);
					onwardNames[j].setLayoutParams(nameLayoutParams);
					onwardNames[j].setHint("Name");
					onwardNames[j].setSingleLine(true);
					// Names take up to 30 letters, digits and spaces.
					onwardNames[j].setFilters(new InputFilter[] { nameFilter, new InputFilter.LengthFilter(30) });
					// setTextAlignment exists only from API 17, so older platforms centre the text
					// by gravity instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardNames[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardNames[j].setGravity(Gravity.CENTER);
					}

					onwardNames[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					onwardNames[j].setBackgroundColor(getResources().getColor(
							android.R.color.white));

					// Only the first row is prefilled with the saved passenger name; later rows
					// start empty.
					if (sessionManager.getPassengerName().length() > 0) {
						if (j == 0) {
							onwardNames[0].setText(sessionManager
									.getPassengerName());
						}
					}
					onwardRows[j].addView(onwardNames[j]);

					onwardAges[j] = new EditText(context);
					onwardAges[j].setLayoutParams(ageLayoutParams);
					onwardAges[j].setHint("Age");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardAges[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardAges[j].setGravity(Gravity.CENTER);
					}

					onwardAges[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					// Ages take up to three digits, and the number keyboard is requested.
					onwardAges[j].setFilters(new InputFilter[] { ageFilter, new InputFilter.LengthFilter(3) });
					onwardAges[j].setInputType(InputType.TYPE_CLASS_NUMBER);
					onwardAges[j].setBackgroundColor(getResources().getColor(
							android.R.color.white));
					onwardRows[j].addView(onwardAges[j]);

					onwardGenders[j] = new Spinner(context);
					onwardGenders[j].setLayoutParams(genderLayoutParams);
					onwardGenders[j].setBackgroundColor(getResources().getColor(
							android.R.color.white));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardGenders[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardGenders[j].setGravity(Gravity.CENTER);
					}
					onwardGenders[j].setAdapter(genderAdapter);
					onwardRows[j].addView(onwardGenders[j]);

					onwardSeats[j] = new EditText(context);
					onwardSeats[j].setLayoutParams(seatLayoutParams);
					onwardSeats[j].setText(onwardSeatFields[0]);
					// The seat label is shown but cannot take focus, so the user cannot edit it;
					// the label filter and four-character limit still apply to the text set above.
					onwardSeats[j].setFocusable(false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardSeats[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardSeats[j].setGravity(Gravity.CENTER);
					}
					onwardSeats[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					onwardSeats[j].setFilters(new InputFilter[] { nameFilter, new InputFilter.LengthFilter(4) });
					onwardSeats[j].setBackgroundColor(getResources()
							.getColor(android.R.color.white));

					onwardRows[j].addView(onwardSeats[j]);
					llPassengerDetail.addView(onwardRows[j]);

				}
				// Return rows repeat the onward row layout, but no name is prefilled.
				llPassengerDetailReturn.setVisibility(View.VISIBLE);

				returnRows = new LinearLayout[returnJourney.getTotalSeats()];
				returnNames = new EditText[returnJourney.getTotalSeats()];
				returnAges = new EditText[returnJourney.getTotalSeats()];
				returnGenders = new Spinner[returnJourney.getTotalSeats()];
				returnSeats = new EditText[returnJourney.getTotalSeats()];
				String returnSeatList[] = returnJourney.getSeatList().split("\\|");
				String returnSeatFields[];
				for (int l = 0; l < returnJourney.getTotalSeats(); l++) {
					returnSeatFields = returnSeatList[l].split(",");
					returnRows[l] = new LinearLayout(context);
					LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					rowParams.setMargins(0, 2, 0, 0);
					returnRows[l].setLayoutParams(rowParams);
					returnRows[l].setOrientation(LinearLayout.HORIZONTAL);
					returnNames[l] = new EditText(context);
					returnNames[l].setLayoutParams(nameLayoutParams);
					returnNames[l].setHint("Name");
					returnNames[l].setSingleLine(true);
					returnNames[l].setFilters(new InputFilter[] { nameFilter, new InputFilter.LengthFilter(30) });
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						returnNames[l]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						returnNames[l].setGravity(Gravity.CENTER);
					}
					returnNames[l].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					returnNames[l].setBackgroundColor(getResources().getColor(
							android.R.color.white));
					returnRows[l].addView(returnNames[l]);

					returnAges[l] = new EditText(context);
					returnAges[l].setLayoutParams(ageLayoutParams);
					returnAges[l].setHint("Age");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						returnAges[l]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						returnAges[l].setGravity(Gravity.CENTER);
					}
					returnAges[l].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					returnAges[l].setFilters(new InputFilter[] { ageFilter, new InputFilter.LengthFilter(3) });
					returnAges[l].setInputType(InputType.TYPE_CLASS_NUMBER);
					returnAges[l].setBackgroundColor(getResources().getColor(
							android.R.color.white));
					returnRows[l].addView(returnAges[l]);

					returnGenders[l] = new Spinner(context);
					returnGenders[l].setLayoutParams(genderLayoutParams);
					returnGenders[l].setBackgroundColor(getResources().getColor(
							android.R.color.white));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						returnGenders[l]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						returnGenders[l].setGravity(Gravity.CENTER);
					}
					returnGenders[l].setAdapter(genderAdapter);
					returnRows[l].addView(returnGenders[l]);

					returnSeats[l] = new EditText(context);
					returnSeats[l].setLayoutParams(seatLayoutParams);
					returnSeats[l].setText(returnSeatFields[0]);
					returnSeats[l].setFocusable(false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						returnSeats[l]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						returnSeats[l].setGravity(Gravity.CENTER);
					}
					returnSeats[l].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					returnSeats[l].setFilters(new InputFilter[] { nameFilter, new InputFilter.LengthFilter(4) });
					returnSeats[l].setBackgroundColor(getResources()
							.getColor(android.R.color.white));
					returnRows[l].addView(returnSeats[l]);
					llPassengerDetailReturn.addView(returnRows[l]);
				}
			}

			// The tax and round-up lists drop their first character before splitting, so
			// ,5.00,5.00 yields two values. For seat entry A1,x with tax 5.00 and round-up 0.50
			// the entry becomes A1,x,5.00,0.50,5.5, and entries are joined by an asterisk.
			String returnSeatList[] = returnJourney.getSeatList()
					.split("\\|");
			String returnService[] = returnJourney.getServiceTaxList()
					.substring(1).split(",");
			String returnRoundup[] = returnJourney.getRoundUpList().substring(
					1).split(",");
			for (int k = 0; k < returnSeatList.length; k++) {
				// Index k must exist in both lists for every seat entry, and each value must parse
				// as a number.
				double number = Double.valueOf(returnService[k])
						+ Double.valueOf(returnRoundup[k]);
				if (k == 0) {
					returnFareDetails = returnSeatList[k] + "," + returnService[k] + ","
							+ returnRoundup[k] + "," + number;
				} else {
					returnFareDetails = returnFareDetails + "*" + returnSeatList[k] + ","
							+ returnService[k] + "," + returnRoundup[k] + ","
							+ number;
				}
			}
			// Onward fare details are built the same way as the return ones above.
			String onwardSeatList[] = onwardJourney.getSeatList().split(
					"\\|");
			String onwardService[] = onwardJourney.getServiceTaxList()
					.substring(1).split(",");
			String onwardRoundup[] = onwardJourney.getRoundUpList().substring(
					1).split(",");
			for (int j = 0; j < onwardSeatList.length; j++) {
				double number = Double.valueOf(onwardService[j])
						+ Double.valueOf(onwardRoundup[j]);
				if (j == 0) {
					onwardFareDetails = onwardSeatList[j] + "," + onwardService[j] + ","
							+ onwardRoundup[j] + "," + number;
				} else {
					onwardFareDetails = onwardFareDetails + "*" + onwardSeatList[j] + ","
							+ onwardService[j] + "," + onwardRoundup[j] + ","
							+ number;
				}
			}
		} else {
			// One-way: return fields get empty or zero values so coupon and order requests can
			// still fill the return slots.
			tripCount = 1;
			onwardScheduleId = onwardJourney.getScheduleId();
			returnScheduleId = 0;

			onwardReferenceNo = onwardJourney.getReferenceNo();
			returnReferenceNo = "";
			onwardSeatStringPara = onwardJourney.getSeatStringPara();
			returnOfferAmount = "0.0";
			returnOfferId = "0";
			returnSeatStringPara = "";
			returnSeatDetails = "";
			onwardSeatDetails = onwardJourney.getSeatDetails();
			onwardPayableAmount = Double.parseDouble(onwardJourney.getTotalAmount());
			onwardTotalAmount = onwardPayableAmount;
			returnPayableAmount = 0;
			returnTotalAmount = returnPayableAmount;

			onwardDateParts = sessionManager.getOnwardJourneyDate().split("-");
			onwardJourneyDate = onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0];
			returnJourneyDate = "";

			totalPayableAmount = Double.parseDouble(onwardJourney.getTotalAmount());
			onwardSeatCount = onwardJourney.getTotalSeats();
			onwardOfferAmount = String.valueOf(onwardJourney.getOfferAmount());
			onwardOfferId = String.valueOf(onwardJourney.getOfferId());

			totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare());
			// One-way surcharge uses the onward value alone, with the same non-empty and not "0"
			// test.
			if (sessionManager.getSurchargeFlag().equals("1")) {
				if (onwardJourney.getSurcharge() != null
						&& !onwardJourney.getSurcharge().equals("")
						&& !onwardJourney.getSurcharge().equals(
						"0")) {
					surchargeLayout.setVisibility(View.VISIBLE);
					surchargeAmount = Double.parseDouble(onwardJourney
							.getSurcharge());
					tvSurchargeAmount.setText(surchargeAmount + "");
					tvAmount.setText(totalPayableAmount + surchargeAmount + "");
				}
			} else {
				tvAmount.setText(totalPayableAmount + "");
			}
			// Per-seat rows for the onward leg only, built exactly as in the return-trip branch.
			if(separatePassengerDetails==1) {
				tvPassengerDetail.setVisibility(View.VISIBLE);
				llPassengerDetail.setVisibility(View.VISIBLE);
				onwardRows = new LinearLayout[onwardJourney.getTotalSeats()];
				onwardNames = new EditText[onwardJourney.getTotalSeats()];
				onwardAges = new EditText[onwardJourney.getTotalSeats()];
				onwardGenders = new Spinner[onwardJourney.getTotalSeats()];
				onwardSeats = new EditText[onwardJourney.getTotalSeats()];
				String onwardSeatList[] = onwardJourney.getSeatList().split("\\|");
				String onwardSeatFields[];
				for (int j = 0; j < onwardJourney.getTotalSeats(); j++) {
					onwardSeatFields = onwardSeatList[j].split(",");
					onwardRows[j] = new LinearLayout(context);
					LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					rowParams.setMargins(0, 2, 0, 0);
					onwardRows[j].setLayoutParams(rowParams);
					onwardRows[j].setOrientation(LinearLayout.HORIZONTAL);
					onwardNames[j] = new EditText(context);
					onwardNames[j].setLayoutParams(nameLayoutParams);
					onwardNames[j].setHint("Name");
					onwardNames[j].setSingleLine(true);
					onwardNames[j].setFilters(new InputFilter[] { nameFilter, new InputFilter.LengthFilter(30) });
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardNames[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardNames[j].setGravity(Gravity.CENTER);
					}

					onwardNames[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					onwardNames[j].setBackgroundColor(getResources().getColor(
							android.R.color.white));

					if (sessionManager.getPassengerName().length() > 0) {
						if (j == 0) {
							onwardNames[0].setText(sessionManager
									.getPassengerName());
						}
					}
					onwardRows[j].addView(onwardNames[j]);

					onwardAges[j] = new EditText(context);
					onwardAges[j].setLayoutParams(ageLayoutParams);
					onwardAges[j].setHint("Age");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardAges[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardAges[j].setGravity(Gravity.CENTER);
					}

					onwardAges[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					onwardAges[j].setFilters(new InputFilter[] { ageFilter, new InputFilter.LengthFilter(3) });
					onwardAges[j].setInputType(InputType.TYPE_CLASS_NUMBER);
					onwardAges[j].setBackgroundColor(getResources().getColor(
							android.R.color.white));
					onwardRows[j].addView(onwardAges[j]);

					onwardGenders[j] = new Spinner(context);
					onwardGenders[j].setLayoutParams(genderLayoutParams);
					onwardGenders[j].setBackgroundColor(getResources().getColor(
							android.R.color.white));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardGenders[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardGenders[j].setGravity(Gravity.CENTER);
					}
					onwardGenders[j].setAdapter(genderAdapter);
					onwardRows[j].addView(onwardGenders[j]);

					onwardSeats[j] = new EditText(context);
					onwardSeats[j].setLayoutParams(seatLayoutParams);
					onwardSeats[j].setText(onwardSeatFields[0]);
					onwardSeats[j].setFocusable(false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						onwardSeats[j]
								.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					} else {
						onwardSeats[j].setGravity(Gravity.CENTER);
					}
					onwardSeats[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					onwardSeats[j].setFilters(new InputFilter[] { nameFilter, new InputFilter.LengthFilter(4) });
					onwardSeats[j].setBackgroundColor(getResources()
							.getColor(android.R.color.white));

					onwardRows[j].addView(onwardSeats[j]);
					llPassengerDetail.addView(onwardRows[j]);
				}
			}
			// Onward fare details, built as in the return-trip branch.
			String onwardSeatList[] = onwardJourney.getSeatList().split(
					"\\|");
			String onwardService[] = onwardJourney.getServiceTaxList()
					.substring(1).split(",");
			String onwardRoundup[] = onwardJourney.getRoundUpList().substring(
					1).split(",");
			for (int j = 0; j < onwardSeatList.length; j++) {
				double number = Double.valueOf(onwardService[j])
						+ Double.valueOf(onwardRoundup[j]);
				if (j == 0) {
					onwardFareDetails = onwardSeatList[j] + "," + onwardService[j] + ","
							+ onwardRoundup[j] + "," + number;
				} else {
					onwardFareDetails = onwardFareDetails + "*" + onwardSeatList[j] + ","
							+ onwardService[j] + "," + onwardRoundup[j] + ","
							+ number;
				}
			}
		}

		// Contact fields start from the session's saved contact. If any of the three is still
		// empty and the user is logged in, all three are replaced by the account values, even
		// those already filled.
		etPhoneNo.setText(sessionManager.getPhoneNo());

		etEmailId.setText(sessionManager.getEmailId());
		// The single name field is made visible only without per-seat rows; with them, the first
		// row's name is copied into it before requests.
		if(separatePassengerDetails==0) {
			etPassengerName.setVisibility(View.VISIBLE);
		}

		if (sessionManager.getPassengerName().length() > 0) {
			etPassengerName.setText(sessionManager.getPassengerName());
		}

		if ((etPhoneNo.getText().toString().length() == 0
				|| etEmailId.getText().toString().length() == 0
				|| etPassengerName.getText().toString().length() == 0)
				&& sessionManager.isLoggedIn()) {
			etPhoneNo.setText(sessionManager.getUserPhoneNo());
			etPassengerName.setText(sessionManager.getUserName());
			etEmailId.setText(sessionManager.getUserEmailId());
		}
		// A phone of exactly 10 characters starts the coupon chain at once, checking length only,
		// not digits. A name is required; with per-seat rows the first row's name is copied into
		// the single field, because fetchDiscountCoupon sends that field.
		if (etPhoneNo.getText().toString() != null
				&& etPhoneNo.getText().toString().length() > 0) {
			if (etPhoneNo.getText().toString().length() == 10) {
				if(separatePassengerDetails==1) {
					if(onwardNames[0].getText().toString().length() > 0) {
						etPassengerName.setText(onwardNames[0].getText().toString());
						fetchDiscountCoupon(); // Method which hits the service.
					}
					else{
						AlertHelper.showAlert(PaymentSelectionActivity.this,
								getString(R.string.PleaseEnterName));
					}
				}
				else{
					if(etPassengerName.getText().toString().length() > 0){
						fetchDiscountCoupon(); // Method which hits the service.
					}
					else{
						AlertHelper.showAlert(PaymentSelectionActivity.this,
								getString(R.string.PleaseEnterName));
					}
				}
			}
		}
		// Last position of the cursor on Passenger Name.
		etPassengerName.setSelection(etPassengerName.getText().length());
		// Opens the terms screen on top of this one, so back returns here.
		tvTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(),
						TermsConditionActivity.class);
				startActivity(intent);
			}
		});

		// Runs on every phone text change. At exactly 10 characters after trimming it hides the
		// keyboard, checks the connection and the name as onCreate does, and starts the coupon
		// chain. Clearing the field after a failed reply and retyping the number starts it again.
		etPhoneNo.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				if (s.toString().trim().length() == 10) {

					InputMethodManager imm = (InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							etPhoneNo.getWindowToken(), 0);
					if (connectionHelper.isConnected()) {
						if (separatePassengerDetails == 1) {
							if(onwardNames[0].getText().toString().length() > 0){
								etPassengerName.setText(onwardNames[0].getText().toString());
								fetchDiscountCoupon();
							}
							else {
								AlertHelper.showAlert(
										PaymentSelectionActivity.this,
										getString(R.string.PleaseEnterName));
							}
						}
						else{
							if(etPassengerName.getText().toString().length() > 0){
								fetchDiscountCoupon();
							}
							else{
								AlertHelper.showAlert(PaymentSelectionActivity.this,
										getString(R.string.PleaseEnterName));
							}
						}
					} else {
						AlertHelper.showAlert(PaymentSelectionActivity.this,
								getString(R.string.checkyournetConnction));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}
		});

		// Shows journey details built from the stored journey values, not from the latest fare
		// reply; with the surcharge flag on, each leg's total adds its surcharge.
		btnViewInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (sessionManager.getJourneyType() == 2) {
					final StringBuilder builder1, builder2;
					String onwardSeat = "";
					String returnSeat = "";
					// Joins the first comma field of each seat entry with a pipe, so A1,x|A2,y
					// becomes A1|A2.
					String onwardSeatList[] = onwardJourney
							.getSeatList().split("\\|");
					for (int j = 0; j < onwardSeatList.length; j++) {
						String onwardSeatFields[] = onwardSeatList[j].split(",");
						if (j == 0) {
							onwardSeat = onwardSeatFields[0];
						} else {
							onwardSeat = onwardSeat + "|" + onwardSeatFields[0];
						}
					}

					String returnSeatList[] = returnJourney
							.getSeatList().split("\\|");
					for (int h = 0; h < returnSeatList.length; h++) {
						String returnSeatFields[] = returnSeatList[h].split(",");
						if (h == 0) {
							returnSeat = returnSeatFields[0];
						} else {
							returnSeat = returnSeat + "|" + returnSeatFields[0];
						}
					}

					if (sessionManager.getSurchargeFlag().equals("1")) {
						builder1 = new StringBuilder();
						builder1.append("\t*Onward Journey*\n\n");
						builder1.append(sessionManager.getFromCityName() + " To "
								+ sessionManager.getToCityName());
						builder1.append("\nJourney Date: \t");
						builder1.append(sessionManager.getOnwardJourneyDate());
						builder1.append("\nDeparture Time: \t");
						builder1.append(onwardJourney.getDepartureTime());
						builder1.append("\nArrival Time: \t");
						builder1.append(onwardJourney.getArrivalTime());
						builder1.append("\nTotal Passenger: \t");
						builder1.append(onwardJourney.getTotalSeats());
						builder1.append("\nSeat List: \t");
						builder1.append(onwardSeat);
						builder1.append("\nBase Fare: \t");
						builder1.append(onwardJourney.getBaseFare());
						builder1.append("\nGST: \t");
						builder1.append(onwardJourney.getGst());
						builder1.append("\nSurcharge: \t");
						builder1.append(onwardJourney.getSurcharge());
						builder1.append("\nTotal Amount: \t");
						// Stored total and surcharge must both parse as numbers when the surcharge
						// flag is "1".
						builder1.append((Double.parseDouble(onwardJourney
								.getTotalAmount()) + Double.parseDouble(onwardJourney
								.getSurcharge())));
					} else {
						builder1 = new StringBuilder();
						builder1.append("\t*Onward Journey*\n\n");
						builder1.append(sessionManager.getFromCityName() + " To "
								+ sessionManager.getToCityName());
						builder1.append("\nJourney Date: \t");
						builder1.append(sessionManager.getOnwardJourneyDate());
						builder1.append("\nDeparture Time: \t");
						builder1.append(onwardJourney.getDepartureTime());
						builder1.append("\nArrival Time: \t");
						builder1.append(onwardJourney.getArrivalTime());
						builder1.append("\nTotal Passenger: \t");
						builder1.append(onwardJourney.getTotalSeats());
						builder1.append("\nSeat List: \t");
						builder1.append(onwardSeat);
						builder1.append("\nBase Fare: \t");
						builder1.append(onwardJourney.getBaseFare());
						builder1.append("\nGST: \t");
						builder1.append(onwardJourney.getGst());
						builder1.append("\nTotal Amount: \t");
						builder1.append(onwardJourney.getTotalAmount());
					}
					String payMsg1 = builder1.toString();

					if (sessionManager.getSurchargeFlag().equals("1")) {
						builder2 = new StringBuilder();
						builder2.append("\t*Return Journey*\n\n");
						builder2.append(sessionManager.getToCityName() + " To "
								+ sessionManager.getFromCityName());
						builder2.append("\nJourney Date: \t");
						builder2.append(sessionManager.getReturnJourneyDate());
						builder2.append("\nDeparture Time: \t");
						builder2.append(returnJourney.getDepartureTime());
						builder2.append("\nArrival Time: \t");
						builder2.append(returnJourney.getArrivalTime());
						builder2.append("\nTotal Passenger: \t");
						builder2.append(returnJourney.getTotalSeats());
						builder2.append("\nSeat List: \t");
						builder2.append(returnSeat);
						builder2.append("\nBase Fare: \t");
						builder2.append(returnJourney.getBaseFare());
						builder2.append("\nGST: \t");
						builder2.append(returnJourney.getGst());
						builder2.append("\nSurcharge: \t");
						builder2.append(returnJourney.getSurcharge());
						builder2.append("\nTotal Amount: \t");
						builder2.append((Double.parseDouble(returnJourney
								.getTotalAmount()) + Double.parseDouble(returnJourney
								.getSurcharge())));
					} else {
						builder2 = new StringBuilder();
						builder2.append("\t*Return Journey*\n\n");
						builder2.append(sessionManager.getToCityName() + " To "
								+ sessionManager.getFromCityName());
						builder2.append("\nJourney Date: \t");
						builder2.append(sessionManager.getReturnJourneyDate());
						builder2.append("\nDeparture Time: \t");
						builder2.append(returnJourney.getDepartureTime());
						builder2.append("\nArrival Time: \t");
						builder2.append(returnJourney.getArrivalTime());
						builder2.append("\nTotal Passenger: \t");
						builder2.append(returnJourney.getTotalSeats());
						builder2.append("\nSeat List: \t");
						builder2.append(returnSeat);
						builder2.append("\nBase Fare: \t");
						builder2.append(returnJourney.getBaseFare());
						builder2.append("\nGST: \t");
						builder2.append(returnJourney.getGst());
						builder2.append("\nTotal Amount: \t");
						builder2.append(returnJourney.getTotalAmount());
					}
					String payMsg2 = builder2.toString();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PaymentSelectionActivity.this);
					builder.setTitle("Journey Information");
					// With cancelling turned off, only OK closes the dialog.
					builder.setMessage(payMsg1 + "\n\n" + payMsg2)
							.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					final StringBuilder builder1;
					String onwardSeat = "";

					String onwardSeatList[] = onwardJourney
							.getSeatList().split("\\|");
					for (int j = 0; j < onwardSeatList.length; j++) {
						String onwardSeatFields[] = onwardSeatList[j].split(",");
						if (j == 0) {
							onwardSeat = onwardSeatFields[0];
						} else {
							onwardSeat = onwardSeat + "|" + onwardSeatFields[0];
						}
					}

					if (sessionManager.getSurchargeFlag().equals("1")) {
						builder1 = new StringBuilder();
						builder1.append("\t*Onward Journey*\n\n");
						builder1.append(sessionManager.getFromCityName() + " To "
								+ sessionManager.getToCityName());
						builder1.append("\nJourney Date: \t");
						builder1.append(sessionManager.getOnwardJourneyDate());
						builder1.append("\nDeparture Time: \t");
						builder1.append(onwardJourney.getDepartureTime());
						builder1.append("\nArrival Time: \t");
						builder1.append(onwardJourney.getArrivalTime());
						builder1.append("\nTotal Passenger: \t");
						builder1.append(onwardJourney.getTotalSeats());
						builder1.append("\nSeat List: \t");
						builder1.append(onwardSeat);
						builder1.append("\nBase Fare: \t");
						builder1.append(onwardJourney.getBaseFare());
						builder1.append("\nGST: \t");
						builder1.append(onwardJourney.getGst());
						builder1.append("\nSurcharge: \t");
						builder1.append(onwardJourney.getSurcharge());
						builder1.append("\nTotal Amount: \t");
						builder1.append((Double.parseDouble(onwardJourney
								.getTotalAmount()) + Double.parseDouble(onwardJourney
								.getSurcharge())));
					} else {
						builder1 = new StringBuilder();
						builder1.append("\t*Onward Journey*\n\n");
						builder1.append(sessionManager.getFromCityName() + " To "
								+ sessionManager.getToCityName());
						builder1.append("\nJourney Date: \t");
						builder1.append(sessionManager.getOnwardJourneyDate());
						builder1.append("\nDeparture Time: \t");
						builder1.append(onwardJourney.getDepartureTime());
						builder1.append("\nArrival Time: \t");
						builder1.append(onwardJourney.getArrivalTime());
						builder1.append("\nTotal Passenger: \t");
						builder1.append(onwardJourney.getTotalSeats());
						builder1.append("\nSeat List: \t");
						builder1.append(onwardSeat);
						builder1.append("\nBase Fare: \t");
						builder1.append(onwardJourney.getBaseFare());
						builder1.append("\nGST: \t");
						builder1.append(onwardJourney.getGst());
						builder1.append("\nTotal Amount: \t");
						builder1.append(onwardJourney.getTotalAmount());
					}
					String payMsg1 = builder1.toString();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PaymentSelectionActivity.this);
					builder.setTitle("Journey Information");
					builder.setMessage(payMsg1).setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		// Confirmation dialog built on the shared exit layout. Yes marks the session journey as
		// non-return and restarts this screen, so the new onCreate builds it as a one-way trip.
		btnDiscardReturnTrip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				customDialog = new Dialog(PaymentSelectionActivity.this);
				customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				customDialog.setContentView(R.layout.exitdialog);
				customDialog.setCancelable(false);

				TextView txtTitle = (TextView) customDialog.findViewById(R.id.txtTitle);
				txtTitle.setText(getResources().getString(
						R.string.discardreturntripdialog));
				Button btnYes = (Button) customDialog.findViewById(R.id.btnPositive);
				Button btnNo = (Button) customDialog.findViewById(R.id.btnNegative);
				btnYes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						customDialog.cancel();
						// Must be set before the new instance starts, because its onCreate reads
						// getJourneyType to choose the branch.
						sessionManager.setJourneyType(0);
						Intent intent = new Intent(getApplicationContext(),
								PaymentSelectionActivity.class);
						startActivity(intent);

						// This instance is finished so only the rebuilt one-way screen remains.
						finish();
						try {
							PaymentSelectionActivity.this
									.overridePendingTransition(R.anim.slide_left,
											R.anim.slide_right);
						} catch (Exception e) {
						}

					}
				});
				btnNo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						customDialog.cancel();

					}
				});
				customDialog.show();
			}
		});

		// Reveals the coupon input and its submit button in place of the Redeem button.
		btnRedeem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etCouponCode.setVisibility(View.VISIBLE);
				btnRedeemCode.setVisibility(View.VISIBLE);
				btnRedeem.setVisibility(View.GONE);
				tvCouponCode.setText(R.string.RedeemYourCouponCode);
				etCouponCode.requestFocus();
			}
		});

		// Checks the contact fields in a fixed order, showing the first problem only, then sends
		// ApplyDiscountCoupon directly with the typed coupon, skipping the default coupon lookup.
		btnRedeemCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// These fall back to session values when a field is empty, but the checks below
				// still test the fields themselves.
				passengerName = etPassengerName.getText().toString().length() <= 0 ? sessionManager
						.getPassengerName() : etPassengerName
						.getText().toString();
				phoneNo = etPhoneNo.getText().toString().length() <= 0 ? sessionManager
						.getPhoneNo() : etPhoneNo
						.getText().toString();
				emailId = etEmailId.getText().toString().length() <= 0 ? sessionManager
						.getEmailId() : etEmailId
						.getText().toString();

				// An empty or blank coupon stops first, before any contact check.
				if (etCouponCode.getText().toString().trim().length() <= 0) {

					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.enterCouponCode));

				} else if (etPhoneNo.getText().toString().length() <= 0
						&& etEmailId.getText().toString().length() <= 0) {
					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.FillDetails));

				} else if (etEmailId.getText().toString().length() <= 0) {
					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.enterEmail));

				} else if (etPhoneNo.getText().toString().length() <= 0) {
					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.enterMobail));

				} else if (!etPhoneNo.getText().toString()
						.matches("^[0-9]{10}$")) {
					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.validMobileNo));

				} else if (!etEmailId.getText()
						.toString()
						.matches(
								"[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
					// This pattern allows only letters and digits between the @ and the first dot,
					// so a domain containing a hyphen is refused here even though the Pay Now
					// pattern accepts it.
					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.validEmail));

				} else {
					if (connectionHelper.isConnected()) {
						btnPayNow.setEnabled(false);
						// Marks the request as a redeem so its fare reply shows the coupon
						// message, and clears any earlier Pay Now so the reply does not open the
						// payment confirmation.
						couponRedeemRequested = 1;
						payNowRequested = 0;
						try {

							progressDialog = new ProgressDialog(
									PaymentSelectionActivity.this);
							progressDialog.setIndeterminate(true);
							progressDialog.setMessage(getString(R.string.LoadingPleaseWait));
							progressDialog.setCancelable(false);
							progressDialog.show();
						} catch (Exception e) {
						}
						// Kept so a later Pay Now reuses this coupon when the field is left
						// unchanged.
						enteredCouponCode = etCouponCode.getText().toString().trim();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new ServiceCallTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] {
											"ApplyDiscountCoupon",
											requestBuilder.applyDiscountCoupon(
													userId,
													enteredCouponCode,
													etEmailId.getText()
															.toString(),
													onwardScheduleId,
													returnScheduleId,
													journeyType,
													etPhoneNo.getText()
															.toString(), onwardSeatCount,
													onwardTotalAmount, onwardReferenceNo, returnReferenceNo,
													registeredPhoneNo, returnSeatCount, returnTotalAmount, "", "",
													onwardSeatDetails, returnSeatDetails,
													Double.parseDouble(onwardOfferAmount),
													Double.parseDouble(returnOfferAmount),
													onwardOfferId, returnOfferId) });
						} else {

							new ServiceCallTask()
									.execute(new String[] {
											"ApplyDiscountCoupon",
											requestBuilder.applyDiscountCoupon(
													userId,
													enteredCouponCode,
													etEmailId.getText()
															.toString(),
													onwardScheduleId,
													returnScheduleId,
													journeyType,
													etPhoneNo.getText()
															.toString(), onwardSeatCount,
													onwardTotalAmount, onwardReferenceNo, returnReferenceNo,
													registeredPhoneNo, returnSeatCount, returnTotalAmount, "", "",
													onwardSeatDetails, returnSeatDetails,
													Double.parseDouble(onwardOfferAmount),
													Double.parseDouble(returnOfferAmount),
													onwardOfferId, returnOfferId) });
						}
					} else {
						AlertHelper.showAlert(
								PaymentSelectionActivity.this,
								getString(R.string.checkyournetConnction));
					}

				}
			}
		});

		// Validates, collects per-seat passenger data, then restarts the coupon chain with
		// payNowRequested set; payment begins only after the fare reply and the confirmation
		// dialog.
		btnPayNow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a connection nothing is checked or sent.
				if (!connectionHelper.isConnected()) {
					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.checkyournetConnction));
					return;
				}

				// Stops at the first row with an empty name or age, so the lists are complete only
				// when every row of every leg is filled. Gender needs no check, since each spinner
				// starts on its first item.
				if (separatePassengerDetails == 1) {
					for (int j = 0; j < onwardJourney.getTotalSeats(); j++) {
						if (onwardNames[j].getText().toString().trim().length() <= 0) {
							AlertHelper.showAlert(
									PaymentSelectionActivity.this,
									getString(R.string.validName));
							return;
						} else if (onwardAges[j].getText().toString().trim().length() <= 0) {
							AlertHelper.showAlert(
									PaymentSelectionActivity.this,
									getString(R.string.validAge));
							return;
						} else {
							// Lists are rebuilt from scratch: row 0 starts them and later rows
							// append with a comma, so ages 30 and 5 give 30,5.
							if (j == 0) {
								onwardAgeList = onwardAges[j]
										.getText()
										.toString();
								onwardNameList = onwardNames[j].getText().toString();
							} else {
								onwardAgeList = onwardAgeList
										+ ","
										+ onwardAges[j]
										.getText()
										.toString();
								onwardNameList = onwardNameList
										+ ","
										+ onwardNames[j].getText().toString();
							}
						}
					}

					if (sessionManager.getJourneyType() == 2) {
						for (int l = 0; l < returnJourney.getTotalSeats(); l++) {
							if (returnNames[l].getText().toString().trim().length() <= 0) {
								AlertHelper.showAlert(
										PaymentSelectionActivity.this,
										getString(R.string.validName));
								return;
							} else if (returnAges[l].getText().toString().trim().length() <= 0) {
								AlertHelper.showAlert(
										PaymentSelectionActivity.this,
										getString(R.string.validAge));
								return;
							} else {
								if (l == 0) {
									returnAgeList = returnAges[l]
											.getText()
											.toString();
									returnNameList = returnNames[l].getText().toString();
								} else {
									returnAgeList = returnAgeList
											+ ","
											+ returnAges[l]
											.getText()
											.toString();
									returnNameList = returnNameList
											+ ","
											+ returnNames[l].getText().toString();
								}
							}
						}
					}
					// Cleared first so a one-way booking sends no return values left from earlier.
					onwardSeatDetails = "";
					returnSeatDetails = "";
					onwardSeatGenders = "";
					returnSeatGenders = "";
					onwardGenderList = "";
					returnGenderList = "";
					// Seat details per leg are seat label, selected gender, tax, round-up and
					// their sum, joined with a hash: seat A1, gender F, tax 5.00 and round-up 0.50
					// give A1,F,5.00,0.50,5.5. Seat-gender pairs join with a pipe and genders with
					// a comma.
					if (sessionManager.getJourneyType() == 2) {
						// ** Here we are split and set the Gender For Onward.** //
						String onwardSeatList[] = onwardJourney.getSeatList()
								.split("\\|");
						String onwardService[] = onwardJourney
								.getServiceTaxList().substring(1).split(",");
						String onwardRoundup[] = onwardJourney.getRoundUpList()
								.substring(1).split(",");
						for (int j = 0; j < onwardSeatList.length; j++) {
							double number = Double.valueOf(onwardService[j])
									+ Double.valueOf(onwardRoundup[j]);
							String onwardSeatFields[] = onwardSeatList[j].split(",");
							if (j == 0) {
								onwardSeatDetails = onwardSeatFields[0] + ","
										+ onwardGenders[j].getSelectedItem().toString() + ","
										+ onwardService[j] + ","
										+ onwardRoundup[j] + ","
										+ number;
								onwardSeatGenders = onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								onwardGenderList = onwardGenders[j].getSelectedItem().toString();
							} else {
								onwardSeatDetails = onwardSeatDetails + "#" + onwardSeatFields[0] + ","
										+ onwardGenders[j].getSelectedItem().toString() + ","
										+ onwardService[j] + ","
										+ onwardRoundup[j] + "," + number;
								onwardSeatGenders = onwardSeatGenders + "|" + onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								onwardGenderList = onwardGenderList + "," + onwardGenders[j].getSelectedItem().toString();
							}
						}
						// ** Here we are split and set the Gender For Return.** //
						String returnSeatList[] = returnJourney.getSeatList()
								.split("\\|");
						String returnService[] = returnJourney
								.getServiceTaxList().substring(1).split(",");
						String returnRoundup[] = returnJourney.getRoundUpList()
								.substring(1).split(",");
						for (int j = 0; j < returnJourney.getTotalSeats(); j++) {
							double number = Double.valueOf(returnService[j])
									+ Double.valueOf(returnRoundup[j]);
							String returnSeatFields[] = returnSeatList[j].split(",");
							if (j == 0) {
								returnSeatDetails = returnSeatFields[0] + ","
										+ returnGenders[j].getSelectedItem().toString() + ","
										+ returnService[j] + ","
										+ returnRoundup[j] + ","
										+ number;
								returnSeatGenders = returnSeatFields[0] + "," + returnGenders[j].getSelectedItem().toString();
								returnGenderList = returnGenders[j].getSelectedItem().toString();
							} else {
								returnSeatDetails = returnSeatDetails + "#" + returnSeatFields[0] + ","
										+ returnGenders[j].getSelectedItem().toString() + ","
										+ returnService[j] + ","
										+ returnRoundup[j] + "," + number;
								returnSeatGenders = returnSeatGenders + "|" + returnSeatFields[0] + "," + returnGenders[j].getSelectedItem().toString();
								returnGenderList = returnGenderList + "," + returnGenders[j].getSelectedItem().toString();
							}
						}

					} else {
						returnSeatDetails = "";
						// ** Here we are split and set the Gender For Onward.** //
						String onwardSeatList[] = onwardJourney.getSeatList()
								.split("\\|");
						String onwardService[] = onwardJourney
								.getServiceTaxList().substring(1).split(",");
						String onwardRoundup[] = onwardJourney.getRoundUpList()
								.substring(1).split(",");
						for (int j = 0; j < onwardJourney.getTotalSeats(); j++) {
							double number = Double.valueOf(onwardService[j])
									+ Double.valueOf(onwardRoundup[j]);
							String onwardSeatFields[] = onwardSeatList[j].split(",");
							if (j == 0) {
								onwardSeatDetails = onwardSeatFields[0] + ","
										+ onwardGenders[j].getSelectedItem().toString() + ","
										+ onwardService[j] + ","
										+ onwardRoundup[j] + ","
										+ number;
								onwardSeatGenders = onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								onwardGenderList = onwardGenders[j].getSelectedItem().toString();
							} else {
								onwardSeatDetails = onwardSeatDetails + "#" + onwardSeatFields[0] + ","
										+ onwardGenders[j].getSelectedItem().toString() + ","
										+ onwardService[j] + ","
										+ onwardRoundup[j] + "," + number;
								onwardSeatGenders = onwardSeatGenders + "|" + onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								onwardGenderList = onwardGenderList + "," + onwardGenders[j].getSelectedItem().toString();
							}
						}
					}
				}
				// Booking is disabled by the app settings.
				if (appSettings[5].equals("0")) {
					// Unlike onResume, this does not finish the screen, so back returns to it.
					Intent intent = new Intent(getApplicationContext(),
							DisabledActivity.class);
					startActivity(intent);
					return;
				}
				// All three contact fields must be non-empty; the email and phone patterns are
				// then checked, with errors shown on the field itself instead of in an alert.
				if (etPassengerName.getText().toString().length() > 0
						&& etPhoneNo.getText().toString().length() > 0
						&& etEmailId.getText().toString().length() > 0) {
					if (!etEmailId
							.getText()
							.toString()
							.matches(
									"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
						etEmailId.setError(getString(R.string.validEmail));
						return;
					}
					if (!etPhoneNo.getText().toString().matches("^[0-9]{10}$")) {
						etPhoneNo.setError(getString(R.string.validMobileNo));
						return;
					}
					// Without accepted terms only an alert is shown and no request goes out.
					if (chkAcceptTerms.isChecked()) {
						// Set before the chain starts so the fare reply knows to open the payment
						// confirmation.
						payNowRequested = 1;
						btnPayNow.setEnabled(false);
						// A blank coupon field falls back to the current couponCode, which may be
						// a coupon redeemed earlier.
						enteredCouponCode = etCouponCode
								.getText()
								.toString()
								.trim()
								.length() > 0 ? etCouponCode
								.getText()
								.toString()
								.trim() : couponCode;
						fetchDiscountCoupon(); // Method which hits the service.
					} else {
						AlertHelper.showAlert(
								PaymentSelectionActivity.this,
								getString(R.string.agreeTandC));
					}
				} else {
					AlertHelper.showAlert(PaymentSelectionActivity.this,
							getString(R.string.fillDetails));
				}
			}
		});

		// Yes clears the return flag in the session and opens the journey search screen with
		// NEW_TASK and CLEAR_TASK, which removes the earlier activities of the task, so back
		// cannot come back into this booking.
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog = new Dialog(PaymentSelectionActivity.this);
				customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				customDialog.setContentView(R.layout.exitdialog);
				customDialog.setCancelable(false);

				TextView txtTitle = (TextView) customDialog.findViewById(R.id.txtTitle);
				txtTitle.setText(getResources().getString(
						R.string.canceltransaction));
				Button btnYes = (Button) customDialog.findViewById(R.id.btnPositive);
				Button btnNo = (Button) customDialog.findViewById(R.id.btnNegative);
				btnYes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						customDialog.cancel();
						sessionManager.setJourneyType(0);
						Intent intent = new Intent(getApplicationContext(),
								SelectJourneyActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				});
				btnNo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						customDialog.cancel();

					}
				});
				customDialog.show();
			}
		});
		ib_MenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Closes the screen with a slide animation; a failure to set the animation is only
				// logged.
				finish();
				try {
					PaymentSelectionActivity.this
							.overridePendingTransition(R.anim.slide_right,
									R.anim.slide_left);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ==================##########===========================
	// WEB SERVICE CALL CODE
	// ==================##########===========================

	public class ServiceCallTask extends AsyncTask {

		/**
		 * Each instance carries one call: params[0] names the action and params[1] holds the
		 * request text. The name is kept on the instance so handleResponse, run on the main thread
		 * through onPostExecute, knows how to read the reply; a new instance is created for every
		 * step.
		 */
		String actionName;

		/**
		 * Runs on the background thread and returns the raw reply text from the web service
		 * client.
		 */
		protected String callService(String... params) {
			actionName = params[0];
			return webServiceClient.callWebService(params[0], params[1]);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The raw AsyncTask receives the String[] given to execute as its varargs array, so
			// the cast restores the original array.
			return callService((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, so the reply handling below may touch views and dialogs.
			handleResponse((String) result);
		}

		/**
		 * Prepares, but does not show, the block-failure dialog with the server's blockMessage and
		 * a single OK button; callers set the window animation and call show.
		 */
		private void showBlockMessageDialog() {
			customDialog = new Dialog(PaymentSelectionActivity.this);
			customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			customDialog.setContentView(R.layout.exitdialog);
			customDialog.setCancelable(false);
			TextView txtTitle = (TextView) customDialog
					.findViewById(R.id.txtTitle);
			txtTitle.setText(blockMessage);
			Button btnNegative = (Button) customDialog
					.findViewById(R.id.btnNegative);
			btnNegative.setVisibility(View.GONE);
			Button btnOkay = (Button) customDialog
					.findViewById(R.id.btnPositive);
			btnOkay.setText("OK");
			btnOkay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.cancel();
				}
			});
		}

		/**
		 * Replaces progressDialog with a booking message before Insert_Order; a failure to show it
		 * is ignored.
		 */
		private void showSendingBookingProgress() {
			try {
				progressDialog = new ProgressDialog(
						PaymentSelectionActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.Sendingbookingdetails));
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception ex) {
			}
		}

		/**
		 * Dispatches on actionName. An empty reply counts as a failed call for any action: the
		 * flags are cleared, the progress dialog closed and the error screen opened. Coupon
		 * failures also clear the phone field, so retyping it restarts the chain through the text
		 * watcher.
		 */
		protected void handleResponse(String result) {
			if(result.equals("")) {
				payNowRequested = 0;
				couponRedeemRequested = 0;
				try {
					if (progressDialog != null)
						if (progressDialog.isShowing())
							progressDialog.dismiss();
				} catch (Exception ex) {
				}
				if (actionName.equals("FetchDefaultDiscountCoupon") || actionName.equals("ApplyDiscountCoupon")) {

					etPhoneNo.setText("");
					etPhoneNo.setError("Something Went Wrong,Please Re-Enter Mobile No");
					etPhoneNo.requestFocus();
				}
				Intent intent = new Intent(PaymentSelectionActivity.this, InternetErrorActivity.class);
				intent.putExtra("caller","PaymentSelectionActivity");
				startActivity(intent);
			}
			else {
				// Default coupon reply: record the coupon, rebuild the seat details, then send
				// ApplyDiscountCoupon to price the booking.
				if (actionName.equals("FetchDefaultDiscountCoupon")) {
					parseCouponCode(result, "DefaultDiscountCoupon");

					try {
						// A non-empty parsed code becomes couponCode; an empty one clears both
						// fields, so no coupon from an earlier reply is applied.
						if (!parsedCouponCode.equals("")
								&& (parsedCouponCode != null || parsedCouponCode.length() > 0)) {
							couponCode = parsedCouponCode;
						} else {
							couponCode = "";
							parsedCouponCode = "";
						}
					} catch (Exception ex) {
						couponCode = "";
						parsedCouponCode = "";
					}
					// Pay Now applies the coupon that it took from the field or had redeemed.
					if (payNowRequested == 1 && enteredCouponCode.length() > 0) {
						couponCode = enteredCouponCode;
					}
					// Cleared before rebuilding so each branch below sets exactly the values it
					// sends.
					onwardSeatDetails = "";
					returnSeatDetails = "";
					onwardSeatGenders = "";
					returnSeatGenders = "";
					// With per-seat rows the seat details and seat-gender pairs are rebuilt from
					// the current spinner choices, in the same format as in Pay Now.
					if(separatePassengerDetails == 1) {
						if (sessionManager.getJourneyType() == 2) {
							// for onward journey
							String onwardSeatList[] = onwardJourney.getSeatList().split("\\|");
							String onwardService[] = onwardJourney.getServiceTaxList().substring(1).split(",");
							String onwardRoundup[] = onwardJourney.getRoundUpList().substring(1).split(",");
							for (int j = 0; j < onwardSeatList.length; j++) {
								double number = Double.valueOf(onwardService[j]) + Double.valueOf(onwardRoundup[j]);
								String onwardSeatFields[] = onwardSeatList[j].split(",");
								if (j == 0) {
									onwardSeatDetails = onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString() + "," + onwardService[j] + "," + onwardRoundup[j] + "," + number;
									onwardSeatGenders = onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								} else {
									onwardSeatDetails = onwardSeatDetails + "#" + onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString() + "," + onwardService[j] + "," + onwardRoundup[j] + "," + number;
									onwardSeatGenders = onwardSeatGenders + "|" + onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								}
							}
							// for return journey
							String returnSeatList[] = returnJourney.getSeatList().split("\\|");
							String returnService[] = returnJourney.getServiceTaxList().substring(1).split(",");
							String returnRoundup[] = returnJourney.getRoundUpList().substring(1).split(",");
							for (int j = 0; j < returnJourney.getTotalSeats(); j++) {
								double number = Double.valueOf(returnService[j]) + Double.valueOf(returnRoundup[j]);
								String returnSeatFields[] = returnSeatList[j].split(",");
								if (j == 0) {
									returnSeatDetails = returnSeatFields[0] + "," + returnGenders[j].getSelectedItem().toString() + "," + returnService[j] + "," + returnRoundup[j] + "," + number;
									returnSeatGenders = returnSeatFields[0] + "," + returnGenders[j].getSelectedItem().toString();
								} else {
									returnSeatDetails = returnSeatDetails + "#" + returnSeatFields[0] + "," + returnGenders[j].getSelectedItem().toString() + "," + returnService[j] + "," + returnRoundup[j] + "," + number;
									returnSeatGenders = returnSeatGenders + "|" + returnSeatFields[0] + "," + returnGenders[j].getSelectedItem().toString();
								}
							}
						} else {
							returnSeatDetails = "";
							// for onward Journey
							String onwardSeatList[] = onwardJourney.getSeatList().split("\\|");
							String onwardService[] = onwardJourney.getServiceTaxList().substring(1).split(",");
							String onwardRoundup[] = onwardJourney.getRoundUpList().substring(1).split(",");
							for (int j = 0; j < onwardJourney.getTotalSeats(); j++) {
								double number = Double.valueOf(onwardService[j]) + Double.valueOf(onwardRoundup[j]);
								String onwardSeatFields[] = onwardSeatList[j].split(",");
								if (j == 0) {
									onwardSeatDetails = onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString() + "," + onwardService[j] + "," + onwardRoundup[j] + "," + number;
									onwardSeatGenders = onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								} else {
									onwardSeatDetails = onwardSeatDetails + "#" + onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString() + "," + onwardService[j] + "," + onwardRoundup[j] + "," + number;
									onwardSeatGenders = onwardSeatGenders + "|" + onwardSeatFields[0] + "," + onwardGenders[j].getSelectedItem().toString();
								}
							}
						}
					}
					else{
						// Without per-seat rows the stored seat details, seat list and gender list
						// are sent as they are, and names and ages go empty.
						if (sessionManager.getJourneyType() == 2) {

							onwardSeatDetails = onwardJourney.getSeatDetails();
							returnSeatDetails = returnJourney.getSeatDetails();
							onwardSeatGenders = onwardJourney.getSeatList();
							returnSeatGenders = returnJourney.getSeatList();

							// onward and return journey name and age
							onwardNameList = "";
							returnNameList = "";
							onwardAgeList = "";
							returnAgeList = "";
							// onward and return journey genders
							onwardGenderList = onwardJourney.getGenderList();
							returnGenderList = returnJourney.getGenderList();
						}
						else {

							onwardSeatDetails = onwardJourney.getSeatDetails();
							returnSeatDetails = "";
							onwardSeatGenders = onwardJourney.getSeatList();
							returnSeatGenders = "";

							// onward journey name and age
							onwardNameList = "";
							returnNameList = "";
							onwardAgeList = "";
							returnAgeList = "";
							// onward journey genders
							onwardGenderList = onwardJourney.getGenderList();
							returnGenderList = "";
						}
					}
					// The pricing request carries couponCode, which may be the default coupon, the
					// typed one, or empty.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new ServiceCallTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {
										"ApplyDiscountCoupon",
										requestBuilder.applyDiscountCoupon(
												userId,
												couponCode,
												etEmailId.getText()
														.toString(),
												onwardScheduleId,
												returnScheduleId,
												journeyType,
												etPhoneNo.getText()
														.toString(), onwardSeatCount,
												onwardTotalAmount, onwardReferenceNo, returnReferenceNo,
												registeredPhoneNo, returnSeatCount, returnTotalAmount, "", "",
												onwardSeatDetails, returnSeatDetails,
												Double.parseDouble(onwardOfferAmount),
												Double.parseDouble(returnOfferAmount),
												onwardOfferId, returnOfferId) });
					} else {

						new ServiceCallTask()
								.execute(new String[] {
										"ApplyDiscountCoupon",
										requestBuilder.applyDiscountCoupon(
												userId,
												couponCode,
												etEmailId.getText()
														.toString(),
												onwardScheduleId,
												returnScheduleId,
												journeyType,
												etPhoneNo.getText()
														.toString(), onwardSeatCount,
												onwardTotalAmount, onwardReferenceNo, returnReferenceNo,
												registeredPhoneNo, returnSeatCount, returnTotalAmount, "", "",
												onwardSeatDetails, returnSeatDetails,
												Double.parseDouble(onwardOfferAmount),
												Double.parseDouble(returnOfferAmount),
												onwardOfferId, returnOfferId) });
					}

				} else if (actionName.equals("ApplyDiscountCoupon")) {
					try {
						if (progressDialog != null)
							if (progressDialog.isShowing())
								progressDialog.dismiss();
					} catch (Exception ex) {
					}

					// Parsed before the totals reset so the loop below can copy fresh values out
					// of the parallel arrays.
					parseCouponFares(result, "DefaultDiscountCoupon");
					// Totals and per-leg values drop to 0 first, so a leg missing from the reply
					// counts as 0.
					totalPayableAmount = 0;
					totalAmount = 0;
					onwardDiscount = 0;
					returnDiscount = 0;
					onwardPayableAmount = 0;
					returnPayableAmount = 0;
					onwardTotalStax = 0;
					returnTotalStax = 0;
					totalBaseFare = 0;
					// Each pass copies the same coupon code and id; each element fills the onward
					// or return set by its JourneyType, and any other type is ignored.
					for (int j = 0; j < journeyTypes.length; j++) {
						couponCode = parsedCouponCode;
						couponId = parsedCouponId;
						couponType = "General";

						// For Single Journey..
						if (journeyTypes[j] == 1) {
							onwardBaseFare = baseFares[j];
							onwardTotalStax = totalStaxes[j];
							onwardStaxWithoutRoundUp = staxWithoutRoundUps[j];
							onwardPayableAmount = payableAmounts[j];
							onwardDiscount = discounts[j];
							onwardStaxRoundUpAmount = staxRoundUpAmounts[j];
							onwardBaseFareList = baseFareLists[j];
							onwardServiceTaxList = serviceTaxLists[j];
							onwardRoundUpList = roundUpLists[j];
							onwardSeatStringPara = seatStringParas[j];
						}
						// For Return Journey..
						else if (journeyTypes[j] == 2) {
							returnBaseFare = baseFares[j];
							returnStaxWithoutRoundUp = staxWithoutRoundUps[j];
							returnTotalStax = totalStaxes[j];
							returnPayableAmount = payableAmounts[j];
							returnDiscount = discounts[j];
							returnStaxRoundUpAmount = staxRoundUpAmounts[j];
							returnBaseFareList = baseFareLists[j];
							returnServiceTaxList = serviceTaxLists[j];
							returnRoundUpList = roundUpLists[j];
							returnSeatStringPara = seatStringParas[j];
						}
					}
					// For Total Amount.. //
					totalPayableAmount = onwardPayableAmount + returnPayableAmount;
					totalDiscount = onwardDiscount + returnDiscount;
					totalDiscount = DeviceInfo.roundOff(totalDiscount);

					totalServiceTax = onwardTotalStax + returnTotalStax;
					totalServiceTax = DeviceInfo.roundOff(totalServiceTax);

					totalBaseFare = onwardBaseFare + returnBaseFare;
					discountAmount = totalDiscount;
					// Because && binds tighter than ||, the ticket line shows when base fare and
					// discount are both positive, or whenever service tax is positive. Its value
					// adds the discount back, so base 900 with discount 100 shows 1000.
					if (totalBaseFare > 0 && totalDiscount > 0 || totalServiceTax > 0) {
						tvTicketAmount.setVisibility(View.VISIBLE);
						tvTicketAmountRs.setVisibility(View.VISIBLE);

						tvTicketAmount.setText("Total Amount : ");
						tvTicketAmountRs.setText(String.valueOf(totalBaseFare + totalDiscount));

					} else {
						tvTicketAmount.setVisibility(View.GONE);
						tvTicketAmountRs.setVisibility(View.GONE);
					}

					// With the surcharge flag on, the surcharge from onCreate is added to the
					// displayed amount.
					if (sessionManager.getSurchargeFlag().equals("1")) {
						tvAmount.setText((totalPayableAmount + surchargeAmount) + "");
					} else {
						tvAmount.setText(String.valueOf(totalPayableAmount));
					}

					if (totalDiscount > 0) {
						tvDiscountAmount.setVisibility(View.VISIBLE);
						tvDiscountAmountRs.setVisibility(View.VISIBLE);
						tvDiscountAmountRs.setText(String.valueOf(totalDiscount));
					} else {
						tvDiscountAmount.setVisibility(View.GONE);
						tvDiscountAmountRs.setVisibility(View.GONE);
					}
					// A non-positive total, as when the reply has no fare elements, clears the
					// phone, cancels Pay Now and leaves the button disabled as fetchDiscountCoupon
					// left it; a positive total enables Pay Now again.
					if (totalPayableAmount <= 0) {
						etPhoneNo.setError(getString(R.string.pleaseReentermobilenumber));
						etPhoneNo.setText("");
						etPhoneNo.requestFocus();
						payNowRequested = 0;
					} else {
						btnPayNow.setEnabled(true);
					}

					if (totalServiceTax > 0) {
						tvServiceTax.setVisibility(View.VISIBLE);
						tvServiceTaxRs.setVisibility(View.VISIBLE);
						tvServiceTaxRs.setText(String.valueOf(totalServiceTax));
					} else {
						tvServiceTax.setVisibility(View.GONE);
						tvServiceTaxRs.setVisibility(View.GONE);
					}

					// After Redeem, shows the server's coupon message in a single-button dialog;
					// its OK clears couponRedeemRequested.
					if (couponRedeemRequested == 1) {
						try {
							customDialog = new Dialog(PaymentSelectionActivity.this);
							customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							customDialog.setContentView(R.layout.exitdialog);
							customDialog.setCancelable(false);

							TextView txtTitle = (TextView) customDialog
									.findViewById(R.id.txtTitle);
							txtTitle.setText(couponMessage);
							Button btnOkay = (Button) customDialog
									.findViewById(R.id.btnPositive);
							btnOkay.setText("OK");
							btnOkay.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									customDialog.cancel();
									couponRedeemRequested = 0;
								}
							});
							Button btnNegative = (Button) customDialog
									.findViewById(R.id.btnNegative);
							btnNegative.setVisibility(View.GONE);
							customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							customDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Reached only after Pay Now: a positive total, an enabled button and
					// payNowRequested still 1. blockSeatCount resets so the coming block replies
					// map to onward first, then return.
					if (totalPayableAmount > 0 && btnPayNow.isEnabled() && payNowRequested == 1) {
						blockSeatCount = 0;

						passengerName = etPassengerName.getText().toString();
						phoneNo = etPhoneNo.getText().toString();
						// The session phone is preferred; the field is used only when the session
						// has none.
						registeredPhoneNo = sessionManager.getPhoneNo().equals("") ? etPhoneNo
								.getText().toString() : sessionManager.getPhoneNo();
						emailId = etEmailId.getText().toString();
						// One-way confirmation text from the latest fare values; Pay Now in it
						// blocks the onward seats.
						if (sessionManager.getJourneyType() != 2) {
							StringBuilder builder = new StringBuilder();
							builder.append("\t*Onward Journey*\n\n");
							builder.append(sessionManager.getFromCityName() + " To "
									+ sessionManager.getToCityName());
							builder.append("\nJourney Date: \t");
							builder.append(sessionManager.getOnwardJourneyDate());
							builder.append("\nDeparture Time: \t");
							builder.append(onwardJourney.getDepartureTime());
							builder.append("\nArrival Time: \t");
							builder.append(onwardJourney.getArrivalTime());
							builder.append("\nTotal Passenger: \t");
							builder.append(onwardJourney.getTotalSeats());
							builder.append("\nSeat List: \t");
							builder.append(onwardSeatGenders);
							builder.append("\nBase Fare: \t");
							// Adds the discount back to show the base fare before it: base 900
							// with discount 100 shows 1000.
							if (totalDiscount > 0) {
								builder.append(onwardBaseFare + totalDiscount);
							} else {
								builder.append(onwardBaseFare);
							}
							builder.append("\nGST: \t");
							builder.append(onwardTotalStax);
							// With the surcharge flag on, the total adds the stored onward
							// surcharge, which must then parse as a number.
							if (sessionManager.getSurchargeFlag().equals("1")) {
								builder.append("\nSurcharge: \t");
								builder.append(onwardJourney.getSurcharge());
								if (totalDiscount > 0) {
									builder.append("\nTotal Discount Amount: \t");
									builder.append(totalDiscount);
								}
								builder.append("\nTotal Amount: \t");
								builder.append(totalPayableAmount
										+ Double.parseDouble(onwardJourney.getSurcharge()));
							} else {
								if (totalDiscount > 0) {
									builder.append("\nTotal Discount Amount: \t");
									builder.append(totalDiscount);
								}
								builder.append("\nTotal Amount: \t");
								builder.append(totalPayableAmount);
							}
							String payMsg = builder.toString();
							try {
								AlertDialog.Builder payBuilder = new AlertDialog.Builder(
										PaymentSelectionActivity.this);
								payBuilder.setMessage(payMsg)
										.setCancelable(false)
										.setPositiveButton("Pay Now",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
														if (!connectionHelper.isConnected()) {
															AlertHelper.showAlert(PaymentSelectionActivity.this,
																	getString(R.string.checkyournetConnction));
															return;
														}
														// Cleared so the block replies decide the ids afresh
														// rather than reusing those of an earlier attempt.
														onwardBlockId = null;
														returnBlockId = null;
														try {
															progressDialog = new ProgressDialog(
																	PaymentSelectionActivity.this);
															progressDialog.setIndeterminate(true);
															progressDialog.setMessage("Loading...");
															progressDialog.setCancelable(false);
															progressDialog.show();
														} catch (Exception ex) {
														}
														// The block request sends the onward reference
														// number, seat-gender pairs, boarding point and
														// total payable amount.
														if (onwardJourney.getSeatBlockKey() != null) {
															new ServiceCallTask()
																	.execute(new String[] {
																			"BlockSeatV2",
																			requestBuilder.blockSeatV2(
																					userId,
																					onwardJourney.getReferenceNo(),
																					etPassengerName.getText().toString(),
																					"0",
																					onwardSeatGenders,
																					etEmailId.getText().toString(),
																					etPhoneNo.getText().toString(),
																					onwardJourney.getBoardingPointId(),
																					totalPayableAmount,
																					onwardJourney.getTotalSeats()) });
														} else {
															// Without a seat block key no seat is blocked and no reply comes.
															progressDialog.dismiss();
															payNowRequested = 0;
															AlertHelper.showAlert(PaymentSelectionActivity.this,
																	getString(R.string.seatsNotBlocked));
														}
													}
												});
								payBuilder.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												payNowRequested = 0;
											}
										});
								AlertDialog alert = payBuilder.create();
								alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
								alert.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Return-trip confirmation: each leg shows its own amounts and the
							// second block adds the grand total.
							StringBuilder builder = new StringBuilder();
							if (totalDiscount > 0) {
								builder.append("\n\n\t*Onward Journey*\n\n");
							} else {
								builder.append("\t*Onward Journey*\n\n");
							}
							builder.append(sessionManager.getFromCityName() + " To "
									+ sessionManager.getToCityName());
							builder.append("\nJourney Date: \t");
							builder.append(sessionManager.getOnwardJourneyDate());
							builder.append("\nDeparture Time: \t");
							builder.append(onwardJourney.getDepartureTime());
							builder.append("\nArrival Time: \t");
							builder.append(onwardJourney.getArrivalTime());
							builder.append("\nTotal Passenger: \t");
							builder.append(onwardJourney.getTotalSeats());
							builder.append("\nSeat List: \t");
							builder.append(onwardSeatGenders);
							builder.append("\nBase Fare: \t");
							// Each leg adds back its own discount, unlike the one-way text, which
							// adds the total discount.
							if (totalDiscount > 0) {
								builder.append(onwardBaseFare + onwardDiscount);
							} else {
								builder.append(onwardBaseFare);
							}
							builder.append("\nGST: \t");
							builder.append(onwardTotalStax);
							if (sessionManager.getSurchargeFlag().equals("1")) {
								builder.append("\nSurcharge: \t");
								builder.append(onwardJourney.getSurcharge());
								builder.append("\nTotal Amount: \t");
								builder.append(onwardPayableAmount
										+ Double.parseDouble(onwardJourney.getSurcharge()));
							} else {
								builder.append("\nTotal Amount: \t");
								builder.append(onwardPayableAmount);
							}
							String payMsg1 = builder.toString();

							StringBuilder builder1 = new StringBuilder();
							builder1.append("\t*Return Journey*\n\n");
							builder1.append(sessionManager.getToCityName() + " To "
									+ sessionManager.getFromCityName());
							builder1.append("\nJourney Date: \t");
							builder1.append(sessionManager.getReturnJourneyDate());
							builder1.append("\nDeparture Time: \t");
							builder1.append(returnJourney.getDepartureTime());
							builder1.append("\nArrival Time: \t");
							builder1.append(returnJourney.getArrivalTime());
							builder1.append("\nTotal Passenger: \t");
							builder1.append(returnJourney.getTotalSeats());
							builder1.append("\nSeat List: \t");
							builder1.append(returnSeatGenders);
							builder1.append("\nBase Fare: \t");
							if (totalDiscount > 0) {
								builder1.append(returnBaseFare + returnDiscount);
							} else {
								builder1.append(returnBaseFare);
							}
							builder1.append("\nGST: \t");
							builder1.append(returnTotalStax);
							if (sessionManager.getSurchargeFlag().equals("1")) {
								builder1.append("\nSurcharge: \t");
								builder1.append(returnJourney.getSurcharge());
								if (totalDiscount > 0) {
									builder1.append("\n\nTotal Discount Amount: \t");
									builder1.append(totalDiscount);
								}
								builder1.append("\nTotal Amount: \t");
								builder1.append(returnPayableAmount
										+ Double.parseDouble(returnJourney.getSurcharge()));
								builder1.append("\n\nTotal Payable Amount : \t");
								// The grand total adds the combined surcharge of both legs.
								builder1.append(totalPayableAmount + surchargeAmount);
							} else {
								builder1.append("\nTotal Amount: \t");
								builder1.append(returnPayableAmount);
								if (totalDiscount > 0) {
									builder1.append("\n\nTotal Discount Amount: \t");
									builder1.append(totalDiscount);
								}
								builder1.append("\n\nTotal Payable Amount : \t");
								builder1.append(totalPayableAmount);
							}
							String payMsg2 = builder1.toString();
							try {
								AlertDialog.Builder payBuilder = new AlertDialog.Builder(
										PaymentSelectionActivity.this);
								payBuilder.setMessage(payMsg1 + "\n\n" + payMsg2)
										.setCancelable(false)
										.setPositiveButton("Pay Now",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
														if (!connectionHelper.isConnected()) {
															AlertHelper.showAlert(PaymentSelectionActivity.this,
																	"Check your network connection !");
															return;
														}
														// Cleared so the two block replies decide both ids
														// afresh.
														onwardBlockId = null;
														returnBlockId = null;
														try {
															progressDialog = new ProgressDialog(
																	PaymentSelectionActivity.this);
															progressDialog.setIndeterminate(true);
															progressDialog.setMessage(getString(R.string.loading));
															progressDialog.setCancelable(false);
															progressDialog.show();
														} catch (Exception ex) {
														}
														if (onwardJourney.getSeatBlockKey() != null) {
															new ServiceCallTask()
																	.execute(new String[] {
																			"BlockSeatV2",
																			requestBuilder.blockSeatV2(
																					userId,
																					onwardJourney.getReferenceNo(),
																					etPassengerName.getText().toString(),
																					"0",
																					onwardSeatGenders,
																					etEmailId.getText().toString(),
																					etPhoneNo.getText().toString(),
																					onwardJourney.getBoardingPointId(),
																					totalPayableAmount,
																					onwardJourney.getTotalSeats()) });
														} else {
															// Without a seat block key no seat is blocked and no reply comes.
															progressDialog.dismiss();
															payNowRequested = 0;
															AlertHelper.showAlert(PaymentSelectionActivity.this,
																	getString(R.string.seatsNotBlocked));
														}
														// Both block requests use execute, whose default
														// executor runs tasks one after another on newer
														// platforms, so the onward reply is handled first
														// and the counter in parseBlockSeatResponse maps
														// replies to legs by order.
														if (returnJourney.getSeatBlockKey() != null) {
															new ServiceCallTask()
																	.execute(new String[] {
																			"BlockSeatV2",
																			requestBuilder.blockSeatV2(
																					userId,
																					returnJourney.getReferenceNo(),
																					etPassengerName.getText().toString(),
																					"0",
																					returnSeatGenders,
																					etEmailId.getText().toString(),
																					etPhoneNo.getText().toString(),
																					returnJourney.getBoardingPointId(),
																					totalPayableAmount,
																					returnJourney.getTotalSeats()) });
														}
													}
												});
								payBuilder.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												payNowRequested = 0;
											}
										});
								AlertDialog alert = payBuilder.create();
								alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
								alert.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				} else if (actionName.equals("BlockSeatV2")) {
					// Each block reply updates the per-leg fields and then waits for the other
					// reply, reports a failed block, or sends Insert_Order.
					parseBlockSeatResponse(result, "ITSBlockSeatV2");
					try {

						if (progressDialog != null)
							if (progressDialog.isShowing())
								progressDialog.dismiss();
					} catch (Exception ex) {
					}

					// A reply that never supplied a Status leaves blockStatus null, and the flow
					// stops quietly.
					if (blockStatus == null) {
						return;
					}

					passengerName = etPassengerName.getText().toString();
					phoneNo = etPhoneNo.getText().toString();
					registeredPhoneNo = sessionManager.getPhoneNo()
							.equals("") ? etPhoneNo.getText()
							.toString() : sessionManager.getPhoneNo();
					emailId = etEmailId.getText().toString();

					// Return trip: the first reply fills only the onward fields. A BlockID of "0"
					// shows the failure at once; any other id waits at the check below. The second
					// reply fills the return fields, and with ids such as 7 and 9 and
					// blockSeatCount at 2 the return order is sent.
					if (sessionManager.getJourneyType() == 2) {
						// onward seat could not be blocked
						if (onwardBlockStatus != null && onwardBlockStatus.length() > 0
								&& onwardBlockId != null && onwardBlockId.length() > 0
								&& onwardBlockId.equals("0") && returnBlockId == null) {
							payNowRequested = 0;
							if (onwardBlockId.equals("0")) {
								blockStatus = onwardBlockStatus;
							}
							showBlockMessageDialog();
							customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							customDialog.show();
							return;
						}
						// **for return journey.**
						if (returnBlockStatus == null || returnBlockStatus.length() <= 0
								|| returnBlockId == null || returnBlockId.length() <= 0
								|| onwardBlockId.equals("0")) {
							// Waits here after the first reply, and also stops when the onward
							// block had failed.
							return;
						}
						if (returnBlockId.equals("0") && !onwardBlockId.equals("0")) {
							payNowRequested = 0;
							if (returnBlockId.equals("0")) {
								blockStatus = returnBlockStatus;
							}
							showBlockMessageDialog();
							customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							customDialog.show();
							return;
						}
						// both seats are blocked
						if (blockSeatCount != 2) {
							return;
						}
						// Shown before the order request; the Insert_Order handler dismisses it.
						showSendingBookingProgress();

						// Sends both legs in one order. Operator, bus type, point and description
						// names have each ampersand escaped as &amp; so they stay valid in the XML
						// request, and dates are sent with their parts reversed.
						new ServiceCallTask()
								.execute(new String[] {
										"Insert_Order",
										requestBuilder.insertReturnOrder(
												userId,
												couponCode,
												couponId,
												etEmailId.getText().toString(),
												etPhoneNo.getText().toString(),
												etPassengerName.getText().toString(),
												totalPayableAmount,
												totalDiscount,
												etPhoneNo.getText().toString(),
												String.valueOf(surchargeAmount),
												onwardAgeList,
												onwardJourney.getOperatorId(),
												onwardJourney.getOperatorName().replaceAll("&", "&amp;"),
												onwardBaseFare,
												onwardBaseFareList,
												onwardJourney.getBusTypeId(),
												onwardJourney.getBusTypeName().replaceAll("&", "&amp;"),
												onwardJourney.getDepartureTime(),
												onwardDiscount,
												onwardSeatDetails,
												onwardJourney.getDroppingPointId(),
												onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"),
												onwardJourney.getDroppingPointTime(),
												sessionManager.getFromCityId(),
												sessionManager.getFromCityName(),
												onwardSeatStringPara,
												onwardJourney.getScheduleId(),
												onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0],
												onwardJourney.getBusDescription().replaceAll("&", "&amp;"),
												onwardTotalAmount,
												onwardPayableAmount,
												onwardNameList,
												onwardJourney.getBoardingPointId(),
												onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"),
												onwardJourney.getBoardingPointTime(),
												onwardJourney.getReferenceNo(),
												onwardRoundUpList,
												onwardJourney.getRouteId(),
												onwardJourney.getRouteName(),
												onwardJourney.getRouteTimeId(),
												onwardStaxWithoutRoundUp,
												onwardStaxRoundUpAmount,
												onwardJourney.getServiceDetails(),
												onwardGenderList,
												onwardJourney.getSeatBlockKey(),
												onwardSeatGenders,
												onwardTotalStax,
												onwardServiceTaxList,
												onwardOfferAmount,
												onwardOfferId,
												sessionManager.getFromCityName() + " To " + sessionManager.getToCityName(),
												onwardJourney.getSurcharge(),
												sessionManager.getToCityId(),
												sessionManager.getToCityName(),
												onwardJourney.getTotalSeats(),
												Double.parseDouble(onwardJourney.getServiceChargeAmount()),
												onwardJourney.getServiceChargeType(),
												Double.parseDouble(onwardJourney.getOtherChargeAmount()),
												onwardJourney.getOtherChargeType(),
												Double.parseDouble(onwardJourney.getAdditionalChargeAmount()),
												onwardJourney.getAdditionalChargeType(),
												returnAgeList,
												returnJourney.getOperatorId(),
												returnJourney.getOperatorName().replaceAll("&", "&amp;"),
												returnBaseFare,
												returnBaseFareList,
												returnJourney.getBusTypeId(),
												returnJourney.getBusTypeName().replaceAll("&", "&amp;"),
												returnJourney.getDepartureTime(),
												returnDiscount,
												returnSeatDetails,
												returnJourney.getDroppingPointId(),
												returnJourney.getDroppingPointName().replaceAll("&", "&amp;"),
												returnJourney.getDroppingPointTime(),
												sessionManager.getToCityId(),
												sessionManager.getToCityName(),
												returnSeatStringPara,
												returnJourney.getScheduleId(),
												returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0],
												returnJourney.getBusDescription().replaceAll("&", "&amp;"),
												returnTotalAmount,
												returnPayableAmount,
												returnNameList,
												returnJourney.getBoardingPointId(),
												returnJourney.getBoardingPointName().replaceAll("&", "&amp;"),
												returnJourney.getBoardingPointTime(),
												returnJourney.getReferenceNo(),
												returnRoundUpList,
												returnJourney.getRouteId(),
												returnJourney.getRouteName(),
												returnJourney.getRouteTimeId(),
												returnStaxWithoutRoundUp,
												returnStaxRoundUpAmount,
												returnJourney.getServiceDetails(),
												returnGenderList,
												returnJourney.getSeatBlockKey(),
												returnSeatGenders,
												returnTotalStax,
												returnServiceTaxList,
												returnOfferAmount,
												returnOfferId,
												sessionManager.getToCityName() + " To " + sessionManager.getFromCityName(),
												returnJourney.getSurcharge(),
												sessionManager.getFromCityId(),
												sessionManager.getFromCityName(),
												returnJourney.getTotalSeats(),
												Double.parseDouble(returnJourney.getServiceChargeAmount()),
												returnJourney.getServiceChargeType(),
												Double.parseDouble(returnJourney.getOtherChargeAmount()),
												returnJourney.getOtherChargeType(),
												Double.parseDouble(returnJourney.getAdditionalChargeAmount()),
												returnJourney.getAdditionalChargeType()) });
					}
					else{
						// One-way: a missing status or id ends the handling; an id of "0" shows
						// the server message and stops; any other id sends the order.
						if (onwardBlockStatus == null || onwardBlockStatus.length() <= 0
								|| onwardBlockId == null || onwardBlockId.length() <= 0) {
							return;
						}
						if (onwardBlockId.equals("0")) {
							payNowRequested = 0;
							blockStatus = onwardBlockStatus;
							showBlockMessageDialog();
							try {
								if (customDialog != null)
									if (customDialog.isShowing())
										customDialog.dismiss();
							} catch (Exception ex) {
							}
							customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							customDialog.show();
							return;
						}
						showSendingBookingProgress();

						new ServiceCallTask()
								.execute(new String[] {
										"Insert_Order",
										requestBuilder.insertOrder(
												userId,
												couponCode,
												couponId,
												etEmailId.getText().toString(),
												etPhoneNo.getText().toString(),
												etPassengerName.getText().toString(),
												totalPayableAmount,
												totalDiscount,
												etPhoneNo.getText().toString(),
												String.valueOf(surchargeAmount),
												onwardAgeList,
												onwardJourney.getOperatorId(),
												onwardJourney.getOperatorName().replaceAll("&", "&amp;"),
												onwardBaseFare,
												onwardBaseFareList,
												onwardJourney.getBusTypeId(),
												onwardJourney.getBusTypeName().replaceAll("&", "&amp;"),
												onwardJourney.getDepartureTime(),
												totalDiscount,
												onwardSeatDetails,
												onwardJourney.getDroppingPointId(),
												onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"),
												onwardJourney.getDroppingPointTime(),
												sessionManager.getFromCityId(),
												sessionManager.getFromCityName(),
												onwardSeatStringPara,
												onwardJourney.getScheduleId(),
												onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0],
												onwardJourney.getBusDescription().replaceAll("&", "&amp;"),
												onwardTotalAmount,
												onwardPayableAmount,
												onwardNameList,
												onwardJourney.getBoardingPointId(),
												onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"),
												onwardJourney.getBoardingPointTime(),
												onwardJourney.getReferenceNo(),
												onwardRoundUpList,
												onwardJourney.getRouteId(),
												onwardJourney.getRouteName(),
												onwardJourney.getRouteTimeId(),
												onwardStaxWithoutRoundUp,
												onwardStaxRoundUpAmount,
												onwardJourney.getServiceDetails(),
												onwardGenderList,
												onwardJourney.getSeatBlockKey(),
												onwardSeatGenders,
												onwardTotalStax,
												onwardServiceTaxList,
												onwardOfferAmount,
												onwardOfferId,
												sessionManager.getFromCityName() + " To " + sessionManager.getToCityName(),
												onwardJourney.getSurcharge(),
												sessionManager.getToCityId(),
												sessionManager.getToCityName(),
												onwardJourney.getTotalSeats(),
												Double.parseDouble(onwardJourney.getServiceChargeAmount()),
												onwardJourney.getServiceChargeType(),
												Double.parseDouble(onwardJourney.getOtherChargeAmount()),
												onwardJourney.getOtherChargeType(),
												Double.parseDouble(onwardJourney.getAdditionalChargeAmount()),
												onwardJourney.getAdditionalChargeType()) });
					}
				} else if (actionName.equals("Insert_Order")) {
					// Order reply: needs a usable order number and a payment URL before opening
					// the payment screen.
					parseOrderResponse(result, "Insert_Order");
					try {

						if (progressDialog != null)
							if (progressDialog.isShowing())
								progressDialog.dismiss();
					} catch (Exception ex) {
					}

					// A missing, empty or "0" order number shows statusMessage and ends the flow;
					// a missing payment URL is handled the same way below.
					if (orderNo == null || orderNo.equals("0")
							|| (orderNo.length() <= 0)) {
						payNowRequested = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PaymentSelectionActivity.this);
						builder.setMessage(statusMessage)
								.setTitle(
										getString(R.string.alert))
								.setCancelable(false)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
						alert.show();
					} else if (paymentUrl == null || paymentUrl.length() <= 0) {
						payNowRequested = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PaymentSelectionActivity.this);
						builder.setMessage(statusMessage)
								.setTitle(
										getString(R.string.alert))
								.setCancelable(false)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
						alert.show();
					} else if (paymentUrl.length() > 0) {
						try {

							// The payment screen gets the MD5 hex of the order number joined to a
							// fixed suffix as ORDER_ID, next to the plain order number.
							String token = md5Hash(orderNo + "|498");
							// Saves the entered name, phone and email through the session before
							// leaving for payment.
							sessionManager.saveContactDetails(false, etPassengerName.getText()
									.toString(), etPhoneNo.getText()
									.toString(), etEmailId.getText()
									.toString());
							Intent intent = new Intent(
									getApplicationContext(),
									PayCCAvenueActivity.class);
							intent.putExtra("RedirectURL", paymentUrl);
							intent.putExtra("ORDER_ID",
									token);
							intent.putExtra(
									"EcommerceOrderId", orderNo);
							// Passes the session journey type as stored, so 2 marks a return trip.
							intent.putExtra("IsReturnTrip",
									sessionManager.getJourneyType());
							// Per-leg amount, seat count, route text, bus type and route ids go
							// along as extras; the return set is added only for a return trip.
							if (sessionManager.getJourneyType() == 2) {
								intent.putExtra(
										"OnwardTotalPayableAmount",
										String.valueOf(onwardPayableAmount));
								intent.putExtra("OnwardTotalSeat",
										onwardJourney.getTotalSeats());
								intent.putExtra(
										"OnwardProduct",
										onwardJourney.getFromCityName()
												+ " To "
												+ onwardJourney.getToCityName());
								intent.putExtra("OnwardCategory",
										String.valueOf(onwardJourney.getBusTypeId()));
								intent.putExtra(
										"OnwardProductSKU",
										String.valueOf(onwardJourney.getRouteId())
												+ " - "
												+ String.valueOf(onwardJourney.getRouteTimeId()));
								intent.putExtra(
										"ReturnTotalPayableAmount",
										String.valueOf(returnPayableAmount));
								intent.putExtra("ReturnTotalSeat",
										returnJourney.getTotalSeats());
								intent.putExtra(
										"ReturnProduct",
										returnJourney.getFromCityName()
												+ " To "
												+ returnJourney.getToCityName());
								intent.putExtra("ReturnCategory",
										String.valueOf(returnJourney.getBusTypeId()));
								intent.putExtra(
										"ReturnProductSKU",
										String.valueOf(returnJourney.getRouteId())
												+ " - "
												+ String.valueOf(returnJourney.getRouteTimeId()));
							} else {
								intent.putExtra(
										"OnwardTotalPayableAmount",
										String.valueOf(onwardPayableAmount));
								intent.putExtra("OnwardTotalSeat",
										onwardJourney.getTotalSeats());
								intent.putExtra(
										"OnwardProduct",
										onwardJourney.getFromCityName()
												+ " To "
												+ onwardJourney.getToCityName());
								intent.putExtra("OnwardCategory",
										String.valueOf(onwardJourney.getBusTypeId()));
								intent.putExtra(
										"OnwardProductSKU",
										String.valueOf(onwardJourney.getRouteId())
												+ " - "
												+ String.valueOf(onwardJourney.getRouteTimeId()));
							}
							startActivity(intent);
							// Any failure while building or starting the payment screen is
							// swallowed, leaving the user on this screen.
							overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
}
