/*
 * Sends an Android Pay encrypted payment token to the server as a JSON POST on a background thread
 * and turns the reply into a TPDTaskListener callback. The constructor builds the request body
 * once, startTask runs the task, doInBackground performs the HTTPS exchange and adds the HTTP
 * status to the parsed reply, and onPostExecute chooses success, server failure, network failure
 * or unknown error on the main thread.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.utils.SDKLog;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_INTERNET_UNAVAILABLE;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

/**
 * Each instance can be started only once, because AsyncTask rejects a second execute.
 */
public class GetAndroidPayPrimeTask extends AsyncTask<JSONObject, Void, JSONObject> {
    /**
     * Held weakly so that a pending request does not keep the context alive; if the context has
     * been collected by the time the task runs, no request is sent.
     */
    private WeakReference<Context> contextRef;
    private TPDTaskListener listener;
    private String url, origin;
    private TPDAPIHelper.TPDAPI api;
    private JSONObject requestBody;
    /**
     * Connection timeout of 4 seconds and read timeout of 30 seconds, both in milliseconds.
     */
    private int connectTimeout = 4000;
    private int readTimeout = 30000;

    public GetAndroidPayPrimeTask(Context mContext, String url, int app_id, String app_key, String app_name, String encrypted_data, String androidPayMeId, String fraudId, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        this.contextRef = new WeakReference<>(mContext);
        this.url = url;
        this.listener = listener;
        this.api = api;
        // The app key is also sent as the origin header.
        this.origin = app_key;
        requestBody = ApiRequestSupport.newRequestBody();
        this.requestBody.put("app_id", app_id);
        this.requestBody.put("app_key", app_key);
        this.requestBody.put("app_name", app_name);

        this.requestBody.put("android_merchant_id", androidPayMeId);

        // encrypted_data must be a JSON object string; otherwise the constructor throws
        // JSONException.
        JSONObject encrypt_data_json = new JSONObject(encrypted_data);

        // getString throws when ephemeralPublicKey, encryptedMessage or tag is missing, so a token
        // without any of these fails in the constructor before any task exists.
        String ephemeralPublicKey = encrypt_data_json.getString("ephemeralPublicKey");
        String encryptedMessage = encrypt_data_json.getString("encryptedMessage");
        String tag = encrypt_data_json.getString("tag");

        encrypt_data_json.put("ephemeralPublicKey", ephemeralPublicKey);
        encrypt_data_json.put("encryptedMessage", encryptedMessage);
        encrypt_data_json.put("tag", tag);
        requestBody.put("pay_token_data", encrypt_data_json);

        requestBody.put("platform_type", 1);
        requestBody.put("fraud_id", fraudId);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... jsonObjects) {
        StringBuilder myStringBuffer = new StringBuilder("");
        JSONObject json_temp = new JSONObject();
        try {
            // The Integer.MAX_VALUE placeholder can never equal HTTP_OK. A failure before a reply
            // is parsed, including the IOException that getInputStream throws for 4xx and 5xx
            // statuses, therefore ends as the internet-unavailable failure.
            json_temp.put("respcode", Integer.MAX_VALUE);
            Context mContext = this.contextRef.get();
            // Returning null here makes result.getInt throw in onPostExecute, which reports the
            // unknown-error failure when a listener is set.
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

            SDKLog.d("GetAndroidPayPrimeTask", "request url=" + url);

            SDKLog.d("GetAndroidPayPrimeTask", "request=" + jsonObjects[0].toString());

            // The body written is the first execute argument; startTask passes requestBody.
            output.write(jsonObjects[0].toString());
            output.flush();
            output.close();
            int responseStatus = mHttpURLConnection.getResponseCode();
            mHttpURLConnection.getResponseMessage();

            BufferedReader in = new BufferedReader(new InputStreamReader(mHttpURLConnection.getInputStream(), "utf-8"));
            String strLine = "";
            // Lines are joined without separators, which is harmless for a JSON body.
            while ((strLine = in.readLine()) != null) {
                myStringBuffer.append(strLine);
            }
            in.close();
            SDKLog.d("GetAndroidPayPrimeTask", "response=" + myStringBuffer.toString());

            json_temp = new JSONObject(myStringBuffer.toString());
            // Parsing replaces the placeholder object, so the real status is stored only after the
            // reply is valid JSON.
            json_temp.put("respcode", responseStatus);
        } catch (Exception e) {
            SDKLog.e("GetAndroidPayPrimeTask", "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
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
            // An HTTP 200 reply with status 0 is a success, and the whole reply JSON goes to the
            // listener; any other status passes the server's status and msg through as a failure.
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
            // Missing status or msg fields, or a null result, end here as the unknown error.
            if (listener != null)
                this.listener.onTaskFailed(ERROR_UNKNOWN, MSG_UNKNOWN, api);
        }
    }

    public void startTask() {
        this.execute(requestBody);
    }
}
