package com.ralleto.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.UUID;

public class SystemTool {

	/**
	 * Renaming the file or the key loses the kept id, and a new one is chosen on the next call.
	 */
	private final static String data = "Preference";
	private final static String macAddressField = "MacAddress";
	// What Android 6 and later report instead of the real Wi-Fi MAC address.
	private final static String HIDDEN_MAC_ADDRESS = "02:00:00:00:00:00";

	/**
	 * The id this device registers push notifications under. Unregistering and the push blacklist
	 * send it again later, so the first value found is kept in the preferences and returned from
	 * then on: the Wi-Fi MAC address where the system still reports it, else ANDROID_ID, else a
	 * random UUID. Callers run off the UI thread; the lock keeps two first calls from keeping
	 * different ids.
	 */
	public static synchronized String GetMacAddress(Context context) {
		SharedPreferences settings = context.getSharedPreferences(data, Activity.MODE_PRIVATE);
		String macAddress = settings.getString(macAddressField, null);
		if (macAddress != null)
			return macAddress;

		// The application context is used so that the Wi-Fi service does not hold on to an
		// activity.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
		if (info != null)
			macAddress = info.getMacAddress();
		// The fixed placeholder is the same on every device, so it is replaced as though no
		// address were reported.
		if (macAddress == null || macAddress.equals(HIDDEN_MAC_ADDRESS))
			macAddress = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (macAddress == null)
			macAddress = UUID.randomUUID().toString();

		// commit writes synchronously, so the id is stored before it is returned. Callers are off
		// the UI thread.
		settings.edit().putString(macAddressField, macAddress).commit();
		return macAddress;
	}
}
