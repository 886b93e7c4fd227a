/*
 * The button checks that both fields are filled, then CheckLogin posts them as form fields through
 * the application's Volley queue. A JSON reply whose "error" is false stores the credentials both
 * on disk and in Toolkit's settings, then replaces this screen with UserAccountActivity. Any other
 * reply, unparsable text or request error ends in LoginFail's dialog, leaving the fields as typed
 * for another try.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in to the user account with e-mail and password, the same POST that
 * ServerListActivity.CheckLogin makes; on success the account is saved and UserAccountActivity
 * is shown. The extra "LoginFail" (a failed silent sign-in) shows the failure first.
 */
public class LoginActivity extends BaseActivity {

	private EditText emailEdit;
	private EditText passwordEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);

		emailEdit = (EditText) findViewById(R.id.login_edit_email);
		passwordEdit = (EditText) findViewById(R.id.login_edit_password);
		// Prefills the address from the last saved sign-in; when the setting is null the field
		// stays empty.
		if (Toolkit.emailSetting != null)
			emailEdit.setText(Toolkit.emailSetting);

		Button btnLogin = (Button) findViewById(R.id.login_button_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				// An empty field is caught here, so no request is sent for it.
				if (email.length() == 0 || password.length() == 0) {
					LoginFail(R.string.msg_empty_input_alert);
					return;
				}
				CheckLogin(email, password);
			}
		});

		// getExtras is null when the activity is started without extras, hence the check.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getBoolean("LoginFail", false))
			LoginFail(R.string.msg_login_fail);
	}

	private void CheckLogin(final String email, final String password) {
		StringRequest strReq = new StringRequest(Request.Method.POST, "https://accounts.example/UserAccount/login.php", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jObj = new JSONObject(response);
					// A missing or non-boolean "error" throws JSONException, which falls through
					// to the same failure dialog as "error" being true.
					if (!jObj.getBoolean("error")) {
						Toolkit.saveData(getApplicationContext(), email, password, true);
						Toolkit.emailSetting = email;
						Toolkit.passwordSetting = password;

						Intent intent = new Intent(getApplicationContext(), UserAccountActivity.class);
						// With NO_HISTORY and finish, Back from UserAccountActivity does not
						// return to this sign-in form.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(intent);
						finish();
						return;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				LoginFail(R.string.msg_login_fail);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley reports network failures and HTTP error statuses here, so they show the
				// same message as a refused sign-in.
				LoginFail(R.string.msg_login_fail);
			}
		}){

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", email);
				params.put("password", password);

				return params;
			}
		};

		((NuApplication) getApplication()).addToRequestQueue(strReq, "req_login");
	}

	private void LoginFail(int message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.msg_warning);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(R.string.msg_ok, null);
		alertDialogBuilder.show();
	}
}
