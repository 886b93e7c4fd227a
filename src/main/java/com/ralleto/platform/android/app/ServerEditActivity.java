/*
 * Runs a form for adding or editing one remote server entry, in either address mode (connection
 * type 0: host, port, playback port, credentials) or server-id mode (any other type: id and
 * credentials). onCreate fills the fields from the launching intent's extras and shows the fields
 * of the chosen mode; the radio group listener later swaps modes and refills from the same extras.
 * Saving reads the checked mode's fields, validates them in checkInput (including a duplicate
 * check against app.serverList), and returns them through setResult. The fields bundle, serverEdit
 * and serverIndex are set in onCreate and read later by the listener, the validation and the menu
 * handlers.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

import java.util.regex.Pattern;

public class ServerEditActivity extends BaseActivity {

	/**
	 * Action codes passed to onClickEditFinish and reused as activity result codes. The delete
	 * confirmation also returns BTN_CANCEL, with a "ServerIndex" extra, while the cancel button
	 * finishes without setting any result.
	 */
	private static final int BTN_SAVE = 1;
	private static final int BTN_CONNECT = 2;
	private static final int BTN_CANCEL = 3;

	private Context context;
	private NuApplication app;
	private Bundle bundle;

	/**
	 * True only when the extras contain a "ServerEdit" key. It selects the edit menu instead of
	 * the add menu and makes the duplicate check skip the entry at serverIndex.
	 */
	private boolean serverEdit = false;

	/**
	 * Position of the edited entry in app.serverList. It stays -1 when adding, and showDeleteAlert
	 * returns it as is.
	 */
	private int serverIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the auto-rotate system setting is off, or missing (default 0), the screen is locked
		// to portrait. onPause clears the lock and onConfigurationChanged applies it again.
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.server_edit);

		context = this;
		app = (NuApplication) this.getApplication();

		// This package uses a light theme, so labels are drawn in black
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			TextView tv = (TextView) findViewById(R.id.site_text_server_name);
			tv.setTextColor(Color.parseColor("#000000"));

			tv = (TextView) findViewById(R.id.site_text_server_address);
			tv.setTextColor(Color.parseColor("#000000"));

			tv = (TextView) findViewById(R.id.site_text_server_port);
			tv.setTextColor(Color.parseColor("#000000"));

			tv = (TextView) findViewById(R.id.site_text_playback_server_port);
			tv.setTextColor(Color.parseColor("#000000"));

			tv = (TextView) findViewById(R.id.site_text_username);
			tv.setTextColor(Color.parseColor("#000000"));

			tv = (TextView) findViewById(R.id.site_text_password);
			tv.setTextColor(Color.parseColor("#000000"));

			tv = (TextView) findViewById(R.id.site_button_save);
			tv.setTextColor(Color.parseColor("#000000"));

			tv = (TextView) findViewById(R.id.site_button_cancel);
			tv.setTextColor(Color.parseColor("#000000"));
		}

		// Kept in a field because the radio listener reads it again on every mode switch. It is
		// null when the activity starts without extras.
		bundle = this.getIntent().getExtras();

		Button btnSave = (Button) findViewById(R.id.site_button_save);
		Button btnCancel = (Button) findViewById(R.id.site_button_cancel);

		final RadioButton ipRadioBox = (RadioButton) findViewById(R.id.ip_checkbox);
		final RadioGroup checkBoxGroup = (RadioGroup) findViewById(R.id.ip_checkbox_group);
		final RadioButton nuuoRadioBox = (RadioButton) findViewById(R.id.nuuo_checkbox);

		// Only three package types show the mode choice. For all others the radio group is hidden,
		// so the user can only pick address mode there.
		if (NuApplication.packageType == NuApplication.NUUO_IVIEWER)
			nuuoRadioBox.setText(R.string.msg_eznuuo);
		else if (NuApplication.packageType == NuApplication.NOLOGO_ISECURITY
				|| NuApplication.packageType == NuApplication.ZAVIO_CAMGRABA)
			nuuoRadioBox.setText(R.string.msg_findnvr);
		else {
			checkBoxGroup.setVisibility(View.GONE);
			nuuoRadioBox.setVisibility(View.GONE);
			ipRadioBox.setVisibility(View.GONE);
		}

		if (this.bundle != null) {
			// Edit mode depends on whether the key is present, not on its value.
			if (this.bundle.containsKey("ServerEdit")) {
				serverEdit = true;
				serverIndex = this.bundle.getInt("SelectedServerIndex");
			}

			if (this.bundle.containsKey("ConnectionType")) {
				int connectionType = this.bundle.getInt("ConnectionType");

				// 0 selects address mode; any other value selects server-id mode and its
				// P2p-prefixed keys.
				if (connectionType == 0) {
					ipRadioBox.setChecked(true);

					if (this.bundle.containsKey("ServerName"))
						((EditText) findViewById(R.id.site_edit_server_name))
								.setText(this.bundle.getString("ServerName"));

					if (this.bundle.containsKey("ServerAddress"))
						((EditText) findViewById(R.id.site_edit_server_address))
								.setText(this.bundle.getString("ServerAddress"));

					// Ports are stored as ints, so they are turned into text. A missing key leaves
					// the field as laid out.
					if (this.bundle.containsKey("Port"))
						((EditText) findViewById(R.id.site_edit_server_port))
								.setText(String.valueOf(this.bundle
										.getInt("Port")));

					if (this.bundle.containsKey("PlaybackPort"))
						((EditText) findViewById(R.id.site_edit_playback_server_port))
								.setText(String.valueOf(this.bundle
										.getInt("PlaybackPort")));

					if (this.bundle.containsKey("UserName")) {
						EditText editText = (EditText) findViewById(R.id.site_edit_username);
						// A null user name is skipped, so the field keeps its layout default
						// instead of being cleared.
						if (this.bundle.getString("UserName") != null)
							editText.setText(this.bundle.getString("UserName"));
					}

					if (this.bundle.containsKey("Password")) {
						((EditText) findViewById(R.id.site_edit_password))
								.setText(this.bundle.getString("Password"));
					}

				} else {
					nuuoRadioBox.setChecked(true);

					if (this.bundle.containsKey("P2pServerName"))
						((EditText) findViewById(R.id.site_edit_server_name))
								.setText(this.bundle.getString("P2pServerName"));

					if (this.bundle.containsKey("P2pServerId"))
						((EditText) findViewById(R.id.site_edit_server_id))
								.setText(this.bundle.getString("P2pServerId"));

					if (this.bundle.containsKey("P2pUserName"))
						((EditText) findViewById(R.id.site_edit_username))
								.setText(this.bundle.getString("P2pUserName"));

					if (this.bundle.containsKey("P2pUserPasswd"))
						((EditText) findViewById(R.id.site_edit_password))
								.setText(this.bundle.getString("P2pUserPasswd"));
				}
			}

			// getInt returns 0 when "ConnectionType" is absent, so extras without that key get the
			// address-mode layout.
			if (this.bundle.getInt("ConnectionType") == 0) {
				findViewById(R.id.site_text_server_id).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_edit_server_id).setVisibility(View.INVISIBLE);

				// setLayoutParams replaces the label's whole parameter set. After this call, only
				// WRAP_CONTENT and this BELOW rule apply, and any other rules from the layout file
				// are dropped. The credential rows then follow the playback-port field.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW,
						R.id.site_edit_playback_server_port);
				findViewById(R.id.site_text_username).setLayoutParams(params);
			} else {
				findViewById(R.id.site_text_server_address).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_edit_server_address).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_edit_server_port).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_text_server_port).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_edit_playback_server_port).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_text_playback_server_port).setVisibility(View.INVISIBLE);

				// Same re-anchoring, but below the server-id field, so the credentials follow the
				// only visible connection field.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW,
						R.id.site_edit_server_id);
				findViewById(R.id.site_text_username).setLayoutParams(params);
			}
		} else {
			// A new server with no extras starts in address mode, with the id row hidden.
			ipRadioBox.setChecked(true);
			findViewById(R.id.site_edit_server_id).setVisibility(View.INVISIBLE);
			findViewById(R.id.site_text_server_id).setVisibility(View.INVISIBLE);
		}

		// Save and cancel both funnel into onClickEditFinish, which decides from the action code
		// whether to validate.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEditFinish(v, BTN_SAVE);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEditFinish(v, BTN_CANCEL);
			}
		});

		// Fires whenever the checked radio changes. It hides all warning labels, refills the
		// chosen mode's fields from the launching extras, and shows only that mode's fields.
		// invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which also sets
		// the action bar colour again.
		checkBoxGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				findViewById(R.id.site_text_server_address_warn).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_text_server_name_warn).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_text_server_id_warn).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_text_server_port_warn).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_text_username_warn).setVisibility(View.INVISIBLE);
				findViewById(R.id.site_text_playback_server_port_warn).setVisibility(View.INVISIBLE);

				if (checkedId == ipRadioBox.getId()) {

					invalidateOptionsMenu();

					// Name, user name and password fields are shared by both modes. Without
					// extras, whatever was typed carries over. With extras, values present in the
					// bundle overwrite what the user typed.
					if (bundle != null) {

						if (bundle.containsKey("ServerName")) {

							EditText returnEditText = (EditText) findViewById(R.id.site_edit_server_name);
							if (bundle.getString("ServerName") != null)
								returnEditText
										.setText(String.valueOf(bundle
												.getString("ServerName")));
							else
								returnEditText.setText(null);
						}

						if (bundle.containsKey("ServerAddress")) {

							((EditText) findViewById(R.id.site_edit_server_address))
									.setText(bundle.getString("ServerAddress"));
						}

						if (bundle.containsKey("Port")) {

							EditText returnEditText = (EditText) findViewById(R.id.site_edit_server_port);
							// A stored port of 0 leaves the field untouched. getInt also returns 0
							// for a missing or non-int value.
							if (bundle.getInt("Port") != 0)
								returnEditText.setText(String.valueOf(bundle
										.getInt("Port")));
						}

						if (bundle.containsKey("PlaybackPort")) {

							EditText returnEditText = (EditText) findViewById(R.id.site_edit_playback_server_port);
							if (bundle.getInt("PlaybackPort") != 0)
								returnEditText.setText(String.valueOf(bundle
										.getInt("PlaybackPort")));
						}

						if (bundle.containsKey("UserName")) {

							EditText returnEditText = (EditText) findViewById(R.id.site_edit_username);
							if (bundle.getString("UserName") != null)
								returnEditText
										.setText(String.valueOf(bundle
												.getString("UserName")));
							else
								returnEditText.setText(null);
						}

						if (bundle.containsKey("Password")) {

							EditText returnEditText = (EditText) findViewById(R.id.site_edit_password);
							if (bundle.getString("Password") != null)
								returnEditText
										.setText(String.valueOf(bundle
												.getString("Password")));
							else
								returnEditText.setText(null);
						}
					}

					findViewById(R.id.site_edit_server_id).setVisibility(View.INVISIBLE);
					findViewById(R.id.site_text_server_id).setVisibility(View.INVISIBLE);
					findViewById(R.id.site_edit_server_address).setVisibility(View.VISIBLE);
					findViewById(R.id.site_text_server_address).setVisibility(View.VISIBLE);
					findViewById(R.id.site_edit_server_port).setVisibility(View.VISIBLE);
					findViewById(R.id.site_text_server_port).setVisibility(View.VISIBLE);
					findViewById(R.id.site_edit_playback_server_port).setVisibility(View.VISIBLE);
					findViewById(R.id.site_text_playback_server_port).setVisibility(View.VISIBLE);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW,
							R.id.site_edit_playback_server_port);
					findViewById(R.id.site_text_username).setLayoutParams(params);

				} else {

					invalidateOptionsMenu();

					// The visibility and anchor changes are repeated after this block, so
					// server-id mode gets the same layout even when no extras exist.
					if (bundle != null) {

						findViewById(R.id.site_edit_server_id).setVisibility(android.view.View.VISIBLE);
						findViewById(R.id.site_text_server_id).setVisibility(android.view.View.VISIBLE);
						findViewById(R.id.site_edit_server_address).setVisibility(android.view.View.INVISIBLE);
						findViewById(R.id.site_text_server_address).setVisibility(android.view.View.INVISIBLE);
						findViewById(R.id.site_edit_server_port).setVisibility(android.view.View.INVISIBLE);
						findViewById(R.id.site_text_server_port).setVisibility(android.view.View.INVISIBLE);
						findViewById(R.id.site_edit_playback_server_port).setVisibility(android.view.View.INVISIBLE);
						findViewById(R.id.site_text_playback_server_port).setVisibility(android.view.View.INVISIBLE);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.BELOW,
								R.id.site_edit_server_id);
						findViewById(R.id.site_text_username).setLayoutParams(params);

						if (bundle.containsKey("P2pServerId")) {

							((EditText) findViewById(R.id.site_edit_server_id))
									.setText(bundle.getString("P2pServerId"));
						}

						if (bundle.containsKey("P2pServerName")) {

							((EditText) findViewById(R.id.site_edit_server_name))
									.setText(bundle.getString("P2pServerName"));
						}

						if (bundle.containsKey("P2pUserName")) {

							((EditText) findViewById(R.id.site_edit_username))
									.setText(bundle.getString("P2pUserName"));
						}

						if (bundle.containsKey("P2pUserPasswd")) {

							EditText returnEditText = (EditText) findViewById(R.id.site_edit_password);
							// A null stored password clears the field rather than leaving the
							// other mode's text in it.
							if (bundle.getString("P2pUserPasswd") != null)
								returnEditText
										.setText(bundle.getString("P2pUserPasswd"));
							else
								returnEditText.setText(null);
						}
					}

					findViewById(R.id.site_edit_server_id).setVisibility(View.VISIBLE);
					findViewById(R.id.site_text_server_id).setVisibility(View.VISIBLE);
					findViewById(R.id.site_edit_server_address).setVisibility(View.INVISIBLE);
					findViewById(R.id.site_text_server_address).setVisibility(View.INVISIBLE);
					findViewById(R.id.site_edit_server_port).setVisibility(View.INVISIBLE);
					findViewById(R.id.site_text_server_port).setVisibility(View.INVISIBLE);
					findViewById(R.id.site_edit_playback_server_port).setVisibility(View.INVISIBLE);
					findViewById(R.id.site_text_playback_server_port).setVisibility(View.INVISIBLE);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW,
							R.id.site_edit_server_id);
					findViewById(R.id.site_text_username).setLayoutParams(params);
				}
			}
		});

	}

	/**
	 * For save or connect, it reads only the checked mode's fields, normalises them, validates
	 * them, and builds the result intent. If validation fails it returns before finish(), so the
	 * form stays open for correction. For cancel it only finishes.
	 */
	private final void onClickEditFinish(View v, int action) {

		if (action == BTN_SAVE || action == BTN_CONNECT) {

			String serverName = null;
			String host = null;
			String port = null;
			String playbackPort = null;
			String userName = null;
			String password = null;

			String p2pServerId = null;
			String p2pServerName = null;
			String p2pUserName = null;
			String p2pUserPasswd = null;

			int connectionType = 0;

			RadioButton nuuoRadioBox = (RadioButton) findViewById(R.id.nuuo_checkbox);

			// The mode comes from the radio button, not from the extras. When the radio group is
			// hidden and this button is unchecked, the result is address mode.
			if (nuuoRadioBox.isChecked()) {
				connectionType = 1;
			}

			if (connectionType == 0) {
				serverName = ((EditText) findViewById(R.id.site_edit_server_name)).getText().toString();
				host = ((EditText) findViewById(R.id.site_edit_server_address)).getText().toString();
				port = ((EditText) findViewById(R.id.site_edit_server_port)).getText().toString();
				userName = ((EditText) findViewById(R.id.site_edit_username)).getText().toString();
				password = ((EditText) findViewById(R.id.site_edit_password)).getText().toString();
				playbackPort = ((EditText) findViewById(R.id.site_edit_playback_server_port)).getText().toString();

				if (playbackPort.length() == 0) {
					playbackPort = new String();
				}

				host = getIpAddress(host);

				if (port.length() == 0) {
					port = new String();
				}

				// An empty name falls back to the normalised host. In server-id mode it falls back
				// to the server id instead.
				if (serverName.length() == 0) {
					serverName = host;
				}

			} else {
				p2pServerId = ((EditText) findViewById(R.id.site_edit_server_id)).getText().toString();
				p2pServerName = ((EditText) findViewById(R.id.site_edit_server_name)).getText().toString();
				p2pUserName = ((EditText) findViewById(R.id.site_edit_username)).getText().toString();
				p2pUserPasswd = ((EditText) findViewById(R.id.site_edit_password)).getText().toString();

				if (p2pServerName.length() == 0) {
					p2pServerName = p2pServerId;
				}
			}

			// Port strings are parsed below only after checkInput has accepted them, so those
			// parseInt calls cannot throw.
			if (!checkInput(serverName, host, port, playbackPort, userName, password, connectionType, p2pServerId, p2pUserName, p2pUserPasswd)) {
				return;
			}

			Intent intent = new Intent(this, ServerListActivity.class);
			Bundle bundle = new Bundle();

			bundle.putInt("ConnectionType", connectionType);

			// Result keys match the ones onCreate reads, and only the checked mode's keys are
			// written.
			if (connectionType == 0) {
				bundle.putString("ServerName", serverName);
				bundle.putString("ServerAddress", host);
				bundle.putInt("Port", Integer.parseInt(port));
				bundle.putInt("PlaybackPort", Integer.parseInt(playbackPort));
				bundle.putString("UserName", userName);
				bundle.putString("Password", password);
			} else {
				bundle.putString("P2pServerId", p2pServerId);
				bundle.putString("P2pServerName", p2pServerName);
				bundle.putString("P2pUserName", p2pUserName);
				bundle.putString("P2pUserPasswd", p2pUserPasswd);
			}

			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (action == BTN_SAVE) {
				setResult(BTN_SAVE, intent);
			} else if (action == BTN_CONNECT) {
				setResult(BTN_CONNECT, intent);
			}
		}
		// Reached for cancel and for a successful save; a failed validation has already returned.
		finish();
	}

	/**
	 * Checks run in a fixed order, and the first failure focuses its field, shows one dialog and
	 * returns false. Later checks do not run. Address mode checks whitespace in the credentials,
	 * an empty user name, the port, the playback port and an empty host. Server-id mode checks
	 * whitespace, an empty id and an empty user name. An empty password is accepted in both modes.
	 * Only after these pass does the duplicate scan run.
	 */
	private final boolean checkInput(String serverName, String host,
			String port, String playbackPort, String username, String password,
			int connectionType, String serverId, String p2pUserName, String p2pUserPasswd) {

		if (connectionType == 0) {

			if (Toolkit.findWhitespace(username)
					|| Toolkit.findWhitespace(password)) {
				ServerEditFail(getResources().getString(
						R.string.msg_special_char_alert));
				return false;
			}

			if (username.length() == 0) {
				findViewById(R.id.site_edit_username).requestFocus();
				ServerEditFail(getResources().getString(
						R.string.msg_empty_input_alert));
				return false;
			} else
				findViewById(R.id.site_text_username_warn).setVisibility(View.INVISIBLE);

			// The parse attempt is separate from the digit regex because "\\d+" also accepts
			// values too large for an int. For example, "99999999999" passes the regex but fails
			// to parse, which gives the numeric alert.
			boolean portValid = true;
			try {
				Integer.parseInt(port);
			} catch (Exception e) {
				portValid = false;
			}

			boolean playbackPortValid = true;
			try {
				Integer.parseInt(playbackPort);
			} catch (Exception e) {
				playbackPortValid = false;
			}

			// Short-circuiting means the parseInt calls in this condition run only when both the
			// regex and the parse attempt passed, so they cannot throw. Traces: "" gives the empty
			// alert; "abc" gives the numeric alert; "0", "70000", "-1" and "+5" give the range
			// alert, since the last two parse but fail the regex.
			if (!Pattern.matches("\\d+", port)
					|| !portValid
					|| Integer.parseInt(port) >= 65536
					|| Integer.parseInt(port) <= 0) {
				findViewById(R.id.site_edit_server_port).requestFocus();

				if (!portValid) {
					if (port.length() == 0) {
						ServerEditFail(getResources().getString(
								R.string.msg_empty_input_alert));
					} else {
						ServerEditFail(getResources().getString(
								R.string.msg_port_numeric_alert));
					}
				} else {
					ServerEditFail(getResources().getString(
							R.string.msg_port_not_in_range_alert));
				}

				return false;
			} else
				findViewById(R.id.site_text_server_port_warn).setVisibility(View.INVISIBLE);

			// Same rules as the port, except that an empty playback port has its own message.
			if (!Pattern.matches("\\d+", playbackPort)
					|| !playbackPortValid
					|| Integer.parseInt(playbackPort) >= 65536
					|| Integer.parseInt(playbackPort) <= 0) {
				findViewById(R.id.site_edit_playback_server_port)
						.requestFocus();

				if (!playbackPortValid) {
					if (playbackPort.length() == 0) {
						ServerEditFail(getResources().getString(
								R.string.msg_empty_playport_alert));
					} else {
						ServerEditFail(getResources().getString(
								R.string.msg_port_numeric_alert));
					}
				} else {
					ServerEditFail(getResources().getString(
							R.string.msg_port_not_in_range_alert));
				}
				return false;
			} else
				findViewById(R.id.site_text_playback_server_port_warn).setVisibility(View.INVISIBLE);

			// The host is checked last, after getIpAddress has already run on it.
			if (host.length() == 0) {
				findViewById(R.id.site_edit_server_address).requestFocus();
				ServerEditFail(getResources().getString(
						R.string.msg_empty_input_alert));
				return false;
			} else
				findViewById(R.id.site_text_server_address_warn).setVisibility(View.INVISIBLE);
		}
		else {

			if (Toolkit.findWhitespace(p2pUserName)
					|| Toolkit.findWhitespace(p2pUserPasswd)) {
				ServerEditFail(getResources().getString(
						R.string.msg_special_char_alert));
				return false;
			}
			
			if (serverId.length() == 0) {
				findViewById(R.id.site_edit_server_id).requestFocus();
				ServerEditFail(getResources().getString(R.string.msg_p2p_empty_input_alert));
				return false;
			} else
				findViewById(R.id.site_text_server_id_warn).setVisibility(View.INVISIBLE);

			if (p2pUserName.length() == 0) {
				findViewById(R.id.site_edit_username).requestFocus();
				ServerEditFail(getResources().getString(R.string.msg_p2p_empty_input_alert));
				return false;
			} else
				findViewById(R.id.site_text_server_port_warn).setVisibility(View.INVISIBLE);
		}

		// Reject accounts that duplicate another saved server (the one being edited is skipped)
		int index = 0;
		// index follows the list position so the edited entry can be skipped by serverIndex.
		// Entries missing the fields for the current mode are skipped, so address-mode entries
		// never clash with server-id entries.
		for (RemoteServer temp : app.serverList) {

			if (serverEdit && serverIndex == index) {
				index++;
				continue;
			}

			if (connectionType == 0) {
				if (temp.getHost() == null || temp.getUserName() == null) {
					index++;
					continue;
				}

				// The match needs the same host, user name and port, using exact, case-sensitive
				// string comparison. The password and playback port are not compared, so the same
				// account with a different password is still rejected.
				if ((temp.getHost().compareTo(host) == 0)
						&& (temp.getUserName().compareTo(username) == 0)
						&& (temp.getPort() == Integer.parseInt(port))) {

					ServerEditFail(getResources().getString(R.string.msg_duplicated_account_alert));
					return false;
				}

			} else {
				if (temp.getP2pServerId() == null
						|| temp.getP2pUserName() == null) {
					index++;
					continue;
				}

				// In server-id mode, the id plus the user name identify an account.
				if ((temp.getP2pServerId().compareTo(serverId) == 0 && temp
						.getP2pUserName().compareTo(p2pUserName) == 0)) {
					// Only the wording of the duplicate message depends on the package type.
					if (NuApplication.packageType == NuApplication.NUUO_IVIEWER) {
						ServerEditFail(getResources().getString(R.string.msg_p2p_eznuuo_duplicated_id_alert));
					} else {
						ServerEditFail(getResources().getString(R.string.msg_p2p_findnvr_duplicated_id_alert));
					}
					return false;
				}
			}

			index++;
		}

		return true;
	}

	/**
	 * Posts the dialog to the UI thread and returns at once. Callers therefore return false before
	 * the user dismisses it. The OK button only closes the dialog.
	 */
	public void ServerEditFail(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ServerEditActivity.this);
				builder.setTitle(R.string.msg_warning);
				builder.setMessage(msg);
				builder.setNegativeButton(R.string.msg_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the portrait lock applied in onCreate and onConfigurationChanged, so another
		// screen shown on top is not held in portrait.
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The edit and add menus differ, and serverEdit picks between them. Because
		// invalidateOptionsMenu calls this method again, the action bar colour below is reapplied
		// on every mode switch.
		if (serverEdit)
			getMenuInflater().inflate(R.menu.menu_server_edit, menu);
		else
			getMenuInflater().inflate(R.menu.menu_server_add, menu);

		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#333333")));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items report true even when the package lookup throws. The exception is
		// only printed.
		switch (item.getItemId()) {
		case R.id.menu_info_btn:
			try {
				showSwInfo();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return true;

		case R.id.menu_delete_btn:
			try {
				showDeleteAlert();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return true;

		default:
			return false;
		}
	}

	/**
	 * The version comes from the package manager for this app's own package. One package type
	 * appends an extra line to the message.
	 */
	protected void showSwInfo() throws PackageManager.NameNotFoundException {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.msg_about);

		String version = this.getPackageManager().getPackageInfo(
				this.getPackageName(), 0).versionName;
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
			builder.setMessage(getResources().getString(R.string.msg_version)
					+ " " + version + "\nc2014 Example Devices Inc");
		else
			builder.setMessage(getResources().getString(R.string.msg_version)
					+ " " + version);

		builder.setNeutralButton(R.string.msg_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// The message and title views exist only after show() has built the dialog, so they are
		// looked up from its return value.
		AlertDialog alert = builder.show();

		TextView messageText = (TextView) alert
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		// The title view is found by the platform's internal "alertTitle" id name. getIdentifier
		// returns 0 if the name is not found, which leaves dialogTitle null, hence the check.
		int titleId = context.getResources().getIdentifier("alertTitle", "id",
				"android");
		TextView dialogTitle = (TextView) alert.findViewById(titleId);
		if (dialogTitle != null) {
			dialogTitle.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * "Yes" returns the edited entry's index under "ServerIndex" with result code BTN_CANCEL and
	 * then finishes. "No" only dismisses. The dialog cannot be cancelled with the back button.
	 */
	protected void showDeleteAlert() throws PackageManager.NameNotFoundException {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.alert_delete_server);
		builder.setPositiveButton(R.string.msg_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(context,
								ServerListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("ServerIndex", serverIndex);
						intent.putExtras(bundle);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						setResult(BTN_CANCEL, intent);

						finish();
					}
				}).setNegativeButton(R.string.msg_no, null);
		builder.show();
	}

	// Rewrites a dotted-quad address in canonical form (e.g. drops leading zeros); an address
	// with a part too long for an int is kept as typed
	private String getIpAddress(String ip) {
		String[] str = ip.split("\\.");
		int[] value = new int[4];
		Boolean isIp = true;

		if (str.length == 4) {
			for (int i = 0; i < str.length; i++) {

				if (!Pattern.matches("0*\\d{1,9}", str[i])) {
					isIp = false;
				} else {
					value[i] = Integer.valueOf(str[i]);
				}
			}

			// The address is rebuilt only when all four parts matched. Host names such as
			// "a.b.c.d" fail the pattern and are returned as typed.
			if (isIp == true) {
				ip = Integer.toString(value[0]) + "."
						+ Integer.toString(value[1]) + "."
						+ Integer.toString(value[2]) + "."
						+ Integer.toString(value[3]);
			}

		}

		return ip;
	}
}
