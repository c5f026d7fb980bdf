/*
 * Shows the company's "about us" text in a WebView that is created in code and inserted into the
 * layout. onCreate shows a blocking progress dialog and starts LoadAboutTask, which sends a SOAP
 * request built from the stored session id. When the response arrives, the task dismisses the
 * dialog and either opens InternetErrorActivity for an empty response or parses the XML into the
 * shared aboutText field. The WebView then renders that text as HTML.
 */
package com.galnofen.ramanitravels;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnofen.ramanitravels.soap.SoapRequests;
import com.galnofen.ramanitravels.soap.WebServiceClient;
import com.galnofen.ramanitravels.activitybase.BaseActivity;
import com.galnofen.ramanitravels.database.SessionManager;
import com.galnofen.ramanitravels.more.CrashHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("deprecation")
public class AboutUsActivity extends BaseActivity {

	BaseActivity baseActivity = new BaseActivity();

	private String className = "AboutUsActivity";
	SoapRequests requestBuilder = new SoapRequests();
	WebServiceClient webClient = new WebServiceClient();

	SessionManager prefs;
	private WebView webView;
	private String aboutText = "";
	private ProgressDialog progressDialog;
	private int sessionId;
	String[] flags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		// Thread.setDefaultUncaughtExceptionHandler replaces the handler for every thread in the
		// process, not only this activity's.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
				AboutUsActivity.this, className)); // crash
		// reporter

		ImageButton btnBack = (ImageButton) findViewById(R.id.ib_menuButton);
		btnBack.setImageResource(R.drawable.ic_action_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View view) {

				finish();
				try {
					overridePendingTransition(R.anim.slide_right,
							R.anim.slide_left);
				} catch (Exception e) {
				}

			}
		});

		txtTitle = (TextView) findViewById(R.id.txtTitle_Base);

		txtTitle.setText(getString(R.string.about_us));

		// The WebView is added as a child of the LinearLayout with id tv_AboutUs, so that layout
		// decides where it sits on screen.
		webView = new WebView(this);

		webView.setBackgroundColor(Color.WHITE);
		webView.setAlpha(0.80f);

		LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.tv_AboutUs);
		aboutLayout.addView(webView);

		
		prefs = new SessionManager(this);
		sessionId = prefs.getSessionId();

		// comma-separated flags from the session
		flags = prefs.getFeatureFlags().split(",");
		
		try {
			progressDialog = new ProgressDialog(AboutUsActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
		}

		// On Honeycomb and later, executeOnExecutor runs the task on the shared thread pool. The
		// params are the operation name (urls[0]) and the request body built from the session id
		// (urls[1]).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoadAboutTask("GetCompanyAboutus").executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "GetCompanyAboutus",
					requestBuilder.companyAboutUs(sessionId));
		} else {
			new LoadAboutTask("GetCompanyAboutus").execute("GetCompanyAboutus",
					requestBuilder.companyAboutUs(sessionId));
		}

	}

	@Override
	@SuppressLint("InlinedApi")
	public void onBackPressed() {

		finish();
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception e) {
		}
	}

	public class LoadAboutTask extends AsyncTask<String, String, String> {
		String task = "";

		public LoadAboutTask(String taskname) {
			task = taskname;
		}

		@Override
		protected String doInBackground(String... urls) {
			// task is overwritten with the operation name passed to execute, so onPostExecute
			// branches on urls[0] and not on the constructor argument.
			task = urls[0];
			return webClient.callWebService(urls[0], urls[1]);
		}

		@Override
		protected void onPostExecute(String response) {

			// An empty response is treated as a connection failure. The dialog is dismissed and
			// the error screen is started without finishing this activity.
			if (response.equals("")) {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}
				
				
				Intent intent = new Intent(AboutUsActivity.this,
						InternetErrorActivity.class);
				intent.putExtra("caller", "AboutUsActivity");
				startActivity(intent);
				return;
			}
			if (task.equals("GetCompanyAboutus")) {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}
				// extractTagText returns nothing and writes its result into aboutText. If no text
				// is found, aboutText stays empty and the WebView is left blank.
				extractTagText(response, "CompanyAboutus");
				if (aboutText != null) {
					if (aboutText.length() > 0) {
						webView.setVerticalScrollBarEnabled(true);

						webView.loadData(aboutText, "text/html", "utf-8");

					}
				}
			}
		}
	}

	/**
	 * Parses the response and, for each element named tagName, copies the text of its first
	 * Aboutus descendant into aboutText, so a later match overwrites an earlier one. An element
	 * with no Aboutus child throws inside the try, and aboutText keeps its previous value.
	 */
	public void extractTagText(String response, String tagName) {

		NodeList nl;
		Document doc = webClient.parseXml(response);
		nl = doc.getElementsByTagName(tagName);
		if (nl.getLength() > 0) {

			for (int i = 0; i <= nl.getLength(); i++) {

				Element e = (Element) nl.item(i);

				if (e != null) {
					try {
						aboutText = e.getElementsByTagName("Aboutus").item(0)
								.getTextContent();
					} catch (Exception e2) {

					}

				}
			}

		}

	}

}
