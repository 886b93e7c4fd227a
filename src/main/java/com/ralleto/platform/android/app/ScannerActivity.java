/*
 * Scans a QR code with the capture screen it extends and decodes the text through Toolkit.
 * Depending on the parser's result code, it opens the server list either to log in automatically
 * over P2P or to add a new P2P server; any other outcome shows a format-error alert.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

public class ScannerActivity extends CaptureActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		// A null result means the scanned text could not be decoded, which leads to the same alert
		// as a parse error.
		String result = Toolkit.qrCodeDecodeBase64(rawResult.getText());

		if (result != null) {
			int errorCode = Toolkit.qrCodeMsgParser(this, result);

			if (errorCode == Toolkit.Qrcode_Msg_Parser_Success) { // P2P ServerID login
				Toolkit.autoLoginP2P = true;
				Intent intent = new Intent(getApplicationContext(), ServerListActivity.class);
				startActivity(intent);
			} else if (errorCode == Toolkit.Qrcode_Msg_Parser_No_Username) { // Add New P2P Server
				Toolkit.qrCodeAddServer = true;
				Intent intent = new Intent(getApplicationContext(), ServerListActivity.class);
				Bundle bundle = new Bundle();
				// Connection type 1 marks the new entry as P2P; the server ID that Toolkit holds
				// after parsing fills both the ID and the name.
				bundle.putInt("ConnectionType", 1);
				bundle.putString("P2pServerId", Toolkit.p2pServerID);
				bundle.putString("P2pServerName", Toolkit.p2pServerID);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				qrcodeErrorFormatAlert();
			}
		} else {
			qrcodeErrorFormatAlert();
		}
	}

	private void qrcodeErrorFormatAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.msg_warning);
		alertDialog.setIcon(0);
		// The alert can't be dismissed by back or outside taps; OK leaves the scanner through
		// onBackPressed.
		alertDialog.setCancelable(false);
		alertDialog.setMessage(R.string.msg_qrcode_error_format);
		alertDialog.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		});
		alertDialog.show();
	}

	/*
	 * Overrides from Activity
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
