/*
 * Drives RegistrationActivity through Robolectric against the booking service started by
 * ScreenFixture, whose registration answer depends on the phones and emails already registered in
 * the same test. fill() types all five fields, picks female and clicks Register at once, so each
 * call reruns the whole check sequence. Tests then use serve() or started() to run the
 * registration request and read the alert or the started screen.
 */
package com.galnofen.ramanitravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galnofen.ramanitravels.database.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationActivityTest extends ScreenFixture {

	private static RegistrationActivity open() {
		return Robolectric.buildActivity(RegistrationActivity.class).setup().get();
	}

	private static void fill(RegistrationActivity form, String name, String phone, String email,
			String password, String confirmPassword) {
		((EditText) form.findViewById(R.id.txtName)).setText(name);
		((EditText) form.findViewById(R.id.txtPhone)).setText(phone);
		((EditText) form.findViewById(R.id.txtEmail)).setText(email);
		((EditText) form.findViewById(R.id.rg_et_password)).setText(password);
		((EditText) form.findViewById(R.id.rg_et_confirmpassword)).setText(confirmPassword);
		// Picking female is what makes REG_GENDER "Female".
		form.findViewById(R.id.rb_female).performClick();
		form.findViewById(R.id.btn_Registration).performClick();
	}

	@Test
	public void registeringANewNumberOpensVerificationAndTheSameNumberAgainIsRefused() {
		RegistrationActivity form = open();
		fill(form, "Asha Rao", "9876543210", "asha@example.com", "secret1", "secret1");
		// started() runs the registration request; a Status of 1 passes the typed values on to
		// VerificationActivity.
		Intent verification = started(form, VerificationActivity.class);
		assertEquals("Asha Rao", verification.getStringExtra("REG_NAME"));
		assertEquals("9876543210", verification.getStringExtra("REG_PHONE"));
		assertEquals("asha@example.com", verification.getStringExtra("REG_EMAIL"));
		assertEquals("Female", verification.getStringExtra("REG_GENDER"));
		assertEquals("secret1", verification.getStringExtra("REG_PASSWORD"));
		assertTrue(form.isFinishing());

		RegistrationActivity again = open();
		// The service keeps registered numbers while it runs, so the same phone is refused by the
		// phone check before the new email is looked at.
		fill(again, "Asha R", "9876543210", "other@example.com", "secret1", "secret1");
		serve();
		assertEquals("The mobile number 9876543210 is already registered.", alertMessage());
		assertFalse(again.isFinishing());

		// With the service stopped the request fails and the screen opens InternetErrorActivity.
		service.stop();
		RegistrationActivity offline = open();
		fill(offline, "Ravi", "9123456780", "ravi@example.com", "secret1", "secret1");
		started(offline, InternetErrorActivity.class);
	}

	@Test
	public void otherWaysOut() {
		// A logged-in session skips the form; the session is cleared right after so later opens
		// show it.
		session().putBoolean(SessionManager.KEY_IS_LOGGED_IN, true).commit();
		RegistrationActivity loggedIn = open();
		started(loggedIn, SelectJourneyActivity.class);
		assertTrue(loggedIn.isFinishing());
		session().clear().commit();

		RegistrationActivity back = open();
		back.onBackPressed();
		assertEquals(back.getString(R.string.leaveRegistration), dialogTitle());
		clickDialog(R.id.btnPositive);
		started(back, SelectJourneyActivity.class);
		assertTrue(back.isFinishing());

		RegistrationActivity login = open();
		login.findViewById(R.id.txt_login).performClick();
		assertTrue(login.isFinishing());

		RegistrationActivity form = open();
		EditText password = form.findViewById(R.id.rg_et_password);
		CheckBox show = form.findViewById(R.id.Chk_ShowPassword);
		show.setChecked(true);
		// Checked shows the password in plain text; unchecked masks it again.
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		show.setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void checksRunInOrderAndShowTheFirstFailure() {
		RegistrationActivity form = open();
		fill(form, "", "9876543210", "asha@example.com", "secret1", "secret1");
		assertEquals(form.getString(R.string.fillDetails), alertMessage());
		// Every field is bad here, yet only the phone message appears, so the phone is checked
		// before email and passwords, and after the empty-field check above.
		fill(form, "Asha", "987654321", "asha@example", "abc", "xyz");
		assertEquals(form.getString(R.string.Tendegitphoneno), alertMessage());
		fill(form, "Asha", "9876543210", "asha@example", "abc", "xyz");
		assertEquals(form.getString(R.string.validEmail), alertMessage());
		// Five characters fail the six-character rule before the two passwords are compared.
		fill(form, "Asha", "9876543210", "asha@example.com", "abcde", "xyz");
		assertEquals(form.getString(R.string.sixCharPwd), alertMessage());
		fill(form, "Asha", "9876543210", "asha@example.com", "secret1", "secret2");
		assertEquals(form.getString(R.string.validConfirmPwd), alertMessage());

		// A null active network counts as offline, so the form stops with an alert and starts
		// nothing; peekNextStartedActivity looks without removing.
		shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		fill(form, "Asha", "9876543210", "asha@example.com", "secret1", "secret1");
		assertEquals(form.getString(R.string.nointernetconnection), alertMessage());
		assertEquals(null, shadowOf(form).peekNextStartedActivity());
	}
}
