/*
 * Collects helpers that read device facts (Android ID, wlan0 MAC address, IMEI, build brand, model
 * and OS release), format the current time, URL-encode text and produce MD5 hex digests. SolmeVan
 * and SolmeVanSDK use getAndroidId, getMacAddress and md5 to build the hashed identifiers they
 * send. The methods are independent and share only the static debug flag. Methods that catch
 * exceptions fall back to returning an empty string, except urlencode, which returns the
 * exception's text.
 */
package com.solmevan.lndatasdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SolmeVanTools extends Service {
	public final Context mContext;
	public static String TAG = "HIPPO_DEBUG";
	/**
	 * Controls stack-trace printing in getAndroidId, getMacAddress, md5 and getIMEI; getBrand,
	 * getModel, getOSVersion and urlencode print stack traces regardless of this flag.
	 */
	public static boolean bIfDebug=false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// ---------------------------------constructor
	public SolmeVanTools(Context context) {
		this.mContext = context;
	}
	
	// encoder
	public String urlencode(String s, String encode) {
		String str = ""; // 空字串
		try {
			// An unknown encoding name or a null input makes the exception's toString the return
			// value, so callers receive error text rather than an encoded string.
			str = URLEncoder.encode(s, encode);
		} catch (Exception e) {
			str = e.toString();
			e.printStackTrace();
		}
		return str;
	}
	
	// 取得年月日
	public String getYearDate() {
		Date now = new Date();
		// Gives eight zero-padded digits (year, month, day) in the default time zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		return f.format(now);
	}

	// 取得年月日時分秒
	public String getYearDateTimeSecond() {
		Date now = new Date();
		// Gives 14 digits: the yyyyMMdd part followed by a 24-hour hour, minute and second, each
		// padded to two digits.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		return f.format(now);
	}
	
	// 取得裝置的Android Id ， 入參 context = 傳入 this
	public String getAndroidId(Context context) {
		String androidId = "";
		// A null context gives ""; otherwise whatever the platform returns, including null, is
		// handed to the caller.
		if (context != null) {
			try {
				androidId = android.provider.Settings.Secure.getString(context
						.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				if (bIfDebug)
					e.printStackTrace();
			}
		}

		return androidId;
	}
	
	// 取得WiFi Mac地址 ， 入參 context = 傳入 this
	public String getMacAddress(Context context) {
		String macAddress = "";
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// Only the interface named wlan0 (in any letter case) is read; without one, the
				// loop ends and "" is returned.
				if (intf.getName().equalsIgnoreCase("wlan0")) {
					byte[] mac = intf.getHardwareAddress();
					// If wlan0 has no readable hardware address, "" is returned at once.
					if (mac == null)
						return "";
					StringBuilder buf = new StringBuilder();
					for (byte aMac : mac)
						buf.append(Integer.toHexString(aMac & 0xFF)).append(":");
					// Removes the trailing colon; the guard covers a zero-length address, which
					// leaves the buffer empty.
					if (buf.length() > 0)
						buf.deleteCharAt(buf.length() - 1);
					macAddress = buf.toString();
					break;
				}
			}
		} catch (Exception e) {
			if (bIfDebug)
				e.printStackTrace();
		}
		return macAddress;
	}
	
	// 取得品牌
	public String getBrand() {
		String brand = "";

		try {
			brand = android.os.Build.BRAND;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return brand;
	}

	// 取得裝置型號
	public String getModel() {
		String model = "";
		try {
			model = android.os.Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return model;
	}

	// 取得裝置 Android version
	public String getOSVersion() {
		String osVersion = "";

		try {
			osVersion = android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return osVersion;
	}

	
	// md5
	public String md5(String string) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset; a null argument throws here, is
				// caught below and makes md5 return "".
				byte[] result = digest.digest(string.getBytes());
	
				// Signum 1 reads the 16 digest bytes as a non-negative number, and toString(16)
				// drops leading zeros, which the loop below restores.
				String hex = (new BigInteger(1, result)).toString(16);
				// pad with leading zeros to 32 hex digits
				while (hex.length() < 32) {
					hex = "0" + hex;
				}
	
				return hex;
			} catch (Exception e) {
				if (bIfDebug) {
					e.printStackTrace();
				}
			}
			// Reached only after an exception, for example a null input.
			return "";
		}
	
	// 取得IMEI ， 入參 context = 傳入 this
    public String getIMEI(Context context) {
        String imei = "";
        try {
            // Reading the device ID can require phone-state permission; a resulting
            // SecurityException is caught below and "" is returned.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
            	imei = tm.getDeviceId();
            	// A null from the platform becomes "", so callers can test the length without a
            	// null check.
            	if (imei==null)
            		imei = "";
            }
        } catch (Exception e) {
        	if (bIfDebug)
                e.printStackTrace();
        }
        return imei;
    }

}
