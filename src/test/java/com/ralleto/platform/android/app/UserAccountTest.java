/*
 * Robolectric tests of the account flow reached from the server list's user menu button, run
 * against the stubbed WebServer started and stopped around each test. Each test clears the static
 * email and password settings in Toolkit, drives LoginActivity or UserAccountActivity through its
 * widgets, and reloads the settings with Toolkit.readData to check what was stored. The started
 * and alert helpers come from P2pQrCodeTest; the intent that started returns is used to build the
 * next activity by hand.
 */
package com.ralleto.platform.android.app;

import static com.ralleto.platform.android.app.P2pQrCodeTest.alert;
import static com.ralleto.platform.android.app.P2pQrCodeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralleto.platform.android.R;
import com.ralleto.stubs.web.WebServer;
import com.ralleto.util.Toolkit;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

	private WebServer web;
	private ServerListActivity list;

	@Before
	public void setUp() throws Exception {
		// Toolkit keeps the settings in static fields, so without this reset an account saved by
		// one test would still be there in the next.
		Toolkit.emailSetting = null;
		Toolkit.passwordSetting = null;
		web = WebServer.start();
		list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		web.stop();
	}

	/**
	 * Builds a fresh LoginActivity from the given intent, fills both fields and clicks login,
	 * returning the activity so the caller can check its alert or whether it is finishing.
	 */
	private static LoginActivity logIn(Intent intent, String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_edit_email)).setText(email);
		((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		return login;
	}

	@Test
	public void logInShowsTheAccountAndLogOutClearsIt() throws Exception {
		shadowOf(list).clickMenuItem(R.id.menu_user_btn);
		LoginActivity login = logIn(started(list, LoginActivity.class), "user@example.com", "secret");
		started(login, UserAccountActivity.class);
		assertTrue(login.isFinishing());
		// Reloads the settings from storage, so the assertion checks what the login persisted and
		// not only what it left in memory.
		Toolkit.readData(list);
		assertEquals("user@example.com", Toolkit.emailSetting);

		// With a saved account the button checks it silently and shows the account.
		shadowOf(list).clickMenuItem(R.id.menu_user_btn);
		// Robolectric only records started activities, so the account screen is built by hand from
		// the intent that the menu click started.
		UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class,
				started(list, UserAccountActivity.class)).setup().get();
		assertEquals("user@example.com", ((TextView) account.findViewById(R.id.account_text_email)).getText().toString());
		account.findViewById(R.id.account_button_logout).performClick();
		assertTrue(account.isFinishing());
		Toolkit.readData(list);
		assertNull(Toolkit.emailSetting);

		// After the logout there is no saved account, so the same button now opens the login
		// screen instead of the account screen.
		shadowOf(list).clickMenuItem(R.id.menu_user_btn);
		started(list, LoginActivity.class);
	}

	@Test
	public void wrongPasswordOrEmptyFieldShowsTheFailure() throws Exception {
		LoginActivity login = logIn(new Intent(list, LoginActivity.class), "user@example.com", "");
		alert(login, R.string.msg_empty_input_alert);

		// A wrong password shows the failure alert, keeps the login screen open and stores no
		// account.
		login = logIn(new Intent(list, LoginActivity.class), "user@example.com", "wrong");
		alert(login, R.string.msg_login_fail);
		assertFalse(login.isFinishing());
		Toolkit.readData(list);
		assertNull(Toolkit.emailSetting);
	}

	@Test
	public void failedSilentCheckOpensTheLogInWithTheFailure() throws Exception {
		// Stores an account whose password the silent check fails on, then reads it back so the
		// menu button sees a saved account.
		Toolkit.saveData(list, "user@example.com", "old", true);
		Toolkit.readData(list);
		shadowOf(list).clickMenuItem(R.id.menu_user_btn);
		Intent again = started(list, LoginActivity.class);
		// The failed check reaches the login screen only through the "LoginFail" extra, which that
		// screen turns into the failure alert.
		assertTrue(again.getBooleanExtra("LoginFail", false));
		alert(Robolectric.buildActivity(LoginActivity.class, again).setup().get(), R.string.msg_login_fail);
	}
}
