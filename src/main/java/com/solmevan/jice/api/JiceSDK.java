package com.solmevan.jice.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solmevan.jice.analysis.StoreManager;
import com.solmevan.jice.conf.Constant;
import com.solmevan.jice.conf.HttpConfig;
import com.solmevan.jice.device.ConstantAPI;
import com.solmevan.jice.device.DeviceInfoUtil;
import com.solmevan.jice.util.HttpURLRequest;
import com.solmevan.jice.util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Entry point of the analytics SDK, one instance per process. Each tracked event is built on the
 * caller's thread and posted to HttpConfig's event server on its own thread; an event that cannot
 * be sent (no usable network, server error) is dropped.
 */
public class JiceSDK {

	private static final String TAG = "JiceSDK";

	/**
	 * Key of the caller's event properties inside the event.
	 */
	private static final String EVENT_PROPERTIES = "properties";

	private volatile static JiceSDK mInstance = null;

	private final Context mContext;
	private final HttpURLRequest mHttpRequest;

	private JiceSDK(Context context) {
		this.mContext = context.getApplicationContext();
		this.mHttpRequest = new HttpURLRequest(mContext);
	}

	/**
	 * Only the context of the first call is kept. The config carries no settings and may be null.
	 */
	public static JiceSDK getInstance(Context context, JiceConfig config) {
		if (mInstance == null) {
			synchronized (JiceSDK.class) {
				if (mInstance == null) {
					mInstance = new JiceSDK(context);
				}
			}
		}
		return mInstance;
	}

	public void trackEventName(String eventName) {
		trackEventName(eventName, null);
	}

	/**
	 * The properties are copied when the event is built, so later changes to the map are not
	 * sent. Null properties are sent as an empty object.
	 */
	public void trackEventName(String eventName, Map<String, ?> properties) {
		final String event;
		try {
			event = buildEvent(eventName, properties).toString();
		} catch (JSONException e) {
			LOG.e(TAG, "build event failed:" + eventName, e);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendEvent(event);
			}
		}).start();
	}

	/**
	 * Keeps the install referrer as the channel id that every later event carries.
	 */
	public void handlerGoogleReferrer(Context context, String referrer) {
		StoreManager.getInstance(context).setChannelId(referrer);
	}

	private JSONObject buildEvent(String eventName, Map<String, ?> properties) throws JSONException {
		JSONObject event = new JSONObject();
		event.put(Constant.COMMON_EVENTNAME, eventName);
		event.put(Constant.COMMON_TIME, System.currentTimeMillis());
		event.put(EVENT_PROPERTIES, properties == null ? new JSONObject() : new JSONObject(properties));
		event.put(Constant.COMMON_SYSTEM, getDeviceInfo());
		event.put(Constant.COMMON_CH, StoreManager.getInstance(mContext).getChannelId());
		return event;
	}

	private JSONObject getDeviceInfo() throws JSONException {
		JSONObject info = new JSONObject();
		info.put(ConstantAPI.OS, ConstantAPI.OS_VALUE);
		info.put(ConstantAPI.OS_VERSION, Build.VERSION.RELEASE);
		info.put(ConstantAPI.BRAND, Build.BRAND);
		info.put(ConstantAPI.MODEL, Build.MODEL);
		info.put(ConstantAPI.PACKAGE_NAME, mContext.getPackageName());
		String appVersion = "";
		try {
			appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(TAG, "read app version failed", e);
		}
		info.put(ConstantAPI.APPV, appVersion);
		info.put(ConstantAPI.NET, DeviceInfoUtil.getCurrentNetType(mContext));
		return info;
	}

	/**
	 * Runs off the main thread. Without a usable network (see isNetWorkEnabled) the event is not
	 * sent.
	 */
	private void sendEvent(String event) {
		if (!mHttpRequest.isNetWorkEnabled(mContext)) {
			LOG.e(TAG, "network is disable, event not sent:" + event);
			return;
		}
		boolean success = mHttpRequest.performRequest(HttpConfig.getEventServerURL(), event, null);
		LOG.d(TAG, "send event " + (success ? "succeeded:" : "failed:") + event);
	}

}
