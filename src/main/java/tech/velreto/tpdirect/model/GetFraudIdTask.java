/*
 * Collects device and app identifiers, together with the current c1 value, and posts them to the
 * fraud id endpoint on a background thread, reporting the reply to a TPDTaskListener. The
 * constructor gathers the identifiers and builds the body. The network exchange and the success,
 * failure and network-error decisions match the prime task: doInBackground sends the body and
 * records the HTTP status, and onPostExecute picks the listener callback. The listener receives
 * the reply under the given TPDAPI value, and TPDPayWithGoogle reads c1 from it.
 */
package tech.velreto.tpdirect.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.utils.SDKLog;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_INTERNET_UNAVAILABLE;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

/**
 * Each instance can be started only once, because AsyncTask rejects a second execute.
 */
public class GetFraudIdTask extends AsyncTask<JSONObject, Void, JSONObject> {
    /**
     * Held weakly; if the context is gone when the task runs, doInBackground returns null without
     * sending anything.
     */
    private WeakReference<Context> contextRef;
    private TPDTaskListener listener;
    private String url, origin;
    private TPDAPIHelper.TPDAPI api;
    private JSONObject requestBody;
    private int connectTimeout = 4000;
    private int readTimeout = 30000;

    public GetFraudIdTask(Context mContext, String url, int app_id, String app_key, String c1, String seed, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws Exception {
        this.contextRef = new WeakReference<>(mContext);
        this.url = url;
        this.listener = listener;
        this.api = api;
        // The app key is sent again as the origin header.
        this.origin = app_key;
        requestBody = new JSONObject();
        requestBody.put("c1", c1);

        JSONObject unique_id = new JSONObject();
        // getIMEI never throws and falls back to an empty string. A null device id from
        // TelephonyManager leaves no imei key at all, because JSONObject.put with a null value
        // removes the name.
        unique_id.put("imei", getIMEI(mContext));
        JSONObject ids = new JSONObject();
        ids.put("os_version", "Android " + Build.VERSION.RELEASE);
        ids.put("identifier", seed);
        ids.put("sdk_version_name", "2.2.4.7");
        ids.put("android_id", getAndroidId(mContext));
        ids.put("model", Build.MODEL);
        ids.put("product", Build.PRODUCT);
        ids.put("device", Build.DEVICE);
        ids.put("brand", Build.BRAND);
        ids.put("serial", Build.SERIAL);
        ids.put("manufacturer", Build.MANUFACTURER);
        ids.put("package_name", mContext.getPackageName());

        unique_id.put("ids", ids);

        requestBody.put("unique_id", unique_id);

        JSONObject user_info = new JSONObject();
        user_info.put("user_platform", "android");
        // Only TPDServerType.Sandbox is reported as sandbox; every other server type is sent as
        // production.
        user_info.put("server_type", TPDSetup.getServerType().equals(TPDServerType.Sandbox) ? "sandbox" : "production");

        requestBody.put("user_info", user_info);

    }

    /**
     * Reads the telephony device id, choosing the path by SDK level: from Build.VERSION_CODES.M on
     * it goes through readImei's runtime permission check, and below M it reads directly.
     */
    private static String getIMEI(Context mContext) {
        try {
            String deviceId = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SDKLog.d("GetFraudIdTask", "API >= 26 (Android Marshmallow)");
                deviceId = readImei(mContext, deviceId);
            } else {
                SDKLog.d("GetFraudIdTask", "API < 26 (Android Marshmallow)");
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            }

            return deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the device id only when the phone state permission is granted, otherwise returns the fallback.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private static String readImei(Context context, String fallbackId) {
        String deviceId;
        // Calling getDeviceId without the granted permission would throw, so the permission is
        // checked first, and the fallback is returned when it is denied or no telephony service
        // exists.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            } else {
                deviceId = fallbackId;
            }
        } else {
            deviceId = fallbackId;
        }

        return deviceId;
    }

    /**
     * Any exception while reading ANDROID_ID is turned into an empty string.
     */
    private static String getAndroidId(Context mContext) {
        try {
            return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected JSONObject doInBackground(JSONObject... jsonObjects) {
        StringBuilder myStringBuffer = new StringBuilder("");
        JSONObject json_temp = new JSONObject();
        try {
            // The Integer.MAX_VALUE placeholder never equals HTTP_OK. Any exception before a
            // parsed reply, including getInputStream throwing for 4xx and 5xx statuses, leads to
            // the internet-unavailable failure.
            json_temp.put("respcode", Integer.MAX_VALUE);
            Context mContext = this.contextRef.get();
            if (mContext == null)
                return null;
            URL connectUrl = new URL(url);
            HttpsURLConnection mHttpURLConnection = (HttpsURLConnection) connectUrl.openConnection();

            mHttpURLConnection.setConnectTimeout(connectTimeout);
            mHttpURLConnection.setReadTimeout(readTimeout);

            mHttpURLConnection.setRequestProperty("Content-Type", "application/json");
            mHttpURLConnection.setRequestProperty("x-api-key", TPDSetup.getInstance(mContext).getAppKey());
            mHttpURLConnection.setRequestProperty("Content-Language",
                    Locale.getDefault().getLanguage());
            mHttpURLConnection.setRequestProperty("origin", this.origin);

            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setDoInput(true);

            ApiRequestSupport.configureConnection(mContext, mHttpURLConnection);
            ApiRequestSupport.prepareConnection(mHttpURLConnection);

            OutputStreamWriter output = new OutputStreamWriter(mHttpURLConnection.getOutputStream());

            SDKLog.d("GetFraudIdTask", "request url=" + url);

            SDKLog.d("GetFraudIdTask", "request=" + jsonObjects[0].toString());

            // The body written is the first execute argument, which startTask sets to requestBody.
            output.write(jsonObjects[0].toString());
            output.flush();
            output.close();
            int responseStatus = mHttpURLConnection.getResponseCode();
            mHttpURLConnection.getResponseMessage();

            BufferedReader in = new BufferedReader(new InputStreamReader(mHttpURLConnection.getInputStream(), "utf-8"));
            String strLine = "";
            while ((strLine = in.readLine()) != null) {
                myStringBuffer.append(strLine);
            }
            in.close();
            SDKLog.d("GetFraudIdTask", "response=" + myStringBuffer.toString());

            // Lines read from the reply are joined without separators before parsing. The HTTP
            // status is added only once parsing succeeds; otherwise the placeholder stays.
            json_temp = new JSONObject(myStringBuffer.toString());
            json_temp.put("respcode", responseStatus);
        } catch (Exception e) {
            SDKLog.e("GetFraudIdTask", "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
        }
        return json_temp;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        try {
            int respcode = result.getInt("respcode");
            if (listener == null)
                return;
            // HTTP 200 with status 0 passes the whole reply to onTaskSuccess; a non-zero status
            // passes the server's status and msg to onTaskFailed.
            if (respcode == HttpURLConnection.HTTP_OK) {
                int status = result.getInt("status");
                String msg = result.getString("msg");
                if (status == 0) {
                    this.listener.onTaskSuccess(result, api);
                } else {
                    this.listener.onTaskFailed(status, msg, api);
                }

            } else {
                this.listener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, api);
            }
        } catch (Exception e) {
            // Missing status or msg fields, or a null result, are reported as the unknown error.
            this.listener.onTaskFailed(ERROR_UNKNOWN, MSG_UNKNOWN, api);
        }
    }

    /**
     * Runs the task with the body built in the constructor; the callbacks come on the main thread
     * after the request finishes.
     */
    public void startTask() {
        this.execute(requestBody);
    }
}
