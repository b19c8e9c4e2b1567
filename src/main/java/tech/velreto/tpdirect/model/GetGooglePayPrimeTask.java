package tech.velreto.tpdirect.model;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.constant.TPDNetworkConstants;

import static tech.velreto.tpdirect.constant.TPDNetworkConstants.TPC_STATUS_SUCCESS;

/**
 * Sends the Google Pay token to the server to get a prime.
 * */
public class GetGooglePayPrimeTask {

    private static int connectTimeout = 4000;
    private static int readTimeout = 30000;

    /**
     * Requests a Google Pay prime for the payment token from the payment data. Parsing happens
     * before any request starts, so a malformed token throws JSONException and nothing is sent.
     */
    public static void start(Context context, String urlString, int appId, String appKey, String appName, String googlePayToken, final TPDTaskListener taskListener, TPDAPIHelper.TPDAPI api) throws JSONException {

        JSONObject jsonObject = TPNetworkHelper.buildDeviceInfo();
        jsonObject.put(TPDNetworkConstants.ARG_APP_ID, appId);
        jsonObject.put(TPDNetworkConstants.ARG_APP_KEY, appKey);
        jsonObject.put(TPDNetworkConstants.ARG_APP_NAME, appName);

        // The token is a JSON object with protocolVersion, signature and signedMessage; the
        // signedMessage string is itself a JSON object holding tag, ephemeralPublicKey and
        // encryptedMessage. Any missing key throws at this point.
        JSONObject tokenJO = new JSONObject(googlePayToken);
        JSONObject signedMessageJO = new JSONObject(tokenJO.getString("signedMessage"));

        // Reformat: the five fields side by side.
        JSONObject payTokenDataJO = new JSONObject();
        payTokenDataJO.put(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_PROTOCOL_VERSION, tokenJO.getString(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_PROTOCOL_VERSION));
        payTokenDataJO.put(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_SIGNATURE, tokenJO.getString(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_SIGNATURE));
        payTokenDataJO.put(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_TAG, signedMessageJO.getString(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_TAG));
        payTokenDataJO.put(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_EPHEMERAL_PUBLIC_KEY, signedMessageJO.getString(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_EPHEMERAL_PUBLIC_KEY));
        payTokenDataJO.put(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_ENCRYPTED_MESSAGE, signedMessageJO.getString(TPDNetworkConstants.ARG_GOOGLE_PAY_PRIME_ENCRYPTED_MESSAGE));
        jsonObject.put(TPDNetworkConstants.ARG_PAY_TOKEN_DATA, payTokenDataJO);

        // Platform type is the number 1, as for the other token payments (Samsung Pay).
        jsonObject.put(TPDNetworkConstants.ARG_PLATFORM_TYPE, 1);
        // The same SDK version string appears in every prime task. Keep them in step when it
        // changes.
        jsonObject.put(TPDNetworkConstants.ARG_TAPPAY_SDK_VERSION, "3.4.1");

        // The app key fills both origin and x-api-key, and the same key is also sent in the body.
        Map<String ,String> httpHeaders = new HashMap<>();
        httpHeaders.put("origin", appKey);
        httpHeaders.put("x-api-key",appKey);

        List<Integer> successStatusList = new ArrayList<>();
        successStatusList.add(TPC_STATUS_SUCCESS);

        HttpPostTaskDto httpPostTaskDto = new HttpPostTaskDto.Builder()
                .tag("GetGooglePayPrimeTask")
                .weakContext(new WeakReference<>(context))
                .tpdApi(api)
                .url(urlString)
                .headers(httpHeaders)
                .requestJO(jsonObject)
                .successStatus(successStatusList)
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .tpdTaskListener(taskListener)
                .build();

        HttpPostTask httpPostTask = new HttpPostTask(httpPostTaskDto);
        httpPostTask.startTask();
    }
}
