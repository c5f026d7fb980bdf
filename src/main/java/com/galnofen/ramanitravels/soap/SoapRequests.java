/*
 * Builds SOAP request bodies as strings by pairing a list of element names with argument values,
 * index for index. Simple calls spell out their names. The two order calls derive their names from
 * ORDER_FIELDS plus TRIP_FIELDS prefixed per trip and take their values as varargs, so callers
 * must pass the values in exactly that sequence. The method element carries
 * WebServiceClient.NAMESPACE.
 */
package com.galnofen.ramanitravels.soap;

/**
 * Builds the SOAP 1.1 envelopes of the service's methods: the method element holds one child per
 * argument, in the order given. Values go in as they come; the screens escape what needs it.
 */
public class SoapRequests {

	/**
	 * Ten order-level names, which come first in every order envelope, ahead of any trip fields.
	 */
	private static final String[] ORDER_FIELDS = { "UserId", "CouponCode", "CouponId", "EmailId",
			"MobileNo", "PassengerName", "TotalPayableAmount", "TotalDiscount",
			"RegisteredMobileNo", "TotalSurcharge" };

	/** One trip of an order; each name is sent with the prefix Onward or Return. */
	private static final String[] TRIP_FIELDS = { "AgeList", "OperatorId", "OperatorName",
			"BaseFare", "BaseFareList", "BusTypeId", "BusTypeName", "DepartureTime", "Discount",
			"SeatDetails", "DroppingPointId", "DroppingPointName", "DroppingPointTime", "FromCityId",
			"FromCityName", "SeatStringPara", "ScheduleId", "JourneyDate", "BusDescription",
			"TotalAmount", "PayableAmount", "NameList", "BoardingPointId", "BoardingPointName",
			"BoardingPointTime", "ReferenceNo", "RoundUpList", "RouteId", "RouteName", "RouteTimeId",
			"StaxWithOutRoundUp", "STaxRoundUpAmount", "ServiceDetails", "GenderList",
			"SeatBlockKey", "SeatGenders", "TotalStax", "ServiceTaxList", "OfferAmount", "OfferId",
			"RouteTitle", "Surcharge", "ToCityId", "ToCityName", "TotalSeats",
			"ServiceChargeAmount", "ServiceChargeType", "OtherChargeAmount", "OtherChargeType",
			"AdditionalChargeAmount", "AdditionalChargeType" };

	public String companyAboutUs(int sessionId) {
		// Each call's name array must match its argument list one to one, because envelope pairs
		// them by position.
		return envelope("GetCompanyAboutus", new String[] { "SessionId" }, sessionId);
	}

	public String applicationRegistration(int registrationType, String emailId, String gender,
			String mobileNo, String name, String password, String userName) {
		return envelope("ApplicationRegistration", new String[] { "RegistrationType", "EmailId",
				"Gender", "MobileNo", "Name", "Password", "UserName" }, registrationType, emailId,
				gender, mobileNo, name, password, userName);
	}

	public String fetchDefaultDiscountCoupon(int userId, String emailId, String onwardJourneyDate,
			String mobileNo, String passengerName, String onwardReferenceNo,
			String returnJourneyDate, String returnReferenceNo, int tripCount) {
		return envelope("FetchDefaultDiscountCoupon", new String[] { "UserId", "EmailId",
				"OnwardJourneyDate", "MobileNo", "PassengerName", "OnwardReferenceNo",
				"ReturnJourneyDate", "ReturnReferenceNo", "TripCount" }, userId, emailId,
				onwardJourneyDate, mobileNo, passengerName, onwardReferenceNo, returnJourneyDate,
				returnReferenceNo, tripCount);
	}

	public String applyDiscountCoupon(int userId, String couponCode, String emailId,
			int onwardScheduleId, int returnScheduleId, int journeyType, String mobileNo,
			int onwardTotalSeat, double onwardTotalAmount, String onwardReferenceNo,
			String returnReferenceNo, String registeredMobileNo, int returnTotalSeat,
			double returnTotalAmount, String onwardNameList, String returnNameList,
			String onwardSeatDetails, String returnSeatDetails, double onwardOfferAmount,
			double returnOfferAmount, String onwardOfferId, String returnOfferId) {
		// Ints and doubles pass through as objects and are written as their toString text, so a
		// double 250 goes out as "250.0".
		return envelope("ApplyDiscountCoupon", new String[] { "UserId", "CouponCode", "EmailId",
				"OnwardScheduleId", "ReturnScheduleId", "JourneyType", "MobileNo",
				"OnwardTotalSeat", "OnwardTotalAmount", "OnwardReferenceNo", "ReturnReferenceNo",
				"RegisteredMobileNo", "ReturnTotalSeat", "ReturnTotalAmount", "OnwardNameList",
				"ReturnNameList", "OnwardSeatDetails", "ReturnSeatDetails", "OnwardOfferAmount",
				"ReturnOfferAmount", "OnwardOfferId", "ReturnOfferId" }, userId, couponCode,
				emailId, onwardScheduleId, returnScheduleId, journeyType, mobileNo, onwardTotalSeat,
				onwardTotalAmount, onwardReferenceNo, returnReferenceNo, registeredMobileNo,
				returnTotalSeat, returnTotalAmount, onwardNameList, returnNameList,
				onwardSeatDetails, returnSeatDetails, onwardOfferAmount, returnOfferAmount,
				onwardOfferId, returnOfferId);
	}

	/**
	 * Age and seat genders arrive as strings already joined by the caller; this method does not
	 * format them.
	 */
	public String blockSeatV2(int userId, String referenceNo, String passengerName, String age,
			String seatGenders, String emailId, String mobileNo, int boardingPointId,
			double totalPayableAmount, int totalSeats) {
		return envelope("BlockSeatV2", new String[] { "UserId", "ReferenceNo", "PassengerName",
				"Age", "SeatGenders", "EmailId", "MobileNo", "BoardingPointId",
				"TotalPayableAmount", "TotalSeats" }, userId, referenceNo, passengerName, age,
				seatGenders, emailId, mobileNo, boardingPointId, totalPayableAmount, totalSeats);
	}

	/** A one-way order: the ORDER_FIELDS, then the TRIP_FIELDS of the onward trip. */
	public String insertOrder(Object... values) {
		// A one-way order needs 10 + 51 = 61 values: fewer makes envelope throw
		// ArrayIndexOutOfBoundsException, and any extras are never written.
		return envelope("Insert_Order", orderFields("Onward"), values);
	}

	/** A return order: the ORDER_FIELDS, the TRIP_FIELDS of the onward trip, then the return's. */
	public String insertReturnOrder(Object... values) {
		// A return order needs 10 + 2 × 51 = 112 values, with the onward trip's 51 before the
		// return's.
		return envelope("Insert_Order", orderFields("Onward", "Return"), values);
	}

	private static String[] orderFields(String... trips) {
		String[] names = new String[ORDER_FIELDS.length + trips.length * TRIP_FIELDS.length];
		System.arraycopy(ORDER_FIELDS, 0, names, 0, ORDER_FIELDS.length);
		int next = ORDER_FIELDS.length;
		// Trips are written in the order given, each prefixing every trip field, so "Onward"
		// yields OnwardAgeList through OnwardAdditionalChargeType before any Return name.
		for (String trip : trips) {
			for (String field : TRIP_FIELDS) {
				names[next++] = trip + field;
			}
		}
		return names;
	}

	private static String envelope(String method, String[] names, Object... values) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		// The method element declares the service namespace as the default namespace, so its
		// unprefixed child elements fall into that namespace too.
		xml.append('<').append(method).append(" xmlns=\"").append(WebServiceClient.NAMESPACE)
				.append("\">");
		// The loop runs over names, not values, so names.length decides how many values are read.
		for (int i = 0; i < names.length; i++) {
			// A null value becomes an empty element such as <EmailId></EmailId>; any other value
			// is appended as its toString text.
			xml.append('<').append(names[i]).append('>').append(values[i] == null ? "" : values[i])
					.append("</").append(names[i]).append('>');
		}
		xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}
}
