package com.solmevan.lndatasdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.admaster.jicesdk.api.JiceConfig;
import com.admaster.jicesdk.api.JiceSDK;

import java.util.HashMap;

import xbeacon.info.sdk.xBeacon;

/**
 * Activity form of the same setup as SolmeVan. Init runs once from onCreate, so each new instance of
 * this activity sends one appstart event.
 */
public class SolmeVanSDK extends Activity {

private JiceSDK mJiceAPI = null;
/**
 * Static flag, so setting it before the activity is created turns on logging for init.
 */
public static boolean bIfDebug=false;//是否記錄除錯用log
public String TAG = "HIPPO_DEBUG";

public static SolmeVanTools mSolmeVan;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Running init from the main activity is enough, because nothing else here depends on an
	// earlier setup.
	this.init(this);//sdk init時放在app的主ACTIVITY下就可以
}


public void init(Context context) {
	try{
		mSolmeVan = new SolmeVanTools(context);
		
		JiceConfig config = new JiceConfig(false, false, true, false, null, null);
		mJiceAPI = JiceSDK.getInstance(context, config);

		String deviceid=mSolmeVan.md5(mSolmeVan.getAndroidId(context));
		// Unlike SolmeVan, the MAC address is hashed even when the device ID check then skips the
		// event.
		String macaddress =mSolmeVan.md5(mSolmeVan.getMacAddress(context));
		
		if (bIfDebug) {
			Log.i(TAG, "init is called, deviceid="+deviceid);
		}
		// The event is sent only when hashing produced a value. md5 returns "" on failure.
		if (deviceid.length() > 1) {
			
			if (bIfDebug) {
				Log.i(TAG, "deviceid confirm="+deviceid);
			}
			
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


	// Kept in a separate try so that an analytics failure above still lets xBeacon start.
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
