/*
 * Takes an install referrer broadcast, decodes its "referrer" extra from URL encoding as UTF-8,
 * and passes the result to the SDK singleton; a missing or empty extra is ignored.
 */
package com.solmevan.jice.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JiceGoogleReferrerReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if(TextUtils.isEmpty(referrer)){
			return;
		}
		String refer;
		try {
			refer = URLDecoder.decode(referrer, "UTF-8");
			JiceSDK jiceSDK = JiceSDK.getInstance(context, null);
			jiceSDK.handlerGoogleReferrer(context, refer);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

}
