/*
 * Android registration screen that collects name, phone, email, gender and password, checks them
 * in a fixed order, and sends a SOAP registration request on a background task. onCreate works out
 * a device id and a random session id, stores the app's version in static fields, and skips
 * straight to journey selection when the session is already logged in. After a reply,
 * parseResponse fills the shared status, statusMessage and verificationCode fields, which
 * handleResponse reads right away. It then opens verification on status 1, shows the server's
 * message otherwise, or opens the internet error screen on an empty reply.
 */
package com.galnofen.ramanitravels;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnofen.ramanitravels.soap.WebServiceClient;
import com.galnofen.ramanitravels.soap.SoapRequests;
import com.galnofen.ramanitravels.activitybase.BaseActivity;
import com.galnofen.ramanitravels.database.SessionManager;
import com.galnofen.ramanitravels.more.MoreHelper;
import com.galnofen.ramanitravels.more.AlertHelper;
import com.galnofen.ramanitravels.more.CrashHandler;

import java.security.SecureRandom;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationActivity extends BaseActivity {

	private int registrationType;
	private Button registerButton;
	private EditText nameField, phoneField, emailField, passwordField,
			confirmPasswordField;
	TextView loginLink;
	private Dialog exitDialog;
	private MoreHelper networkChecker;
	private RadioGroup genderGroup;
	private RadioButton selectedGender;
	String gender;
	private ProgressDialog progressDialog;
	/**
	 * Written by parseResponse from the latest reply; verificationCode is reset to 0 before each
	 * request, and status decides the navigation in handleResponse.
	 */
	private int verificationCode, status;
	private String statusMessage;
	WebServiceClient webServiceClient = new WebServiceClient();
	/**
	 * Built while the activity is being constructed, with the activity itself as context, before
	 * onCreate runs.
	 */
	SessionManager sessionManager = new SessionManager(this);
	SoapRequests requestBuilder = new SoapRequests();
	/**
	 * Either 16 random characters or the platform ANDROID_ID, chosen in onCreate and also copied
	 * into SplashScreen.deviceId.
	 */
	String deviceId;
	private CheckBox showPasswordCheckBox;
	/**
	 * Static, so the version read in onCreate can be reached without this instance.
	 */
	public static String appVersionName;
	public static int appVersionCode;
	public String packageName;
	public String sessionId;

	/**
	 * Runs sendRequest on a worker thread and handleResponse on the UI thread; requestType selects
	 * the handling branch, and only "ApplicationRegistration" has one.
	 */
	public class RegistrationTask extends AsyncTask<Object, Object, Object> {

		String requestType;

		public RegistrationTask(String reqType) {
			requestType = reqType;
		}

		/**
		 * params[0] is the operation name and params[1] the request body built by SoapRequests, so
		 * at least two elements are required.
		 */
		protected String sendRequest(String... params) {
			return webServiceClient.callWebService(params[0], params[1]);
		}

		protected void handleResponse(String response) {
			Intent intent;
			// An empty string is the failure signal here, so it opens the internet error screen
			// instead of parsing.
			if (response.equals("")) {

				try {
					// Exceptions while dismissing are ignored so the navigation that follows still
					// runs.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {

				}

				intent = new Intent(RegistrationActivity.this,
						InternetErrorActivity.class);
				startActivity(intent);
			} else {
				if (requestType.equals("ApplicationRegistration")) {
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {

					}
					// Must come before the status check, because it is the only step that sets
					// status and statusMessage.
					parseResponse(response, "ApplicationRegistration");


					if (status == 1) {
						intent = new Intent(RegistrationActivity.this,
								VerificationActivity.class);
						// Name, phone and email are passed trimmed, while the password is passed
						// exactly as typed.
						intent.putExtra("REG_NAME", nameField.getText()
								.toString().trim());
						intent.putExtra("REG_PHONE", phoneField.getText()
								.toString().trim());
						intent.putExtra("REG_EMAIL", emailField.getText()
								.toString().trim());
						intent.putExtra("REG_GENDER", gender);
						intent.putExtra("REG_PASSWORD", passwordField.getText()
								.toString());
						// Clearing the task makes the verification screen the new root, so back
						// from it cannot return to this form.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						try {
							overridePendingTransition(R.anim.slide_left,
									R.anim.slide_right);
						} catch (Exception e) {

						}


					} else {
						// Any status other than 1 shows the server's StatusMessage; OK only closes
						// the dialog and leaves the form filled for another try.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								RegistrationActivity.this);
						builder.setMessage(statusMessage)
								.setTitle("Alert!!..")
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						final AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast works because the caller passes a String[] as the whole varargs array, so
			// the runtime array type is already String[].
			return sendRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResponse((String) result);
		}
	}

	/**
	 * Each element with the given tag is searched for StatusMessage, Verification and Status
	 * children, and later elements overwrite earlier ones. Each read has its own try, so a missing
	 * child or non-numeric text keeps the previous value: <Status>1</Status> sets status to 1,
	 * while <Status>x</Status> leaves it unchanged.
	 */
	public void parseResponse(String response, String tag) {
		Document doc = webServiceClient.parseXml(response);
		NodeList nodes = doc.getElementsByTagName(tag);
		Element element;
		if (nodes.getLength() > 0) {
			// The bound includes getLength(); the DOM item() returns null for an index at or past
			// the length, and the null check below skips it.
			for (int loop = 0; loop <= nodes.getLength(); loop++) {
				element = (Element) nodes.item(loop);
				if (element != null) {
					try {
						statusMessage = element.getElementsByTagName(
								"StatusMessage").item(0).getTextContent();
					} catch (Exception e) {

					}

					try {
						verificationCode = Integer.parseInt(element
								.getElementsByTagName("Verification").item(0)
								.getTextContent());
					} catch (Exception e) {

					}

					try {
						status = Integer.parseInt(element
								.getElementsByTagName("Status").item(0)
								.getTextContent());
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * Replaces the default back action with a confirm dialog; super is not called, so back alone
	 * never closes the screen.
	 */
	@Override
	public void onBackPressed() {
		exitDialog = new Dialog(this);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exitdialog);
		exitDialog.setCancelable(false);
		Button btnNegative, btnPositive;
		btnNegative = (Button) exitDialog.findViewById(R.id.btnNegative);
		btnPositive = (Button) exitDialog.findViewById(R.id.btnPositive);

		// Confirming opens journey selection as a fresh task and finishes this screen.
		btnPositive.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				exitDialog.cancel();
				Intent intent = new Intent(RegistrationActivity.this,
						SelectJourneyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				try {
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);
				} catch (Exception e) {

				}
			}
		});
		btnNegative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				exitDialog.cancel();
			}
		});
		exitDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		// Installed as the default handler for every thread in the process, tagged with this
		// screen's name.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this,
				"RegistrationActivity"));
		networkChecker = new MoreHelper(this);
		TextView ActivityTitle = (TextView) findViewById(R.id.txtTitle_Base);
		ImageButton menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		menuButton.setImageResource(R.drawable.ic_action_back);
		// The title-bar button acts as a direct back: it finishes without the confirm dialog and
		// slides in the opposite direction.
		menuButton.setOnClickListener(new OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				finish();
				try {
					overridePendingTransition(R.anim.slide_right,
							R.anim.slide_left);
				} catch (Exception e) {

				}
			}
		});
		ActivityTitle.setText(R.string.userRegtitle);
		genderGroup = (RadioGroup) findViewById(R.id.rg_gender);
		registerButton = (Button) findViewById(R.id.btn_Registration);
		nameField = (EditText) findViewById(R.id.txtName);
		phoneField = (EditText) findViewById(R.id.txtPhone);
		emailField = (EditText) findViewById(R.id.txtEmail);
		passwordField = (EditText) findViewById(R.id.rg_et_password);
		confirmPasswordField = (EditText) findViewById(R.id.rg_et_confirmpassword);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.Chk_ShowPassword);
		// Only passwordField changes masking; the confirm field stays masked.
		showPasswordCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!isChecked) {

							passwordField
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						} else {
							passwordField
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						}
					}
				});

		loginLink = (TextView) findViewById(R.id.txt_login);
		// Below API 9 a random id stands in for the device's ANDROID_ID
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			String ALPHA_NUM = "abcdefghijklmnopqrstuvwxyz0123456789";
			StringBuilder tempResult = new StringBuilder();
			char[] source = ALPHA_NUM.toCharArray();
			Random rd = new SecureRandom();
			// 16 picks from 36 symbols, each drawn independently with SecureRandom.
			for (int i = 0; i < 16; i++) {
				tempResult.append(source[rd.nextInt(source.length)]);
			}

			deviceId = tempResult.toString();
		} else {
			deviceId = Secure.getString(getContentResolver(),
					Secure.ANDROID_ID);
		}
		SplashScreen.deviceId = deviceId;
		PackageInfo packinfo = null;
		// Flag 0 requests only the basic package fields, which include versionName and
		// versionCode.
		try {
			packinfo = this.getPackageManager().getPackageInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		appVersionName = packinfo.versionName;
		appVersionCode = packinfo.versionCode;
		packageName = this.getApplicationContext().getPackageName();
		// A 10-character id from the same 36 symbols, regenerated on every onCreate.
		String ALPHA_NU_SE = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder temp_Result = new StringBuilder();
		char[] src = ALPHA_NU_SE.toCharArray();
		Random rd_src = new SecureRandom();
		for (int i = 0; i < 10; i++) {
			temp_Result.append(src[rd_src.nextInt(src.length)]);
		}
		sessionId = temp_Result.toString();
		// A logged-in session leaves at once, and the login and register listeners below are never
		// attached.
		if (sessionManager.isLoggedIn()) {
			Intent intent = new Intent(getApplicationContext(),
					SelectJourneyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			try {
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			} catch (Exception e) {

			}
		}

		else {
			// Finishing returns to whatever screen started this one.
			loginLink.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					finish();
					try {
						overridePendingTransition(R.anim.slide_left,
								R.anim.slide_right);
					} catch (Exception e) {

					}
				}
			});

			registerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// The gender label is read from the checked button before any field is
					// validated.
					int selectedId = genderGroup.getCheckedRadioButtonId();

					// find the radiobutton by returned id
					selectedGender = (RadioButton) findViewById(selectedId);
					gender = selectedGender.getText().toString();
					// Checks run in order: required fields, phone, email, password length,
					// password match, network. The first failure shows its alert and stops.
					// Emptiness is tested on trimmed text, but the later checks use the raw text.
					if ((nameField.getText().toString().trim().length() > 0)
							&& (phoneField.getText().toString().trim()
									.length() > 0)
							&& (emailField.getText().toString().trim()
									.length() > 0)) {
						// Exactly ten digits: "9876543210" passes, while "98765 43210" fails
						// because of the space.
						if (!phoneField.getText().toString()
								.matches("^[0-9]{10}$")) {
							AlertHelper
									.showAlert(RegistrationActivity.this,
											getString(R.string.Tendegitphoneno));
						} else {
							if (!emailField.getText().toString()
									.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
								AlertHelper
										.showAlert(RegistrationActivity.this,
												getString(R.string.validEmail));

							} else {
								// Length is counted on the raw text, so spaces count: "abc12" (5)
								// is rejected and "abc 12" (6) accepted.
								if (passwordField.getText().toString() == null
										|| passwordField.getText().toString()
												.length() < 6) {
									AlertHelper.showAlert(RegistrationActivity.this,
											getString(R.string.sixCharPwd));

								} else {
									if (passwordField
											.getText()
											.toString()
											.equals(
													confirmPasswordField
															.getText()
															.toString())) {
										if (networkChecker.isConnected()) {
											// Clears the values left by an earlier reply before a
											// new request.
											verificationCode = 0;
											statusMessage = "";
											try {
												// The dialog can be cancelled by the user and is
												// only shown while the activity is not finishing;
												// handleResponse dismisses it.
												progressDialog = new ProgressDialog(
														RegistrationActivity.this);
												progressDialog
														.setIndeterminate(true);
												progressDialog
														.setMessage(getString(R.string.Sendinguserinfo));
												progressDialog
														.setCancelable(true);
												if (!RegistrationActivity.this
														.isFinishing()) {
													progressDialog.show();
												}

											} catch (Exception e) {

											}
											// From Honeycomb the task goes to the thread-pool
											// executor, so it is not queued behind other
											// AsyncTasks on the serial default; older versions use
											// plain execute.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												// The request body takes registrationType, email,
												// gender, phone, name, password, and the phone
												// number a second time.
												new RegistrationTask("ApplicationRegistration")
														.executeOnExecutor(
																AsyncTask.THREAD_POOL_EXECUTOR,
																new String[] {
																		"ApplicationRegistration",
																		requestBuilder
																				.applicationRegistration(
																						registrationType,
																						emailField
																								.getText()
																								.toString(),
																						gender,
																						phoneField
																								.getText()
																								.toString(),
																						nameField
																								.getText()
																								.toString(),
																						passwordField
																								.getText()
																								.toString(),
																						phoneField
																								.getText()
																								.toString()) });
											} else {
												new RegistrationTask("ApplicationRegistration")
														.execute(new String[] {
																"ApplicationRegistration",
																requestBuilder
																		.applicationRegistration(
																				registrationType,
																				emailField
																						.getText()
																						.toString(),
																				gender,
																				phoneField
																						.getText()
																						.toString(),
																				nameField
																						.getText()
																						.toString(),
																				passwordField
																						.getText()
																						.toString(),
																				phoneField
																						.getText()
																						.toString()) });
											}

										} else {
											// Without a connection no request is sent and no
											// progress dialog is shown; only this alert appears.
											AlertDialog.Builder builder = new AlertDialog.Builder(
													RegistrationActivity.this);
											builder.setMessage(
													getString(R.string.nointernetconnection))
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
											final AlertDialog alert = builder
													.create();
											alert.show();
										}

									} else {
										AlertHelper.showAlert(RegistrationActivity.this,
												getString(R.string.validConfirmPwd));
									}
								}
							}
						}
					} else {
						AlertHelper
								.showAlert(RegistrationActivity.this,
										getString(R.string.fillDetails));
					}
				}
			});
		}
	}

}
