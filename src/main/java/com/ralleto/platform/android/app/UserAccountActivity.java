package com.ralleto.platform.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

/**
 * Shows the signed-in user account; Log Out clears the saved account, so the next tap on the
 * account button of ServerListActivity opens LoginActivity.
 */
public class UserAccountActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_account);

		TextView emailText = (TextView) findViewById(R.id.account_text_email);
		// A null email shows as empty text.
		emailText.setText(Toolkit.emailSetting);

		Button btnLogout = (Button) findViewById(R.id.account_button_logout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The saved account and the in-memory copies are both cleared, so they agree until
				// the next log-in.
				Toolkit.saveData(getApplicationContext(), null, null, false);
				Toolkit.emailSetting = null;
				Toolkit.passwordSetting = null;
				finish();
			}
		});
	}
}
