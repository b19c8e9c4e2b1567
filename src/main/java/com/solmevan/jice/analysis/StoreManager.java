/*
 * Keeps the SDK's app key, activation state, user-identifier JSON and channel id in one private
 * preferences file, through a singleton created lazily for the whole process. Every accessor is
 * synchronized on the instance, and every write commits synchronously. The instance keeps the
 * context from the first getInstance call and ignores the context passed to any later call.
 */
package com.solmevan.jice.analysis;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreManager {
	
	private static final String SHAREDPREFERENCES_STORE_JICE = "com.solmevan.jice.store";
	
	private static final String SHAREDPREFERENCES_KEY_APPKEY = "02";
	private static final String SHAREDPREFERENCES_KEY_ACTIVESTATE = "03";
	private static final String SHAREDPREFERENCES_KEY_USERPROFILE = "04";
	private static final String SHAREDPREFERENCES_KEY_CHANNELID = "05";
	
	/**
	 * volatile so that double-checked locking in getInstance shows other threads a fully built
	 * instance.
	 */
	private volatile static StoreManager mInstance = null;
	private SharedPreferences mSharedPreferences = null;
	private final Context mContext;
	
	private StoreManager(Context context) {
		// Only the first getInstance call must pass a non-null context; once the instance exists,
		// later calls may pass null.
		if(context == null){
			throw new NullPointerException("StoreManager context can`t be null!");
		}
		this.mContext = context;
		mSharedPreferences = mContext.getSharedPreferences(SHAREDPREFERENCES_STORE_JICE, Context.MODE_PRIVATE);
	}
	
	/**
	 * The outer check skips the lock once the instance exists, and the inner check stops two
	 * threads that both passed the outer check from building two instances.
	 */
	public static StoreManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (StoreManager.class) {
				if (mInstance == null) {
					mInstance = new StoreManager(context);
				}
			}
		}
		return mInstance;
	}
	
	protected synchronized void setAppKey(String appKey)  {
		// Unlike the other setters, this one catches its exceptions and prints them instead of
		// throwing.
		try {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(SHAREDPREFERENCES_KEY_APPKEY, appKey);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected synchronized ActiveState getActiveState() {
		// Defaults to -1 when never set, which valueOf maps to UNACTIVE.
		return ActiveState.valueOf(mSharedPreferences.getInt(SHAREDPREFERENCES_KEY_ACTIVESTATE, -1));
	}

	protected synchronized void setActiveState(ActiveState activeState) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(SHAREDPREFERENCES_KEY_ACTIVESTATE, activeState.value());
		editor.commit();
	}
	
	protected synchronized String getUserIdentifiers() {
		// Returns "" rather than null when no profile is stored, and the test push finder sends
		// that as an empty object.
		return mSharedPreferences.getString(SHAREDPREFERENCES_KEY_USERPROFILE, "");
	}
	    
	protected synchronized void clearUserIdentifiers(){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(SHAREDPREFERENCES_KEY_USERPROFILE);
		editor.commit();
    }
	
	 protected synchronized void setUserIdentifiers(String json){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(SHAREDPREFERENCES_KEY_USERPROFILE, json);
		editor.commit();
	 }
	     
	 public synchronized void setChannelId(String channelId) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(SHAREDPREFERENCES_KEY_CHANNELID, channelId);
		editor.commit();
	 }
	    
	 public synchronized String getChannelId() {
		return mSharedPreferences.getString(SHAREDPREFERENCES_KEY_CHANNELID, "");
	 }
	
	public enum ActiveState {
		UNACTIVE(0), ACTIVING(1), ACTIVED(2);

		private int value = 0;

		ActiveState(int value) {
			this.value = value;
		}

		/**
		 * Overloads the enum's built-in valueOf(String) with an int version; unknown values map to
		 * UNACTIVE, so 2 gives ACTIVED while -1 or 7 gives UNACTIVE.
		 */
		public static ActiveState valueOf(int value) {
			switch (value) {
			case 0:
				return UNACTIVE;
			case 1:
				return ACTIVING;
			case 2:
				return ACTIVED;
			default:
				return UNACTIVE;
			}
		}

		public int value() {
			return this.value;
		}
	}
}
