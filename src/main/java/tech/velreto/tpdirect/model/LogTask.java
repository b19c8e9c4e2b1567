/*
 * Builds a JSON report of a payment call's outcome together with app and device details, sends it
 * by HTTPS POST on a background thread, and logs what the server answers. The constructor puts the
 * whole payload into mJsonObjReq, and startTask passes it to execute, so doInBackground gets it as
 * its only argument. doInBackground returns the server's reply with the HTTP code added under
 * "respcode", and onPostExecute only reads that reply to write log lines. The Context is held
 * weakly, so if it has been collected by the time the task runs, nothing is sent.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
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

/**
 * Log Task
 */
public class LogTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private WeakReference<Context> contextRef;
    private String url;
    /**
     * Holds the appKey argument and is sent as the "origin" header, while x-api-key comes from
     * TPDSetup instead.
     */
    private String origin;
    private TPDAPIHelper.TPDAPI api;
    /**
     * Timeouts are in milliseconds: 4 s to connect, 30 s to read the reply.
     */
    private int connectTimeout = 4000;
    private int readTimeout = 30 * 1000;
    private JSONObject mJsonObjReq;

    public LogTask(Context context, String url, int appId, String appKey, String buildVersionName,
                   String type, String getPrimeType,
                   int responseStatus, String responseMessage
            , String androidMerchantId, String androidPubKey, String c1, TPDAPIHelper.TPDAPI api) throws Exception {
        this.contextRef = new WeakReference<>(context);
        this.url = url;
        this.api = api;
        this.origin = appKey;
        this.mJsonObjReq = new JSONObject();
        mJsonObjReq.put("name", buildVersionName);
        mJsonObjReq.put("type", type);
        mJsonObjReq.put("app_id", appId);
        mJsonObjReq.put("app_key", appKey);
        // Any server type other than Sandbox is reported as "production".
        String serverType = TPDSetup.getServerType().equals(TPDServerType.Sandbox) ? "sandbox" : "production";
        mJsonObjReq.put("server_type", serverType);
        mJsonObjReq.put("sdk_version", "2.2.4.7");
        mJsonObjReq.put("platform_type", "android");
        mJsonObjReq.put("get_prime_type", getPrimeType);
        mJsonObjReq.put("c1", c1);



        // The outcome being reported goes in a nested "response" object, and app and device
        // details go under "user_info".
        JSONObject response = new JSONObject();
        response.put("status", responseStatus);
        response.put("msg", responseMessage);

        JSONObject userInfo = new JSONObject();
        userInfo.put("package_name", context.getPackageName());
        userInfo.put("device", Build.DEVICE);
        userInfo.put("os_version", "Android " + Build.VERSION.RELEASE);
        userInfo.put("android_merchant_id", androidMerchantId);
        userInfo.put("android_pub_key", androidPubKey);

        mJsonObjReq.put("response", response);
        mJsonObjReq.put("user_info", userInfo);
    }


    @Override
    protected JSONObject doInBackground(JSONObject... jsonObject) {
        StringBuilder response = new StringBuilder("");
        JSONObject mJsonObjRes = new JSONObject();
        try {
            // The preset MAX_VALUE is never equal to HTTP 200, so any exception below leaves a
            // code that onPostExecute treats as a failed send.
            mJsonObjRes.put("respcode", Integer.MAX_VALUE);
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            URL urlGet = new URL(url);
            int responseCode;
            // A URL that does not open an HTTPS connection fails this cast, and the catch returns
            // the preset failure code.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlGet.openConnection();
            httpsURLConnection.setConnectTimeout(connectTimeout);
            httpsURLConnection.setReadTimeout(readTimeout);
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            httpsURLConnection.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());

            httpsURLConnection.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
            httpsURLConnection.setRequestProperty("origin", origin);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setDoInput(true);
            ApiRequestSupport.configureConnection(context, httpsURLConnection);

            OutputStreamWriter wr = new OutputStreamWriter(httpsURLConnection.getOutputStream());
            // The API key is not written to the log
            SDKLog.d(LogTask.class.getSimpleName(), "x-api-key=***");
            SDKLog.d(LogTask.class.getSimpleName(), "request url=" + url);
            // The log gets a copy of the payload without app_key, while the full payload is
            // written to the connection.
            JSONObject loggedRequest = new JSONObject(jsonObject[0].toString());
            loggedRequest.remove("app_key");
            SDKLog.d(LogTask.class.getSimpleName(), "request=" + loggedRequest.toString());

            wr.write(jsonObject[0].toString());
            wr.flush();
            wr.close();
            responseCode = httpsURLConnection.getResponseCode();
            httpsURLConnection.getResponseMessage();
            String responseString;
            // For error statuses (400 and up), getInputStream throws, so the request ends in the
            // catch with respcode still MAX_VALUE.
            BufferedReader in = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), "utf-8"));
            while ((responseString = in.readLine()) != null) {
                response.append(responseString);
            }
            in.close();
            SDKLog.d(LogTask.class.getSimpleName(), "response = " + response.toString());
            // If the body is not valid JSON, this throws before the assignment, so the catch
            // returns the older object that still holds MAX_VALUE.
            mJsonObjRes = new JSONObject(response.toString());
            // Written after parsing, so it replaces any "respcode" field the server sent.
            mJsonObjRes.put("respcode", responseCode);
            return mJsonObjRes;
        } catch (Exception e) {
            SDKLog.e(LogTask.class.getSimpleName(), "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
            return mJsonObjRes;
        }


    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            // A null result, which comes when the Context was gone, makes getInt throw, and the
            // catch logs that.
            boolean sendFailed = jsonObject.getInt("respcode") != HttpURLConnection.HTTP_OK;
            if (sendFailed) {
                SDKLog.d(LogTask.class.getSimpleName(), "send report failed duet to  :Internet Unavailable");
            } else {
                int status = jsonObject.getInt("status");
                String msg = jsonObject.getString("msg");
                // The HTTP code and the body status are both checked: respcode 200 with status 0
                // logs success, while respcode 200 with status 3 logs a failure with the server's
                // msg.
                if (status != 0) {
                    SDKLog.d(LogTask.class.getSimpleName(), "send report failed, status = " + status + ", msg = " + msg);
                } else {
                    SDKLog.d(LogTask.class.getSimpleName(), "send report success.");
                }
            }

        } catch (Exception e) {
            SDKLog.e(LogTask.class.getSimpleName(), "exception occurred while sendReport , e :" + Log.getStackTraceString(e));
        }
    }


    public void startTask() {
        // An AsyncTask runs only once, so a second startTask on the same instance throws
        // IllegalStateException.
        execute(mJsonObjReq);
    }
}
