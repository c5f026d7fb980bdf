/*
 * A stand-in for the company's booking SOAP web service, which can't be had here: a small server of
 * its own on the JDK's com.sun.net.httpserver, listening on loopback. It answers the methods that
 * the app calls, each computed from the request, with its data (about-us text, coupon list) in the
 * files beside it. The payment gateway is not part of it: an order only gets the gateway's address.
 *
 * Start it from the project's root:  java stubs/soapservice/BookingServiceStub.java [port]
 * (port 8090 by default, where the app looks for the service); the tests start it in their own JVM.
 */
package soapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class BookingServiceStub {

	public static final int DEFAULT_PORT = 8090;
	private static final Path DATA = Paths.get("stubs", "soapservice");

	private final HttpServer server;
	private final String aboutUs;
	/** The coupon list: code, then {id, discount percent, default flag}. */
	private final Map<String, String[]> coupons = new LinkedHashMap<>();
	private final Set<String> registeredPhones = new HashSet<>();
	private final Set<String> registeredEmails = new HashSet<>();
	/** Journey reference number to the seats blocked on it. */
	private final Map<String, Set<String>> blockedSeats = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextBlockId = 1;
	private int nextOrderNo = 5001;

	private BookingServiceStub(int port) throws IOException {
		aboutUs = new String(Files.readAllBytes(DATA.resolve("aboutus.html")), StandardCharsets.UTF_8);
		for (String line : Files.readAllLines(DATA.resolve("coupons.csv"), StandardCharsets.UTF_8)) {
			String[] field = line.split(",");
			if (!line.startsWith("#") && field.length == 4) {
				coupons.put(field[1], new String[] { field[0], field[2], field[3] });
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the stand-in on the given port of the loopback address; 0 takes a free port. */
	public static BookingServiceStub start(int port) throws IOException {
		BookingServiceStub stub = new BookingServiceStub(port);
		stub.server.start();
		return stub;
	}

	/** The address that the app's service setting takes. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/BookingService.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		BookingServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Booking service stand-in listening at " + stub.url());
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String reply;
		try (InputStream in = exchange.getRequestBody()) {
			Element call = methodElement(in.readAllBytes());
			Map<String, String> request = new HashMap<>();
			for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					request.put(child.getNodeName(), child.getTextContent());
				}
			}
			reply = answer(call.getNodeName(), request);
		} catch (Exception e) {
			code = 500;
			reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + reply
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The first element inside the envelope's Body: the method, with one child per argument. */
	private static Element methodElement(byte[] request) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request));
		Node body = doc.getElementsByTagName("soap:Body").item(0);
		for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return (Element) child;
			}
		}
		throw new IllegalArgumentException("The envelope's Body holds no method");
	}

	private synchronized String answer(String method, Map<String, String> request) {
		String result;
		switch (method) {
		case "GetCompanyAboutus":
			result = element("CompanyAboutus", element("Aboutus", escape(aboutUs)));
			break;
		case "ApplicationRegistration":
			result = element("ApplicationRegistration", register(request));
			break;
		case "FetchDefaultDiscountCoupon":
			String code = "";
			for (Map.Entry<String, String[]> coupon : coupons.entrySet()) {
				if (coupon.getValue()[2].equals("1")) {
					code = coupon.getKey();
				}
			}
			result = element("DefaultDiscountCoupon", element("CouponCode", code));
			break;
		case "ApplyDiscountCoupon":
			result = applyCoupon(request, "Onward", 1);
			if ("2".equals(request.get("JourneyType"))) {
				result += applyCoupon(request, "Return", 2);
			}
			break;
		case "BlockSeatV2":
			result = element("ITSBlockSeatV2", blockSeats(request));
			break;
		case "Insert_Order":
			result = element("Insert_Order", insertOrder(request));
			break;
		default:
			throw new IllegalArgumentException("No such method: " + method);
		}
		return element(method + "Response", element(method + "Result", result));
	}

	private String register(Map<String, String> request) {
		String phone = request.get("MobileNo").trim();
		String email = request.get("EmailId").trim().toLowerCase();
		String refusal = registeredPhones.contains(phone) ? "The mobile number " + phone
				: registeredEmails.contains(email) ? "The email ID " + email : null;
		if (refusal != null) {
			return element("Status", "0") + element("Verification", "0")
					+ element("StatusMessage", escape(refusal + " is already registered."));
		}
		registeredPhones.add(phone);
		registeredEmails.add(email);
		return element("Status", "1") + element("Verification", String.valueOf(1000 + random.nextInt(9000)))
				+ element("StatusMessage", "Registered. A verification code has been sent to " + phone + ".");
	}

	/**
	 * One trip's fares with the coupon: the per-seat service tax and round-up come from the seat
	 * details ("seat,gender,tax,roundUp,tax+roundUp#…"), the base fare is the trip's total less them,
	 * and a known coupon takes its percent off the base fare.
	 */
	private String applyCoupon(Map<String, String> request, String trip, int journeyType) {
		String code = request.get("CouponCode").trim();
		String[] coupon = coupons.get(code);
		List<String[]> seats = new ArrayList<>();
		for (String seat : request.get(trip + "SeatDetails").split("#")) {
			if (!seat.isEmpty()) {
				seats.add(seat.split(","));
			}
		}
		BigDecimal tax = BigDecimal.ZERO, roundUp = BigDecimal.ZERO;
		StringBuilder taxList = new StringBuilder(), roundUpList = new StringBuilder();
		for (String[] seat : seats) {
			tax = tax.add(new BigDecimal(seat[2]));
			roundUp = roundUp.add(new BigDecimal(seat[3]));
			taxList.append(',').append(seat[2]);
			roundUpList.append(',').append(seat[3]);
		}
		BigDecimal baseFare = new BigDecimal(request.get(trip + "TotalAmount")).subtract(tax).subtract(roundUp);
		BigDecimal discount = coupon == null ? BigDecimal.ZERO
				: money(baseFare.multiply(new BigDecimal(coupon[1])).divide(BigDecimal.valueOf(100)));
		BigDecimal netBaseFare = baseFare.subtract(discount);
		StringBuilder baseFareList = new StringBuilder(), seatStringPara = new StringBuilder();
		BigDecimal seatFare = seats.isEmpty() ? BigDecimal.ZERO
				: money(netBaseFare.divide(BigDecimal.valueOf(seats.size()), 4, RoundingMode.HALF_UP));
		for (String[] seat : seats) {
			baseFareList.append(',').append(seatFare);
			seatStringPara.append(seatStringPara.length() > 0 ? "|" : "").append(seat[0]).append(',').append(seatFare);
		}
		String message = coupon != null ? "Coupon " + code + " applied: " + coupon[1] + "% off the base fare."
				: code.isEmpty() ? "No coupon applied." : "The coupon code " + code + " is not valid.";
		return element("DefaultDiscountCoupon", element("JourneyType", String.valueOf(journeyType))
				+ element("CouponId", coupon == null ? "0" : coupon[0])
				+ element("CouponCode", coupon == null ? "" : escape(code))
				+ element("TotalBaseFare", money(netBaseFare).toString())
				+ element("TotalStaxWithOutRoundUp", money(tax).toString())
				+ element("TotalStax", money(tax.add(roundUp)).toString())
				+ element("Totalpayableamount", money(netBaseFare.add(tax).add(roundUp)).toString())
				+ element("TotalDiscount", discount.toString())
				+ element("STaxRoundUpAmount", money(roundUp).toString())
				+ element("BaseFareList", baseFareList.toString())
				+ element("ServiceTaxList", taxList.toString())
				+ element("RoundUpList", roundUpList.toString())
				+ element("CouponMsg", escape(message))
				+ element("SeatStringPara", seatStringPara.toString())
				+ element("DiscountStatus", coupon == null ? "0" : "1"));
	}

	private String blockSeats(Map<String, String> request) {
		String reference = request.get("ReferenceNo");
		Set<String> blocked = blockedSeats.computeIfAbsent(reference, key -> new HashSet<>());
		List<String> seats = seats(request.get("SeatGenders"));
		for (String seat : seats) {
			if (blocked.contains(seat)) {
				return element("BlockID", "0") + element("Status", "0")
						+ element("Message", escape("Seat " + seat + " is already blocked. Please pick another seat."));
			}
		}
		blocked.addAll(seats);
		return element("BlockID", String.valueOf(nextBlockId++)) + element("Status", "1")
				+ element("Message", "Seats blocked.");
	}

	private String insertOrder(Map<String, String> request) {
		for (String trip : new String[] { "Onward", "Return" }) {
			String reference = request.get(trip + "ReferenceNo");
			if (reference == null || (trip.equals("Return") && reference.isEmpty())) {
				continue;
			}
			for (String seat : seats(request.get(trip + "SeatGenders"))) {
				if (!blockedSeats.getOrDefault(reference, new HashSet<>()).contains(seat)) {
					return element("OrderNo", "0") + element("PGURL", "") + element("StatusMessage",
							escape("Seat " + seat + " of journey " + reference + " was not blocked before the order."));
				}
			}
		}
		int orderNo = nextOrderNo++;
		return element("OrderNo", String.valueOf(orderNo))
				+ element("PGURL", escape(url().replace("BookingService.asmx", "PaymentGateway?OrderNo=" + orderNo)))
				+ element("StatusMessage", "Order placed.");
	}

	/** The seat numbers of "seat,gender|seat,gender…". */
	private static List<String> seats(String seatGenders) {
		List<String> seats = new ArrayList<>();
		for (String seat : seatGenders == null ? new String[0] : seatGenders.split("\\|")) {
			if (!seat.isEmpty()) {
				seats.add(seat.split(",")[0]);
			}
		}
		return seats;
	}

	private static BigDecimal money(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP);
	}

	private static String element(String name, String content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
