/*
 * Sets up two tracking libraries from a given Context. It stores a new SolmeVanTools helper in a
 * static field and gets a JiceSDK instance. It then sends one "appstart" event carrying MD5 hashes
 * of the Android ID and the wlan0 MAC address, and finally initializes xBeacon. Each stage has its
 * own try block, so a failure while tracking does not stop the beacon setup. While bIfDebug is
 * false, exceptions are dropped without any log. Although the class extends Service, init must be
 * called directly, and onBind does not support binding.
 */
package com.solmevan.lndatasdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.admaster.jicesdk.api.JiceConfig;
import com.admaster.jicesdk.api.JiceSDK;

import java.util.HashMap;

import xbeacon.info.sdk.xBeacon;

public class SolmeVan extends Service {

	private JiceSDK mJiceAPI = null;
	private boolean bIfDebug=false;//是否記錄除錯用log
	public String TAG = "HIPPO_DEBUG";
	
	/**
	 * Static, so it is shared by every instance; each init call replaces it with a helper built on
	 * that call's context.
	 */
	public static SolmeVanTools mSolmeVan;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}


	public void init(Context context) { 
		try{
			mSolmeVan = new SolmeVanTools(context);
			
			JiceConfig config = new JiceConfig(false, false, true, false, null, null);
			mJiceAPI = JiceSDK.getInstance(context, config);

			// If the Android ID is null, md5 catches the resulting exception and returns "", so
			// deviceid is empty here and never null.
			String deviceid=mSolmeVan.md5(mSolmeVan.getAndroidId(context));
			
			if (bIfDebug) {
				Log.i(TAG, "init is called, deviceid="+deviceid);
			}
			// A successful md5 gives 32 hex characters and a failed one gives "", so this check
			// sends the event only when hashing the ID worked.
			if (deviceid.length() > 1) {
				
				if (bIfDebug) {
					Log.i(TAG, "deviceid confirm="+deviceid);
				}
				
				// With no wlan0 interface, getMacAddress returns "", and md5 still hashes that
				// empty string to 32 hex digits, so the event is sent with that hash in place of a
				// real MAC hash.
				String macaddress =mSolmeVan.md5(mSolmeVan.getMacAddress(context));
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("deviceid", deviceid); 
					map.put("macaddress", macaddress);
					mJiceAPI.trackEventName("appstart", map);
					if (bIfDebug) {
						Log.i(TAG, "mJiceAPI is called, appstart");
					}
				}catch (Exception e) { 
					if (bIfDebug) {
						e.printStackTrace();
						Log.i(TAG, "Exception1="+e.toString());
					}
				}
			}
		} catch (Exception e) {
			if (bIfDebug) {
				e.printStackTrace();
				Log.i(TAG, "Exception2="+e.toString());
			}
		}




		// Runs even when the tracking stage above threw, because that stage's exceptions are
		// caught separately.
		try {
				// xbeacon sdk init 
				
				xBeacon.initialize(context);
				if (bIfDebug)
					xBeacon.enableDebugLog();
			
		} catch (Exception e) {
			if (bIfDebug) {
				e.printStackTrace();
				Log.i(TAG, e.toString());
			}
		}

	}


}
