/*
 * Builds and sends the Easy Wallet prime request in one static call. Starting from
 * buildDeviceInfo, it adds app credentials, a fixed platform type, the two merchant links and the
 * SDK version, sets origin and x-api-key headers to the app key, and starts an HttpPostTask with
 * status 0 as the sole success value.
 */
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
 * Sends info to the server when Easy Wallet payment triggered.
 * */
public class GetEasyWalletPrimeTask {

    /**
     * Shared static timeouts, not final, used by every request from this class.
     */
    private static int connectTimeout = 4000;
    private static int readTimeout = 30000;

    /**
     * Requests an Easy Wallet prime. deepLink is sent as merchant_app_launch_uri and
     * merchantUniversalLink as merchant_universal_links.
     */
    public static void start(Context context, String urlString, int appId, String appKey, String appName, String merchantUniversalLink, String deepLink, final TPDTaskListener taskListener, TPDAPIHelper.TPDAPI api) throws JSONException {

        JSONObject jsonObject = TPNetworkHelper.buildDeviceInfo();
        jsonObject.put(TPDNetworkConstants.ARG_APP_ID, appId);
        jsonObject.put(TPDNetworkConstants.ARG_APP_KEY, appKey);
        jsonObject.put(TPDNetworkConstants.ARG_APP_NAME, appName);
        // platform_type is written as the string "3" here.
        jsonObject.put(TPDNetworkConstants.ARG_PLATFORM_TYPE, "3");
        // A null link makes org.json drop its key, so the body then lacks that field rather than
        // holding null.
        jsonObject.put(TPDNetworkConstants.ARG_EASY_WALLET_PRIME_MERCHANT_UNIVERSAL_LINKS, merchantUniversalLink);
        jsonObject.put(TPDNetworkConstants.ARG_EASY_WALLET_PRIME_MERCHANT_APP_LAUNCH_URI, deepLink);
        jsonObject.put(TPDNetworkConstants.ARG_TAPPAY_SDK_VERSION, "3.4.1");


        // appKey fills two headers and is also in the body under app_key.
        Map<String ,String> httpHeaders = new HashMap<>();
        httpHeaders.put("origin", appKey);
        httpHeaders.put("x-api-key",appKey);

        List<Integer> successStatusList = new ArrayList<>();
        successStatusList.add(TPC_STATUS_SUCCESS);

        // Tag, weak context, API, URL, headers, body, success statuses, timeouts and listener all
        // go through the builder before the task is created.
        HttpPostTaskDto httpPostTaskDto = new HttpPostTaskDto.Builder()
                .tag("GetEasyWalletPrimeTask")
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
