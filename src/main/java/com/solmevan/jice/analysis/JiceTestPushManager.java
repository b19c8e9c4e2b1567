/*
 * Fetches a test push configuration for one test id on a background thread, saves the raw server
 * reply in a preferences file for that token, and downloads the images of the reply's first entry.
 * The constructor builds the finder thread, which reads device info at that moment, and
 * findTestPush starts it. The finder posts device and user-profile JSON, saves the reply, parses
 * the first array element into a JicePushConfig and passes it to requestMatural. requestMatural
 * starts one download thread for each vertical or horizontal material that has no cached image.
 * Load and delete are static, so other code can read or clear the saved reply with only a context
 * and a token.
 */
package com.solmevan.jice.analysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solmevan.jice.conf.HttpConfig;
import com.solmevan.jice.conf.JicePushConfig;
import com.solmevan.jice.util.FileUtils;
import com.solmevan.jice.util.HttpURLRequest;
import com.solmevan.jice.util.LOG;
import com.solmevan.jice.util.ManagerUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiceTestPushManager {
	
	/**
	 * Tag for the errors logged when config parsing or material handling fails.
	 */
	private static final String TAG = "JiceSDK.JiceTestPushManager";
	
	/*this key is for shared preference file name*/
	private static final String SHAREDPREFERENCES_STORE_TESTPUSHCONFIG = "com.solmevan.jice.testpushconfig";
	/*key of the saved test config list*/
	private static final String SHAREDPREFERENCES_KEY_TESTCONFIGLIST = "testconfiglist";
	
	/**
	 * Shared by the finder and download threads for the network check, preferences and the
	 * write-permission check.
	 */
	private Context mContext;
	/*the class tool to request jice test configs*/
	private JiceTestPushFinder mTestPushFinder = null;
	/*Http tool class,used to request network*/
	private HttpURLRequest mHttpRequest;

	/**
	 * Device info is read here on the caller's thread, not later in run, because the finder's
	 * constructor calls ManagerUtils.getDeviceInfo.
	 */
	public JiceTestPushManager(Context context,HttpURLRequest request,String testId,String token) {
		this.mContext = context;
		this.mHttpRequest = request;
		this.mTestPushFinder =  new JiceTestPushFinder(testId,token);
	}

	/**
	 * A Thread can be started only once, so a second call on the same manager throws
	 * IllegalThreadStateException.
	 */
	protected void findTestPush() {
		mTestPushFinder.start();
	}

	/**
	 * 	save test jicePushConfig
	 * */
	private synchronized void saveTestConfigList(String testConfigs,String token){
		// The token is appended to the file name, so each token has its own file; for example,
		// token "abc" gives the file "com.solmevan.jice.testpushconfigabc".
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREDPREFERENCES_STORE_TESTPUSHCONFIG+token, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SHAREDPREFERENCES_KEY_TESTCONFIGLIST, testConfigs);
		// commit writes synchronously, so the reply is stored before the finder goes on to parse
		// it.
		editor.commit();
	}
	
	/**
	 * 	load test jicePushConfig
	 * */
	protected synchronized static String loadTestConfigLists(Context context,String token){
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_STORE_TESTPUSHCONFIG+token, Context.MODE_PRIVATE);
		// Returns null if nothing was saved for this token or if deleteTestConfigLists has cleared
		// it.
		String jsonStr = preferences.getString(SHAREDPREFERENCES_KEY_TESTCONFIGLIST, null);
		return  jsonStr;
	}
	
	/**
	 * 	delete test jicePushConfig that display
	 * */
	protected synchronized static void deleteTestConfigLists(Context context,String token){
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_STORE_TESTPUSHCONFIG+token, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Only the list key is removed, and the file for the token stays.
		editor.remove(SHAREDPREFERENCES_KEY_TESTCONFIGLIST);
		editor.commit();
	}
	
	/**
	 * 	find test jicePushConfig and cache all matericals
	 * */
	private class JiceTestPushFinder extends Thread{
		
		private JSONObject deviceinfos = null;
		private String token = "";
		private String testId = null;
		
		public JiceTestPushFinder(String testId,String token) {
			this.deviceinfos = ManagerUtils.getDeviceInfo(mContext,token);
			this.token       = token;
			this.testId      = testId;
		}

		@Override
		public void run() {
			String json = null;
			try {
				// With no network the thread ends here, and nothing is saved or downloaded.
				if(!mHttpRequest.isNetWorkEnabled(mContext)){
					debug("network is disable!");
					return;
				}
				
				JSONObject postJSONObject = new JSONObject();
				// Falls back to an empty object when device info could not be gathered, so
				// "system" is always present in the request.
				if(deviceinfos == null){
					deviceinfos = new JSONObject();
				}
				//system info
				postJSONObject.put("system", deviceinfos);
				//profile info
				String profileJSONStr = StoreManager.getInstance(mContext).getUserIdentifiers();
				// An empty stored profile is sent as {}; a non-empty string that is not valid JSON
				// throws, and the catch below leaves json null, so no request is sent.
				JSONObject propertyJSONObject = TextUtils.isEmpty(profileJSONStr)?new JSONObject():new JSONObject(profileJSONStr);
				postJSONObject.put("profile", propertyJSONObject);
				
				// For example, testId "42" produces the push server URL followed by "?testId=42".
				String url =  HttpConfig.getPushServerURL()+"?testId="+testId;
				
				// Any exception here, network errors included, leaves json null, and the second
				// block then does nothing.
				byte[] dataByte = mHttpRequest.performPost(url, postJSONObject.toString(), null);
				if(dataByte != null){
					json = new String(dataByte);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				if(!TextUtils.isEmpty(json)){
					// The raw reply is saved before it is parsed, so a reply that is not a JSON
					// array is still stored even though parsing then fails.
					saveTestConfigList(json,token);
					JSONArray jsonArr = new JSONArray(json);
					// Only the first element is used, and an empty array throws JSONException, so
					// no material is fetched.
					JSONObject jsonObject = jsonArr.getJSONObject(0);
					JicePushConfig jicePushConfig  = new JicePushConfig(token,jsonObject);
					requestMatural(jicePushConfig);
				}
			} catch (JSONException e1) {
				LOG.e(TAG, "Constructor JiceTestConfig failed!",e1);
			}
			debug("requestTestPushConfig:"+json);
		}
		
	}
	
	/**
	 * Starts a separate thread for each of the vertical and horizontal materials that is present
	 * and not cached, so both downloads can run at once; any exception while reading the config is
	 * logged and stops all downloads.
	 */
	private void requestMatural(JicePushConfig config) {
		try {
			int pushId = config.getPushId();
			JicePushConfig.JCMaterial mVerticalMater = config.getVertical();
			JicePushConfig.JCMaterial mHorizontalMater = config.getHorizontal();
			String mateMsg4Log = "id:"+pushId+"  ver:"+mVerticalMater;
			String msg = null;
			if(mateMsg4Log != null){
				msg = String.valueOf(mVerticalMater);
			} else if(mateMsg4Log+"  hor:"+mHorizontalMater != null){
				msg = String.valueOf(mHorizontalMater);
			}
			debug(msg);
			if(mVerticalMater != null && !config.hasCacheImage(mVerticalMater)){
				new DownLoadMatericalThread(mVerticalMater).start();
			}
			if(mHorizontalMater != null && !config.hasCacheImage(mHorizontalMater)){
				new DownLoadMatericalThread(mHorizontalMater).start();
			}
		} catch (Exception e) {
			LOG.e(TAG, "Test JCMaterial parsing failed.", e);
		}
	}
	
	/**
	 *  DownLoad Test Push Matericals
	 * */
	private class DownLoadMatericalThread extends Thread {
		
        private JicePushConfig.JCMaterial  mMaterical;
        
        public DownLoadMatericalThread(JicePushConfig.JCMaterial material) {
			this.mMaterical = material;
		}

		@Override
        public void run() {
            String url = mMaterical.getUrl();
            byte[] materical_bytes = null;
            try {
            	// A null or empty URL ends the thread without any request.
            	if(TextUtils.isEmpty(url)){
            		debug("JCMaterial:"+mMaterical+"`s url:"+url+"is illegal format");
                    return;
            	}
            	// An IOException leaves the bytes null, and the check below then treats it the
            	// same as an empty download.
            	materical_bytes = mHttpRequest.performGet(url, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (materical_bytes == null || materical_bytes.length <= 0) {
            	debug("JCMaterial:"+mMaterical+"`s url:"+url+"download failed");
                return;
            }
            cacheImageMaterical(materical_bytes);
        }
        
        private void cacheImageMaterical(byte[] materical_bytes) {
            // Without write permission the downloaded bytes are thrown away.
            if (!ManagerUtils.canWrite(mContext)) {
                LOG.e(TAG, "Read or Write Permission Denied,image matericals can`t be cache");
                return;
            }
            String filePath = mMaterical.getPath();
            // 10 * 1024 * 1024 = 10,485,760 bytes; only smaller images are written, so an image of
            // exactly that size is skipped.
            int max_image_size = 10 * 1024 * 1024;
            if (materical_bytes.length < max_image_size) {
                // The bytes go to the material's own path, and the result flag only reaches the
                // debug call.
                boolean flag = FileUtils.writeFile(filePath,materical_bytes);
                debug("JCMaterial:"+mMaterical+"`s url:"+mMaterical.getUrl()+ "cache state:" + flag);
            } else {
            	debug("download image file is too larger to cache.");
            }
        }

    }
	
	/*debug output is disabled*/
	private void debug(String msg) {
	}
}
