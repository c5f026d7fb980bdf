package com.galnofen.ramanitravels.soap;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Talks to the company's SOAP web service.
 */
public class WebServiceClient {

	/** The system property that holds the service's address. */
	public static final String SERVICE_URL_PROPERTY = "ramanitravels.service.url";
	/** By default the service is the one on this machine, at the stand-in's default port. */
	public static final String DEFAULT_SERVICE_URL = "http://localhost:8090/BookingService.asmx";
	public static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * Posts the SOAP envelope to the service as the given method and returns the reply's text, or ""
	 * when the call fails.
	 */
	public String callWebService(String method, String request) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(System.getProperty(SERVICE_URL_PROPERTY,
					DEFAULT_SERVICE_URL)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
			OutputStream out = connection.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, read);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The reply as a document, not namespace-aware, so that elements are found by their plain
	 * names. A reply that is not XML gives an empty document.
	 */
	public Document parseXml(String xml) {
		DocumentBuilder builder;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		try {
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return builder.newDocument();
		}
	}
}
