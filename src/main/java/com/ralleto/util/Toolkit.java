/*
 * Shared static helpers and app-wide state for a live camera viewer. It parses "option value\r\n"
 * text and small byte and joystick inputs, runs a keystream cipher, and logs in to servers,
 * probing the server type or falling back to a P2P session. It also finds and logs out the servers
 * behind a "my view" camera layout, retries unreachable servers on a background thread, adds or
 * updates P2P servers from QR-code text, and keeps account fields in preferences. Most methods
 * read or write the public static fields, and init() resets a subset of them. nuApp must be set
 * before the login, lookup, logout and QR methods run. showConfirmAlert must have built
 * alertDialogHandler before the retry thread posts a recovery message.
 */
package com.ralleto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Surface;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.ToolkitBase;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.app.P2pProgressActivity;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpRecordLog;
import com.ralleto.sdk.NpRecordLogExt;
import com.ralleto.sdk.NpScheduleLog;
import com.ralleto.sdk.ServerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Toolkit extends ToolkitBase {

	public final static int INSENSITIVE = 0;
	public static int p2pControlport = 0;
	/**
	 * Computed once, when the class is first loaded, and shared by every caller for the life of
	 * the process.
	 */
	public final static String GUID = generateGUID();

	/**
	 * Key text that crypt repeats to fill its 256-entry key table; changing it changes every
	 * output crypt produces.
	 */
	private static final String DEFAULT_KEY = "YOUR_CRYPT_KEY";

	/**
	 * Name of the private SharedPreferences file that readData and saveData both open; the three
	 * field names below are its keys.
	 */
	private final static String data = "UserAccount";
	private final static String emailField = "Email";
	private final static String passwordField = "Password";
	private final static String rememberField = "Remember";
	/**
	 * Holds whichever preferences object readData or saveData opened last; each of them reassigns
	 * it before use.
	 */
	private static SharedPreferences settings;

	public static List<NpRecordLog> cameraRecordLog;
	public static List<List<NpScheduleLog>> scheduleRecordLogList;
	public static List<NpRecordLogExt> cameraRecordLogExt;
	public static List<List<NpRecordLogExt>> cameraRecordLogListExt;


	public static boolean isSingleView = false;
	public static boolean isHDView = false;
	public static boolean isPortrait = true;
	public static int gridLayout = 0;
	/**
	 * Set and read only through setHDImage/getHDImage here; the array reference is shared, not
	 * copied.
	 */
	public static int[] iaHDImage = null;
	public static String videoFormat = null;
	public static byte[] iaMJPEGHDImage = null;

	public static int cameraIndex = 0;
	public static int pageIndex = 0;
	/**
	 * Starts as "host" and is reset to it by init(); p2pConnection switches it to "relay" but
	 * never back.
	 */
	public static String nattype = "host";
	public static boolean isP2pConnection = false;
	public static boolean islogin = false;
	public static boolean isPlaybackLogin = false;
	public static boolean inEventViewMode = false;
	public static boolean inPushNotificationPlay = false;
	public static boolean loginFromPush = false;
	public static String currentLoggingServerId = null;
	public static int currentPlaybackLoggingCameraIndex = -1;
	public static int loginServerIndex = -1;
	public static boolean loginInProgress = false;
	public static boolean isInPlaybackSetting = false;

	public static int deviceWidthResolution = 640;
	public static int deviceHeightResolution = 800;
	public static long p2pTotalLoginTime = 0;
	public static long p2pLoginTime = 0;
	public static int p2pMtuSize = 1500;
	public static int p2pReConnectionTimes = 0;
	public static boolean p2pRelayAlertShowed = false;

	public static boolean loginFromMyView = false;
	public static int movingCameraIndex = -1;

	public static int myViewLoginCameraCount = 0;
	/**
	 * Initializing from a constant declared further down works because Device_Is_Phone is a
	 * compile-time constant, so its value 0 is inlined.
	 */
	public static int deviceType = Toolkit.Device_Is_Phone;
	public final static int Device_Is_Phone = 0;
	public final static int Device_Is_Tablet = 1;
	public static boolean playbackGetTheFirstImage = false;

	public static int myViewLoginIndex = -1;

	public static boolean audioCheck = false;
	public static boolean rcvPushNotificationAlert = false;
	public static boolean goLiveCamera = false;
	public static long loginTime = 0;
	public static String p2pLicensePath = null;
	public static boolean myViewLoginWithAllCamera = true;
	public static boolean myViewLoginAlertShowed = false;
	public static boolean changeProfile = false;
	public static boolean myViewUnLoginServerAlertShowed = false;
	/**
	 * Servers that retryUnLoginServer's background thread keeps trying to log in to; entries whose
	 * getServerLoginMyView() is true are skipped.
	 */
	public static List<RemoteServer> myViewUnLoginServerList = new ArrayList<RemoteServer>();
	public static Activity currentActivity = null;

	public static int currentMyViewIndex = 0;
	public static boolean autoLoginMyView = false;
	public static String alertDialogMsg = null;
	public static String alertDialogDisconnectMsg = null;
	public static String alertDialogRecoveryMsg = null;
	/**
	 * retryUnLoginServer starts a new thread only when this one is null or no longer alive, so at
	 * most one retry loop runs.
	 */
	public static Thread retryUnLoginServerThread = null;
	/**
	 * Built by showConfirmAlert; the retry thread sends to it, so it must be set before a recovery
	 * is reported.
	 */
	public static Handler alertDialogHandler = null;
	public static boolean logoutMyViewInProgress = false;

	/**
	 * Message 'what' codes that alertDialogHandler uses to pick the dialog text and the OK action.
	 */
	public final static int Server_Disconnect_Event = 1;
	public final static int Server_Recovery_Event = 2;
	public final static int Talk_Be_Reserved_Event = 3;
	public final static int Server_Disconnected_Event_In_Push = 5;
	public final static int System_update_Event_In_Push = 4;

	public static int dialogEventType = Server_Disconnect_Event;
	/**
	 * Stack of posted event types: the retry thread pushes Server_Recovery_Event before sending,
	 * and the dialog's OK button pops the newest entry.
	 */
	public static List<Integer> retryLoginMsgTypeList = new ArrayList<Integer>();

	public static NuApplication nuApp;
	public static RemoteServer server;
	public static CameraStreamingHandle streamingHandle;
	public static Surface surface;

	public static float translateX = 0.0f;
	public static float translateY = 0.0f;
	public static float scale = 0.0f;

	/**
	 * Bit flags that getDirection ORs together, e.g. EAST|NORTH = 9; P2p_Relay_Msg is a separate
	 * code that shares the value 3 with EAST|SOUTH.
	 */
	public final static int EAST = 1;
	public final static int SOUTH = 2;
	public final static int WEST = 4;
	public final static int NORTH = 8;
	public final static int P2p_Relay_Msg = 3;

	public static boolean talkEnable = false;
	public static boolean hardwareAccelerationEnable = false;
	public static boolean backFromPlayback = false;
	public static boolean playbackConnecting = false;
	public static int maxTextureSize = 0;
	public static boolean needToScale = false;

	public static RemoteServer autoLoginP2PServer = null;
	/**
	 * Return codes of qrCodeMsgParser; the two Qrcode_Login values below go into qrcodeLogin
	 * instead, so Success and Duplicated_Server both being 1 never collide.
	 */
	public final static int Qrcode_Msg_Parser_Success = 1;
	public final static int Qrcode_Msg_Parser_Wrong_Format = 2;
	public final static int Qrcode_Msg_Parser_No_Username = 3;
	public final static int Qrcode_Login_Duplicated_Server = 1;
	public final static int Qrcode_Login_New_Server = 2;

	public static boolean autoLoginP2P = false;
	public static int qrcodeLogin = -1;

	public static Uri qrCodeUri = null;

	public static boolean qrCodeAddServer = false;

	public static String p2pServerID = null;

	public static int myServerCurrentServerIndex = -1;
	public static int myServerSelectedServerIndex = -1;
	public static int myServerSelectedCameraIndex = -1;
	public static int myServerSelectedRecordingServerIndex = -1;

	/**
	 * Default layout 5; qrCodeMsgParser also stores "5" as the default layout of each server it
	 * adds.
	 */
	public static int cameraLayout = 5;
	public static boolean gotoSingleCameraByLayout = false;
	public static boolean myViewCameraModified = false;

	public static String emailSetting = null;
	public static String passwordSetting = null;
	public static boolean autoLoginSetting = false;



	/**
	 * Restores login, P2P, paging and view flags to their start values; server lists, stored
	 * credentials and image buffers are left untouched.
	 */
	public static void init() {

		Toolkit.inEventViewMode = false;
		Toolkit.inPushNotificationPlay = false;
		Toolkit.loginFromPush = false;
		Toolkit.loginInProgress = false;
		Toolkit.isInPlaybackSetting = false;
		Toolkit.p2pTotalLoginTime = 0;
		Toolkit.p2pLoginTime = 0;
		Toolkit.p2pReConnectionTimes = 0;
		Toolkit.isP2pConnection = false;
		Toolkit.nattype = "host";
		Toolkit.p2pRelayAlertShowed = false;
		Toolkit.loginServerIndex = -1;
		Toolkit.myViewLoginIndex = -1;
		Toolkit.cameraIndex = 0;
		Toolkit.pageIndex = 0;
		Toolkit.gridLayout = 0;
		Toolkit.p2pRelayAlertShowed = false;
		Toolkit.myViewLoginWithAllCamera = true;
		Toolkit.myViewLoginAlertShowed = false;
		Toolkit.currentActivity = null;
		Toolkit.myViewUnLoginServerAlertShowed = false;
		Toolkit.logoutMyViewInProgress = false;
		Toolkit.currentPlaybackLoggingCameraIndex = -1;
		Toolkit.hardwareAccelerationEnable = false;
		Toolkit.gotoSingleCameraByLayout = false;
	}

	/**
	 * Get the specified value for the option as a String. This handles the case
	 * where option=value\r\n
	 * 
	 * @param s
	 *            the string you want to reference
	 * @param option
	 *            the option you're looking for
	 * @param value
	 *            the value of the option you're looking for will be returned as
	 *            a result of calling this function
	 * @return boolean true if the option has a value, otherwise false.
	 */
	public final static boolean getOptionAsString(String s, String option,
			StringBuffer value) {
		// A null source returns false before value is touched, so value keeps whatever it held.
		if (s == null)
			return false;
		try {
			// Finds the first occurrence anywhere in s; e.g. s="Port=80\r\nName=x\r\n", option
			// "Port=" gives value "80" after trimming.
			int optionStart = s.indexOf(option);
			value.setLength(0);
			if (optionStart == -1) {
				return false;
			}
			optionStart += option.length();
			// The value must be terminated by CRLF; a last option without a trailing "\r\n"
			// reports false with value left empty.
			int optionEnd = s.indexOf("\r\n", optionStart);
			if (optionEnd == -1) {
				return false;
			}
			value.append(s.substring(optionStart, optionEnd).trim());
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Get the specified value for the option as a String. This handles the case
	 * where option=value\r\n
	 * 
	 * @param s
	 *            the string you want to reference
	 * @param option
	 *            the option you're looking for
	 * @param value
	 *            the value of the option you're looking for will be returned as
	 *            a result of calling this function
	 * @param startPosition
	 *            start position
	 * @return boolean true if the option has a value, otherwise false.
	 */
	public final static boolean getOptionAsString(String s, String option,
			StringBuffer value, int startPosition) {
		// Searching from startPosition lets a caller step through repeated options by moving past
		// the previous match; s must be non-null since this variant has no guard.
		int optionStart = s.indexOf(option, startPosition);
		value.setLength(0);
		if (optionStart == -1) {
			return false;
		}
		optionStart += option.length();
		int optionEnd = s.indexOf("\r\n", optionStart);
		if (optionEnd == -1) {
			return false;
		}
		value.append(s.substring(optionStart, optionEnd).trim());
		return true;
	}

	/**
	 * RC4-like encryption routine.
	 * 
	 * @param in
	 *            String containing the data for encryption.
	 * @return byte[] containing the raw encrypted data.
	 */
	public final static byte[] crypt(String in) {
		// Builds a 256-entry permutation from DEFAULT_KEY, then XORs each input character with one
		// keystream byte; every call restarts from the same key, so equal inputs give equal
		// outputs.
		char[] S = new char[256];
		char[] key = new char[256];
		int j = 0;
		int t = 0;
		int cnt = 0;

		// initialize the state and key tables
		String thisString = DEFAULT_KEY;
		int nLen = thisString.length();
		for (cnt = 0; cnt < 256; cnt++) {
			S[cnt] = (char) cnt;
			// j wraps to 0 at the key length, so key[cnt] is the key character at cnt modulo the
			// key length.
			if (j == nLen) {
				j = 0;
			}
			key[cnt] = thisString.charAt(j++);
		}
		int i = 0;
		// Key scheduling: each slot is swapped with one chosen by a running sum of state and key
		// values mod 256, leaving S a permutation of 0..255.
		for (i = 0, j = 0; i < 256; i++) {
			j = (j + S[i] + key[i]) % 256;
			char temp = S[i];
			S[i] = S[j];
			S[j] = temp;
		}
		int x = 0;
		int y = 0;
		// One output byte per input char; the cast keeps only the low 8 bits of the XOR, so
		// characters above 255 lose their high byte.
		byte[] out = new byte[in.length()];
		char c;
		for (i = 0; i < in.length(); i++) {
			// x steps through the table while y follows a running sum; S[x] and S[y] are swapped
			// before each keystream byte S[(S[x]+S[y]) % 256] is taken.
			x++;
			x %= 256;
			y = (y + S[x]) % 256;

			char force = S[x];
			S[x] = S[y];
			S[y] = force;

			t = (S[x] + S[y]) % 256;
			c = in.charAt(i);
			out[i] = (byte) (S[t] ^ c);
		}
		return (out);
	}

	/**
	 * Returns the movement direction, based on joystick input.
	 * 
	 * @param x
	 *            X input value
	 * @param y
	 *            Y input value
	 * @param centerThreshold
	 *            Threshold for what is viewed as the "center" input.
	 * @return double angle direction in radians (0=right to 2pi), or -1.0 for
	 *         centered input.
	 */
	public final static double getDirectionTheta(float x, float y,
			float centerThreshold) {
		// check for centered input
		if ((Math.abs(x) + Math.abs(y)) < centerThreshold) {
			// The centre test uses |x|+|y|, so x=0.1, y=0.1 with threshold 0.3 sums to 0.2 and
			// counts as centred.
			return -1.0;
		}
		// determine the direction
		double dir;
		dir = ToolkitBase.atan2(y, x);
		// Negative angles are lifted by 2π so results run from 0 up to 2π; e.g. x=0, y=-1 gives
		// -π/2, returned as 3π/2.
		if (dir < 0) {
			dir = dir + 2 * Math.PI;
		}
		// return
		return (dir);
	}

	/**
	 * Returns the movement direction, based on joystick input.
	 * 
	 * @param x
	 *            X input value
	 * @param y
	 *            Y input value
	 * @param centerThreshold
	 *            Threshold for what is viewed as the "center" input.
	 * @return int 0 if no direction, otherwise a combination of EAST, SOUTH,
	 *         WEST and NORTH.
	 */
	public final static int getDirection(float x, float y, float centerThreshold) {
		// Each axis is tested on its own, so diagonals combine; x=0.5, y=-0.6 with threshold 0.4
		// gives EAST|NORTH = 9. Positive y maps to SOUTH. A threshold of 0 sets both flags of an
		// axis at exactly 0, since 0 >= 0 and -0 >= 0.
		int dir = 0;
		if (x >= centerThreshold) {
			dir |= EAST;
		}
		if (-x >= centerThreshold) {
			dir |= WEST;
		}
		if (y >= centerThreshold) {
			dir |= SOUTH;
		}
		if (-y >= centerThreshold) {
			dir |= NORTH;
		}
		return (dir);
	}


	public final static String getStringValueAfterKey(String inputString, String key) {
		// Returns everything after the first occurrence of key, untrimmed; "id=42" with key "id="
		// gives "42", and a missing key gives "".
		int startKeyIndex = inputString.indexOf(key);
		if (startKeyIndex < 0) {
			return "";
		}
		return inputString.substring(startKeyIndex + key.length());
	}


	/**
	 * Function to get the byte in unsigned manner
	 */
	public final static int unsignedByteToInt(byte b) {
		// Masking undoes sign extension, e.g. byte -1 becomes 255.
		return b & 0xFF;
	}

	/**
	 * Function to get the integer representation of 4 bytes (little-endian)
	 */
	public final static int byteToInt(byte b1, byte b2, byte b3, byte b4) {
		// b1 is the least significant byte: (0x01, 0x02, 0, 0) gives 0x0201 = 513; each byte is
		// masked so negative bytes do not fill the upper bits with ones.
		return (b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16)
				| ((b4 & 0xFF) << 24);
	}

	public final static int getIntValueAfterKey(String inputString, String key)
			throws NumberFormatException {
		// The whole remainder after key, once trimmed, must parse as an int, so "count= 12 " gives
		// 12 while "count=12;x" throws from parseInt.
		int startKeyIndex = inputString.indexOf(key);
		if (startKeyIndex < 0) {
			throw new NumberFormatException(
					"failed to find value after key: inputString=" + inputString
							+ ", key=" + key);
		}
		String str = inputString.substring(startKeyIndex + key.length()).trim();
		return Integer.parseInt(str);
	}

	public static void PrintInputStream(InputStream inputStream) {
		// Reads only what available() reports, so the loop ends as soon as nothing is buffered
		// instead of waiting for end of stream.
		StringBuffer messageInputStream = new StringBuffer();
		try {
			// A null stream is routed into the catch block, where it is logged like any read
			// failure.
			if (inputStream == null) {
				throw new Exception("inputStream is null");
			}

			int nAvailableLength = 0;
			while ((nAvailableLength = inputStream.available()) > 0) {

				for (int i = 0; i < nAvailableLength; i++) {
					messageInputStream.append((char) inputStream.read());
				}
			}
		}
		catch (Exception e) {
			System.out
					.println("<ERROR> [Toolkit.PrintInputStream()] [try titanSocket.getInputStream().read()]:"
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	public static String[] splitString(String srcString, String patternString) {
		// Splits on the literal pattern rather than a regex and keeps empty pieces, including
		// leading and trailing ones; "a,b,,c" on "," gives "a","b","","c".
		Vector<Integer> vIndexes = new Vector<Integer>();
		// -patternString.length() is to make the following loop easier to write
		vIndexes.addElement(new Integer(0 - patternString.length()));
		int searchPos = 0;
		while (true) {
			int nFoundIndex = srcString.indexOf(patternString, searchPos);
			if (nFoundIndex == -1) {
				break;
			}
			vIndexes.addElement(new Integer(nFoundIndex));
			// After each match the search restarts one character later.
			searchPos = nFoundIndex + 1;
		}

		// Adding the source length as a final index makes the last piece run to the end; an empty
		// source yields one empty string.
		vIndexes.addElement(new Integer(srcString.length()));
		String[] rSplittedString = new String[vIndexes.size() - 1];
		for (int i = 0; i < vIndexes.size() - 1; i++) {
			int sOffset = vIndexes.elementAt(i).intValue();
			int sEndIndex = vIndexes.elementAt(i + 1).intValue();
			rSplittedString[i] = srcString
					.substring(sOffset + patternString.length(), sEndIndex);
		}
		return rSplittedString;
	}

	public static void setHDImage(int[] data) {

		// Stores the caller's array itself, so later changes to it are seen through getHDImage.
		iaHDImage = data;
	}

	public static int[] getHDImage() {

		return iaHDImage;
	}

	public static void setMJPEGHDImage(byte[] data) {

		// Stores the caller's array itself, so later changes to it are seen through
		// getMJPEGHDImage.
		iaMJPEGHDImage = data;
	}

	public static byte[] getMJPEGHDImage() {

		return iaMJPEGHDImage;
	}

	public static boolean isXgPushServiceExist(Activity activity) {

		// Asks the package manager to resolve the named service class inside this app's package; a
		// non-null ResolveInfo means that service component is declared.
		Intent intent = new Intent();
		intent.setClassName("com.ralleto.platform.android",
				"com.tencent.android.tpush.service.XGPushService");
		ResolveInfo resolveinfo = activity.getBaseContext().getPackageManager()
				.resolveService(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveinfo == null) {
			return false;
		}
		else {
			return true;
		}
	}

	public static boolean isSupportGCM(Activity activity) {

		// Reports support exactly when the service checked by isXgPushServiceExist is not present,
		// so the two are always opposite.
		if (isXgPushServiceExist(activity)) {
			return false;
		}
		else {
			return true;
		}
	}

	public static boolean isSupportPushNotification() {

		boolean pushSupport = false;
		// Push support is tied only to the package type: these four types return true and every
		// other type returns false.
		if (NuApplication.packageType == NuApplication.NUUO_IVIEWER
				|| NuApplication.packageType == NuApplication.DLINK_DVIEWCAM
				|| NuApplication.packageType == NuApplication.NETGEAR_READYNAS_SURVEILLANCE
				|| NuApplication.packageType == NuApplication.NOLOGO_ISECURITY) {

			pushSupport = true;
		}
		return pushSupport;
	}

	public static void removePushBlackList(final Context context,
			final RemoteServer server, final String regId) {
		final String browserStr = "Android";
		final String messagingSystem = "fcm";

		// The HTTP request runs on its own thread so the caller is not blocked by the network;
		// nothing reports success or failure back to the caller.
		Thread removePushBlacklist = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient;
				String model = Build.MODEL;
				String macAddress = SystemTool.GetMacAddress(context);
				model = model.toLowerCase();
				model = model.replaceAll("[ '\"<>]", "_");
				try {
					httpClient = P2pProgressActivity.MySSLSocketFactory
							.createMyHttpClient();
					String cmdStr;
					String userName;
					// Connection type 0 uses the direct login name; any other type uses the P2P
					// user name.
					if (server.getConnectionType() == 0) {
						userName = server.getUserName();
					} else {
						userName = server.getP2pUserName();
					}

					// The token and user name are URL-encoded, and String.valueOf turns a null
					// into the text "null"; the server id and device name are appended as they
					// are.
					cmdStr = "https://push.vendor.example/update_push_blacklist.php?ver=1.0&update=remove&"
							+ "messaging_system="
							+ messagingSystem
							+ "&token="
							+ URLEncoder.encode(String.valueOf(regId), "UTF-8")
							+ "&serverid="
							+ server.getServerId()
							+ "&devicename="
							+ macAddress
							+ "&username="
							+ URLEncoder.encode(String.valueOf(userName), "UTF-8")
							+ "&type="
							+ browserStr;

					HttpGet request = new HttpGet(cmdStr);

					HttpResponse response = httpClient.execute(request);

					if (response == null) {
						return;
					}
					int sCode = response.getStatusLine().getStatusCode();

					// The body is read only for a 200 status and then discarded; parse and read
					// errors are just logged.
					if (sCode == 200) {
						try {
							EntityUtils.toString(response.getEntity());
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		removePushBlacklist.start();
	}

	public static boolean isNumeric(String str) {
		// The pattern allows zero digits, so an empty string counts as numeric, while signs,
		// spaces and decimal points do not.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * Direct servers (connection type 0) go through host checks and connect by server type. Other
	 * servers first open a P2P session and connect to the local port it provides. Returns true
	 * only when a connect call reports RESULT_OK.
	 */
	public static boolean login(ServerManager myServer, RemoteServer tempServer) {

		boolean isLogin = false;
		// Position of this server in the saved list, used to write the entry back after its
		// detected type changes.
		int serverIndex = nuApp.serverList.indexOf(tempServer);

		if (tempServer.getConnectionType() == 0) {

			if (tempServer.getHost() == null) {
				return false;
			}
			// Hosts containing any whitespace are rejected before any connection attempt.
			if (findWhitespace(tempServer.getHost())) {
				return false;
			}
			String remoteHost = getIpAddress(tempServer.getHost());

			// An unknown type is probed in order: main console, then Crystal, then Titan through
			// the full ConnectServer. The first success is recorded as the server's type and saved
			// to config.
			if (tempServer.getServerType() == ServerInfo.ServerTypeIsNotKnown) {

				int returnValue = myServer.ConnectServerLite(
						ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER,
						remoteHost, tempServer.getPort(),
						tempServer.getUserName(), tempServer.getPassword());
				if (returnValue == NpDefine.RESULT_OK) {

					isLogin = true;
					if (tempServer.getServerType() == ServerInfo.ServerTypeIsNotKnown) {
						tempServer.setServerType(ServerInfo.ServerTypeIsMainConsole);
						nuApp.serverList.set(serverIndex, tempServer);
						nuApp.saveConfig();
					}
				}
				else {
					returnValue = myServer.ConnectServerLite(
							ServerManager.NpServerType.CRYSTAL, remoteHost,
							tempServer.getPort(), tempServer.getUserName(),
							tempServer.getPassword());
					if (returnValue == NpDefine.RESULT_OK) {

						isLogin = true;
						if (tempServer.getServerType() == ServerInfo.ServerTypeIsNotKnown) {
							tempServer.setServerType(ServerInfo.ServerTypeIsCrystal);
							nuApp.serverList.set(serverIndex, tempServer);
							nuApp.saveConfig();
						}
					}
					else {
						returnValue = myServer.ConnectServer(
								ServerManager.NpServerType.TITAN, remoteHost,
								tempServer.getPort(), tempServer.getUserName(),
								tempServer.getPassword());
						if (returnValue == NpDefine.RESULT_OK) {

							isLogin = true;
							if (tempServer.getServerType() == ServerInfo.ServerTypeIsNotKnown) {
								tempServer.setServerType(ServerInfo.ServerTypeIsTitan);
								nuApp.serverList.set(serverIndex, tempServer);
								nuApp.saveConfig();
							}
						}
					}
				}
			}
			else {

				// A known type skips probing: Titan and Crystal both connect as Crystal, and the
				// entry's type is rewritten to Crystal without saving config.
				int loginServerType = tempServer.getServerType();
				switch (loginServerType) {
				case ServerInfo.ServerTypeIsMainConsole:
				case ServerInfo.ServerTypeIsTitan:
				case ServerInfo.ServerTypeIsMini:
				case ServerInfo.ServerTypeIsSolo:
				case ServerInfo.ServerTypeIsCrystal:

					int returnValue = -1;
					if ((loginServerType == ServerInfo.ServerTypeIsTitan) || (loginServerType == ServerInfo.ServerTypeIsCrystal)) {

						returnValue = myServer.ConnectServerLite(
								ServerManager.NpServerType.CRYSTAL, remoteHost,
								tempServer.getPort(), tempServer.getUserName(),
								tempServer.getPassword());

						if (returnValue == NpDefine.RESULT_OK) {

							isLogin = true;
							tempServer.setServerType(ServerInfo.ServerTypeIsCrystal);
						}
					}
					else {

						returnValue = myServer.ConnectServerLite(
								ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER,
								remoteHost, tempServer.getPort(),
								tempServer.getUserName(),
								tempServer.getPassword());
						// Only this main-console path also sets the global islogin flag and clears
						// the server's isLogout.
						if (returnValue == NpDefine.RESULT_OK) {

							isLogin = true;
							islogin = true;
							tempServer.isLogout = false;
						}
					}

					break;
				default:
					break;
				}
			}
		}
		else {
			// P2P path: p2pConnection's return value is not used; the port is read back from the
			// server, and any exception marks failure after a 1.5 s pause.
			int p2pPort = 0;
			boolean p2pFailed = false;
			try {
				p2pConnection(tempServer);
				p2pPort = tempServer.GetP2pLiveviewPort();
			} catch (Exception e) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				p2pFailed = true;
			}

			String p2pIpAddress = tempServer.GetP2pAddress();
			String p2pUserName = tempServer.getP2pUserName();
			String p2pPassword = tempServer.getP2pUserPasswd();

			// A connect is attempted only when the P2P setup threw nothing and produced a positive
			// port; success also sets the global isP2pConnection flag.
			if (!p2pFailed && p2pPort > 0) {

				int returnValue = myServer.ConnectServerLite(
						ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER,
						p2pIpAddress, p2pPort, p2pUserName, p2pPassword);

				if (returnValue == NpDefine.RESULT_OK) {
					isLogin = true;
					Toolkit.isP2pConnection = true;
				}
			}
		}

		return isLogin;
	}

	public static int p2pConnection(RemoteServer tempServer) {

		// Stopping a running session first means a new P2pStart never overlaps an old one for this
		// server.
		if (tempServer.P2pIsStart()) {
			tempServer.P2pStop();
		}
		NuP2p.Input p2pInput = new NuP2p.Input();

		/* p2pType=0 for package type 1, p2pType=1 otherwise */
		if (NuApplication.packageType == 1) {
			p2pInput.type = 0;
		}
		else {
			p2pInput.type = 1;
		}

		p2pInput.server_id = tempServer.getP2pServerId();
		p2pInput.license_path = Toolkit.p2pLicensePath;
		p2pInput.callback = null; // No callback, use get to get information.
		/* Start P2P connection */
		if (tempServer.P2pStart(p2pInput) != 0) {
			// Returns -1 when the session fails to start or reports no liveview port; otherwise
			// returns that port.
			return -1;
		}

		if (tempServer.GetP2pLiveviewPort() == 0) {
			return -1;
		}

		/* Remember a relayed connection */
		if (tempServer.GetP2pNatType().compareTo("relay") == 0) {
			Toolkit.nattype = "relay";
		}

		return tempServer.GetP2pLiveviewPort();
	}

	/**
	 * Finds the saved server that manages the camera at pageIndex of my-view entry serverIndex and
	 * sets Toolkit.server and Toolkit.streamingHandle. If no server matches, both globals keep
	 * their previous values. A match needs the same manage server id and the same user name, the
	 * P2P one for connection type 1; the expected name is read from myViewCameraUserNameOfServer
	 * at the same pageIndex.
	 */
	public static void getMyViewServerAndCamera(NuApplication nuApplication,
			int serverIndex, int pageIndex) {

		NpIDExtSerializable recordingServerID = nuApplication.myViewServerInfoList.get(serverIndex)
				.getCameraList().get(pageIndex).getRecordingServerID();

		// A recording-server id of zero in both parts selects lookup by the plain camera id; any
		// other id uses the extended id further down.
		if ((recordingServerID.centralID == 0 && recordingServerID.localID == 0)) {

			NpID cameraID = new NpID();
			int nTempTotalCount = -1;
			for (nTempTotalCount = 0; nTempTotalCount < nuApplication.serverList
					.size(); nTempTotalCount++) {

				String tmpUserName = null;
				if (nuApplication.serverList.get(nTempTotalCount)
						.getConnectionType() == 1) {

					tmpUserName = nuApplication.serverList.get(
							nTempTotalCount).getP2pUserName();
				}
				else {
					tmpUserName = nuApplication.serverList.get(
							nTempTotalCount).getUserName();
				}

				if ((nuApplication.serverList.get(nTempTotalCount)
						.getServerId().compareTo(
								nuApplication.myViewServerInfoList.get(
										serverIndex).getCameraList()
										.get(pageIndex).getManageServerID())) == 0
						&& (tmpUserName.compareTo(nuApplication.myViewCameraUserNameOfServer
								.get(pageIndex)) == 0)) {

					// For a Solo server whose manager index is -1, the search continues for a
					// later entry with the same server id, ignoring the user name. With entries
					// [A(Solo,-1), B, A'], the result is A' at index 2.
					if (nuApplication.serverList.get(nTempTotalCount)
							.getServerType() == ServerInfo.ServerTypeIsSolo
							&& nuApplication.serverList
									.get(nTempTotalCount)
									.getServerManagerIndex() == -1) {
						int nTmp = nTempTotalCount + 1;
						for (nTmp = nTempTotalCount + 1; nTmp < nuApplication.serverList
								.size(); nTmp++) {
							if (nuApplication.serverList
									.get(nTmp)
									.getServerId()
									.compareTo(
											nuApplication.myViewServerInfoList
													.get(serverIndex)
													.getCameraList()
													.get(pageIndex)
													.getManageServerID()) == 0) {
								nuApplication.serverList.get(nTmp)
										.getServerManagerIndex();
								break;
							}
						}
						// prefer a later entry with the same server id
						if (nTmp != nuApplication.serverList.size()) {
							nTempTotalCount = nTmp;
						}
					}
					break;
				}
			}

			// The loop only runs to the list size when no entry matched, which leaves the globals
			// unchanged.
			if (nTempTotalCount == nuApplication.serverList.size()) {
				return;
			}
			Toolkit.server = nuApplication.serverList.get(nTempTotalCount);

			// The camera id's parts are narrowed to int to fill the NpID used by
			// getCameraStreamingHandleByID.
			cameraID.centralID = (int) nuApplication.myViewServerInfoList
					.get(serverIndex).getCameraList().get(pageIndex)
					.getCameraID().centralID;
			cameraID.localID = (int) nuApplication.myViewServerInfoList
					.get(serverIndex).getCameraList().get(pageIndex)
					.getCameraID().localID;
			Toolkit.streamingHandle = Toolkit.server
					.getCameraStreamingHandleByID(cameraID);
		}
		else {
			int nTotalCount = 0;

			for (nTotalCount = 0; nTotalCount < nuApplication.serverList.size(); nTotalCount++) {

				String userName = null;
				if (nuApplication.serverList.get(nTotalCount)
						.getConnectionType() == 1) {
					userName = nuApplication.serverList.get(nTotalCount)
							.getP2pUserName();
				}
				else {
					userName = nuApplication.serverList.get(nTotalCount)
							.getUserName();
				}

				if ((nuApplication.serverList.get(nTotalCount).getServerId()
						.compareTo(nuApplication.myViewServerInfoList.get(
								serverIndex).getCameraList().get(pageIndex)
								.getManageServerID())) == 0
						&& (userName.compareTo(nuApplication.myViewCameraUserNameOfServer
								.get(pageIndex)) == 0)) {

					break;
				}
			}
			// The loop only runs to the list size when no entry matched, which leaves the globals
			// unchanged.
			if (nTotalCount == nuApplication.serverList.size()) {
				return;
			}
			Toolkit.server = nuApplication.serverList.get(nTotalCount);

			NpIDExtSerializable cameraExtID = nuApplication.myViewServerInfoList.get(serverIndex)
					.getCameraList().get(pageIndex).getCameraID();
			Toolkit.streamingHandle = Toolkit.server
					.getCameraStreamingHandleByExtID(cameraExtID);
		}
	}

	/**
	 * Starts a background loop that periodically tries to log in to each my-view server not yet
	 * logged in. When one answers, it posts a recovery alert through alertDialogHandler. The loop
	 * keeps running while loginFromMyView holds and the thread is not interrupted, or while a
	 * my-view logout is in progress.
	 */
	public static void retryUnLoginServer() {

		if (retryUnLoginServerThread != null
				&& retryUnLoginServerThread.isAlive()) {
			return;
		}

		retryUnLoginServerThread = new Thread() {
			@Override
			public void run() {

				int loginRetryCount = 0;
				if (myViewUnLoginServerList.size() == 0) {
					return;
				}

				boolean isBreak = false;
				while ((loginFromMyView && !isInterrupted())
						|| (logoutMyViewInProgress)) {
					isBreak = false;

					// The counter rises once per pass and passes normally sleep 1 s, so a retry
					// round starts roughly every 50 seconds, the first after about 50 passes.
					if (loginRetryCount >= 50) {

						loginRetryCount = 0;
						for (int i = 0; i < myViewUnLoginServerList.size(); i++) {

							// Each attempt uses its own ServerManager only to test reachability;
							// it is disconnected right after a successful login.
							ServerManager myTempServer = new ServerManager();
							RemoteServer tempServer = myViewUnLoginServerList
									.get(i);
							// The round stops as soon as my-view login ends, the thread is
							// interrupted, a logout starts or this server is marked logged out.
							if (!(loginFromMyView && !isInterrupted() && logoutMyViewInProgress == false
									&& !tempServer.isLogout)) {
								isBreak = true;
								break;
							}

							if (myViewUnLoginServerList.get(i)
									.getServerLoginMyView() == false) {

								boolean isLogin = login(myTempServer,
										tempServer);
								if (isLogin) {
									myTempServer.DisconnectServer();

									// Solo servers also have their P2P session stopped, followed
									// by a 500 ms pause, after the test login.
									if (tempServer.getServerType() == ServerInfo.ServerTypeIsSolo) {
										tempServer.P2pStop();
										try {
											sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									String serverName = null;

									if (tempServer.getConnectionType() == 1) {
										serverName = tempServer
												.getP2pServerName();
									}
									else {
										serverName = tempServer.getName();
									}

									if (!(loginFromMyView && !isInterrupted()
											&& logoutMyViewInProgress == false && !tempServer.isLogout)) {
										isBreak = true;
										break;
									}
									// The recovery type is pushed onto retryLoginMsgTypeList
									// before the message is sent, so the dialog's OK handler finds
									// it on top of the stack.
									autoLoginMyView = true;
									alertDialogRecoveryMsg = nuApp
											.getString(
													R.string.my_view_recovery_to_update,
													serverName);

									Message m = new Message();
									m.what = Toolkit.Server_Recovery_Event;
									Toolkit.retryLoginMsgTypeList
											.add(Toolkit.Server_Recovery_Event);
									alertDialogHandler.sendMessage(m);
									// The size check guards against the list having shrunk while
									// the login ran.
									if (myViewUnLoginServerList.size() > i) {
										myViewUnLoginServerList.get(i)
												.setServerLoginMyView(true);
									}
								}
							}

							if (!(loginFromMyView && !isInterrupted() && logoutMyViewInProgress == false && !tempServer.isLogout)) {
								isBreak = true;
								break;
							}
							try {
								// Waits 2 s between servers within one retry round.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// The 1 s pause is skipped when a round was cut short.
					if (!isBreak) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					loginRetryCount++;
				}
			}
		};

		retryUnLoginServerThread.start();
	}

	public static void showConfirmAlert(final Activity context) {

		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one, normally the UI thread. Each message then builds and shows a fresh
		// dialog for that activity.
		alertDialogHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);
				alertDialog.setTitle("Warning Message");
				alertDialog.setIcon(0);

				// The type is saved in a static field so the OK listener, which runs later, knows
				// which action to take.
				Toolkit.dialogEventType = msg.what;

				// The text comes from the static message fields, so a sender must fill the
				// matching field before posting.
				if (Toolkit.dialogEventType == Toolkit.Server_Recovery_Event) {
					alertDialog.setMessage(alertDialogRecoveryMsg);
				}
				else if (Toolkit.dialogEventType == Toolkit.Server_Disconnect_Event) {
					alertDialog.setMessage(alertDialogDisconnectMsg);
				}
				else if (Toolkit.dialogEventType == Toolkit.Talk_Be_Reserved_Event) {
					alertDialog.setMessage(alertDialogMsg);
				}
				else if (Toolkit.dialogEventType == Toolkit.Talk_Be_Reserved_Event) {
					alertDialog.setMessage(alertDialogMsg);
				}
				else if (dialogEventType == Toolkit.Server_Disconnected_Event_In_Push) {
					alertDialog.setMessage(alertDialogMsg);
				}
				else if (dialogEventType == Toolkit.System_update_Event_In_Push) {
					alertDialog.setMessage(alertDialogMsg);
				}
				// Not cancelable, so the user must press a button to close it.
				alertDialog.setCancelable(false);

				alertDialog.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// On OK for a recovery, my-view logout runs only if the newest
								// stacked type is a recovery. The newest entry is popped either
								// way, so each recovery message consumes one stack entry.
								if (Toolkit.dialogEventType == Toolkit.Server_Recovery_Event) {
									if (Toolkit.retryLoginMsgTypeList.size() > 0) {

										if (Toolkit.retryLoginMsgTypeList
												.get(Toolkit.retryLoginMsgTypeList
														.size() - 1) == Toolkit.Server_Recovery_Event) {
											// Setting this flag first makes the retry thread's
											// checks stop its current round before logoutMyView
											// runs after a 1 s pause.
											logoutMyViewInProgress = true;
											try {

												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											logoutMyView();
										}
										Toolkit.retryLoginMsgTypeList
												.remove(Toolkit.retryLoginMsgTypeList
														.size() - 1);
									}
								}
								else if (Toolkit.dialogEventType == Toolkit.Server_Disconnected_Event_In_Push) {

								}
								else if (dialogEventType == Toolkit.System_update_Event_In_Push) {

									// A system-update OK closes the current activity, returns to
									// the root activity and logs out the current server.
									nuApp.getCurrentActivity().finish();
									NuApplication.popToRootActivity(-1);
									try {
										server.logout(Toolkit.nuApp);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								dialog.cancel();
							}
						});

				// Only the system-update dialog gets a Cancel button, which simply dismisses it.
				if (Toolkit.dialogEventType == Toolkit.System_update_Event_In_Push) {

					alertDialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
				}

				// The dialog is not shown if the activity is already finishing.
				if (!context.isFinishing()) {
					alertDialog.create().show();
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * For each camera of the current my view, finds the server that owns it and logs that server
	 * out, then returns to the root activity. An IOException from a logout ends the loop, so later
	 * cameras are not processed, but the return to root still happens.
	 */
	public static void logoutMyView() {

		int cameraIdx = 0;
		try {
			for (cameraIdx = 0; cameraIdx < Toolkit.nuApp.myViewServerInfoList
					.get(currentMyViewIndex).getCameraList().size(); cameraIdx++) {

				NpIDExtSerializable recordingServerID = Toolkit.nuApp.myViewServerInfoList.get(
						currentMyViewIndex).getCameraList().get(cameraIdx)
						.getRecordingServerID();

				int serverIdx = 0;
				// A zero recording id is matched by manage server id; otherwise the first server
				// whose recording list contains the id is used.
				if (((recordingServerID.centralID == 0) && (recordingServerID.localID == 0))) {

					for (serverIdx = 0; serverIdx < Toolkit.nuApp.serverList
							.size(); serverIdx++) {
						if ((Toolkit.nuApp.serverList.get(serverIdx)
								.getServerId().compareTo(
										Toolkit.nuApp.myViewServerInfoList.get(
												currentMyViewIndex)
												.getCameraList().get(cameraIdx)
												.getManageServerID())) == 0) {
							break;
						}
					}
					if (serverIdx == Toolkit.nuApp.serverList.size()) {
						continue;
					}
				}
				else {
					for (serverIdx = 0; serverIdx < Toolkit.nuApp.serverList
							.size(); serverIdx++) {
						if (Toolkit.nuApp.serverList.get(serverIdx)
								.isInRecordingServerList(recordingServerID)) {
							break;
						}
					}
				}

				// Logs out only when a server was found and its manager index is not -1.
				if ((serverIdx != Toolkit.nuApp.serverList.size())
						&& (Toolkit.nuApp.serverList.get(serverIdx)
								.getServerManagerIndex() != -1)) {

					Toolkit.nuApp.serverList.get(serverIdx).logout(
							Toolkit.nuApp);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		NuApplication.popToRootActivity(-1);
	}

	/**
	 * Same walk over the current my view's cameras as logoutMyView, but the caller keeps its
	 * current screen because this version does not pop to the root activity.
	 */
	public static void logoutMyViewFromEvent() {

		int cameraIdx = 0;
		try {
			for (cameraIdx = 0; cameraIdx < Toolkit.nuApp.myViewServerInfoList
					.get(currentMyViewIndex).getCameraList().size(); cameraIdx++) {

				NpIDExtSerializable recordingServerID = Toolkit.nuApp.myViewServerInfoList.get(
						currentMyViewIndex).getCameraList().get(cameraIdx)
						.getRecordingServerID();

				int serverIdx = 0;
				// A zero recording id is matched by manage server id; otherwise the first server
				// whose recording list contains the id is used.
				if (((recordingServerID.centralID == 0) && (recordingServerID.localID == 0))) {

					for (serverIdx = 0; serverIdx < Toolkit.nuApp.serverList
							.size(); serverIdx++) {
						if ((Toolkit.nuApp.serverList.get(serverIdx)
								.getServerId().compareTo(
										Toolkit.nuApp.myViewServerInfoList.get(
												currentMyViewIndex)
												.getCameraList().get(cameraIdx)
												.getManageServerID())) == 0) {
							break;
						}
					}
					if (serverIdx == Toolkit.nuApp.serverList.size()) {
						continue;
					}

				}
				else {
					for (serverIdx = 0; serverIdx < Toolkit.nuApp.serverList
							.size(); serverIdx++) {
						if (Toolkit.nuApp.serverList.get(serverIdx)
								.isInRecordingServerList(recordingServerID)) {
							break;
						}
					}
				}

				// Logs out only when a server was found and its manager index is not -1.
				if ((serverIdx != Toolkit.nuApp.serverList.size())
						&& (Toolkit.nuApp.serverList.get(serverIdx)
								.getServerManagerIndex() != -1)) {

					Toolkit.nuApp.serverList.get(serverIdx).logout(
							Toolkit.nuApp);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static String getIpAddress(String hostAddress) {

		String regex = "\\.";
		String remoteHost = hostAddress;
		String[] ipNumberStr = remoteHost.split(regex);
		int[] ipNumberInt = new int[4];
		Boolean isIpAddress = true;

		if (ipNumberStr.length == 4) {

			for (int i = 0; i < ipNumberStr.length; i++) {

				if (!Pattern.matches("\\d+", ipNumberStr[i])) {
					isIpAddress = false;

				}
				else {
					// A digit run too large for an int makes valueOf throw NumberFormatException.
					ipNumberInt[i] = Integer.valueOf(ipNumberStr[i]);
				}
			}
			if (isIpAddress) {
				remoteHost = Integer.toString(ipNumberInt[0]) + "."
						+ Integer.toString(ipNumberInt[1]) + "."
						+ Integer.toString(ipNumberInt[2]) + "."
						+ Integer.toString(ipNumberInt[3]);
			}
		}
		return remoteHost;
	}

	public static boolean findWhitespace(String userInput) {
		char[] chars = userInput.toCharArray();
		for (char c : chars) {

			// Character.isWhitespace also catches tabs and line breaks, not only spaces.
			if (Character.isWhitespace(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects '&'-separated pieces whose first piece is ignored, e.g. "x&sid=S1&username=u&pwd=p".
	 * Each key must begin its piece, since its prefix length is cut off the front. A missing sid
	 * gives Wrong_Format. A sid without a user name is kept in p2pServerID and reported as
	 * No_Username. Otherwise an existing P2P entry is reused or updated, or a new one is added,
	 * and the result is left in autoLoginP2PServer and qrcodeLogin.
	 */
	public static int qrCodeMsgParser(Context context, String originMessage) {

		String[] qrcodeMsg = originMessage.split("&");
		String sid = null;
		String username = null;
		String pwd = null;

		if (qrcodeMsg.length > 1) {

			String firstMsg = qrcodeMsg[1];
			if (firstMsg.indexOf("sid=") != -1) {
				sid = qrcodeMsg[1].substring("sid=".length());
			}
			else {
				return Qrcode_Msg_Parser_Wrong_Format;
			}
			if (qrcodeMsg.length > 2) {
				String secondMsg = qrcodeMsg[2];
				if (secondMsg.indexOf("username=") != -1) {
					username = secondMsg.substring("username=".length());
				}
			}
			if (qrcodeMsg.length > 3) {
				String thirdMsg = qrcodeMsg[3];
				if (thirdMsg.indexOf("pwd=") != -1) {
					pwd = thirdMsg.substring("pwd=".length());
				}
			}

			if (sid != null && username == null) {
				p2pServerID = sid;
				return Qrcode_Msg_Parser_No_Username;
			}

			boolean isServerModified = false;
			int serverIdx = -1;

			// The loop never breaks, so when several P2P entries match sid and user name, the last
			// one wins.
			for (int i = 0; i < nuApp.serverList.size(); i++) {

				if ((nuApp.serverList.get(i).getConnectionType() == 1 && nuApp.serverList
						.get(i).getP2pServerId() != null)
						&& ((nuApp.serverList.get(i).getP2pServerId()
								.compareTo(sid)) == 0 && (nuApp.serverList
								.get(i).getP2pUserName().compareTo(username)) == 0)) {

					serverIdx = i;
					continue;
				}
			}

			if (serverIdx == -1) {

				// A new server takes its id from a per-install counter in the "Preference" file;
				// with the counter at 3, it is saved as 4 and the server id becomes "4".
				int serversCount = 0;
				SharedPreferences pref = context.getSharedPreferences(
						"Preference", Context.MODE_PRIVATE);
				serversCount = pref.getInt("ServerCountFromInstall", 0);
				pref.edit().putInt("ServerCountFromInstall", serversCount + 1)
						.commit();

				RemoteServer tempServer = new RemoteServer();
				tempServer.setServerInfo(null, null, 0, 0, null, null,
						1, sid, sid, username, pwd, true,
						String.valueOf(serversCount + 1), 0);
				// Each new server also gets a default layout entry "5", and both lists are saved.
				nuApp.serverList.add(tempServer);
				nuApp.saveConfig();
				nuApp.serverDefaultLayoutList.add(String
						.valueOf(5));
				nuApp.saveServerDefaultLayoutCfg();
				Toolkit.autoLoginP2PServer = tempServer;
				Toolkit.qrcodeLogin = Qrcode_Login_New_Server;
			}
			else {

				// The password counts as changed when the two strings differ or only one of them
				// is null; two nulls count as unchanged.
				if (((nuApp.serverList.get(serverIdx).getP2pUserPasswd() != null && pwd != null)
						&& (nuApp.serverList.get(serverIdx).getP2pUserPasswd()
								.compareTo(pwd) != 0))
						|| ((nuApp.serverList.get(serverIdx)
								.getP2pUserPasswd() != null && pwd == null) || (nuApp.serverList
								.get(serverIdx).getP2pUserPasswd() == null && pwd != null))) {
					isServerModified = true;
				}

				if (isServerModified) {
					RemoteServer tempServer = new RemoteServer();
					// The replacement entry keeps the old server id and type, so it stays the same
					// saved server with fresh credentials.
					tempServer.setServerInfo(null, null, 0, 0, null, null,
							1, sid, sid, username, pwd,
							true, nuApp.serverList.get(serverIdx)
									.getServerId(), nuApp.serverList.get(
									serverIdx).getServerType());
					nuApp.serverList.set(serverIdx, tempServer);
					nuApp.saveConfig();
					Toolkit.autoLoginP2PServer = tempServer;
					Toolkit.qrcodeLogin = Qrcode_Login_Duplicated_Server;
				}
				else {
					Toolkit.autoLoginP2PServer = nuApp.serverList
							.get(serverIdx);
					Toolkit.qrcodeLogin = Qrcode_Login_Duplicated_Server;
				}
			}
		}
		else {
			return Qrcode_Msg_Parser_Wrong_Format;
		}
		return Qrcode_Msg_Parser_Success;
	}

	public static String qrCodeDecodeBase64(String text) {

		String decodeString = null;
		String origin = null;

		// Only two package types have a scheme prefix to strip; for any other type, or text
		// without that package's prefix, the method returns null.
		if (NuApplication.packageType == NuApplication.NUUO_IVIEWER) {

			if (text.indexOf("iViewer://?") != -1) {

				origin = text
						.substring("iViewer://?".length());
			}
		}
		else if (NuApplication.packageType == NuApplication.NOLOGO_ISECURITY) {

			if (text.indexOf("Nologo://?") != -1) {

				origin = text
						.substring("Nologo://?"
								.length());
			}

		}

		if (origin != null) {

			// Everything after the prefix is Base64-decoded and read as UTF-8; malformed Base64
			// makes Base64.decode throw IllegalArgumentException.
			byte[] decodeStringByte = Base64
					.decode(origin, Base64.DEFAULT);
			try {
				decodeString = new String(decodeStringByte, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return decodeString;
		}

		return null;
	}

	public static void readData(Context context) {

		// Missing keys fall back to null for the email and password and to false for the remember
		// flag.
		settings = context.getSharedPreferences(data, Activity.MODE_PRIVATE);
		emailSetting = settings.getString(emailField, null);
		passwordSetting = settings.getString(passwordField, null);
		autoLoginSetting = settings.getBoolean(rememberField, false);
	}

	public static void saveData(Context context, String email,
			String password, boolean remember) {
		settings = context.getSharedPreferences(data, Activity.MODE_PRIVATE);

		// commit() writes synchronously, so the values are on disk when this returns; the password
		// is stored as passed in.
		settings.edit().putString(emailField, email)
				.putString(passwordField, password)
				.putBoolean(rememberField, remember).commit();
	}
}
