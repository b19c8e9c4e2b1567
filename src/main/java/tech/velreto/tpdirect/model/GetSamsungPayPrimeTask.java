/*
 * Turns a Samsung Pay approval JSON string into a prime request. It parses the string, lifts data,
 * type and version out of its nested 3DS object and the card brand and last four out of top-level
 * fields, writes those under flatter names into the same object, and nests it as pay_token_data in
 * the buildDeviceInfo body sent by a new HttpPostTask.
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
 * Sends info to the server when Samsung payments triggered.
 * */
public class GetSamsungPayPrimeTask {

    private static int connectTimeout = 4000;
    private static int readTimeout = 30000;

    /**
     * approveDataString must be a JSON object containing 3DS with data, type and version plus
     * payment_card_brand and payment_last4_fpan; a missing field or malformed JSON throws
     * JSONException before any request starts.
     */
    public static void start(Context context, String urlString, int appId, String appKey, String appName, String approveDataString, String samsungMerchantId, final TPDTaskListener taskListener, TPDAPIHelper.TPDAPI api) throws JSONException {

        JSONObject jsonObject = TPNetworkHelper.buildDeviceInfo();
        jsonObject.put(TPDNetworkConstants.ARG_APP_ID, appId);
        jsonObject.put(TPDNetworkConstants.ARG_APP_KEY, appKey);
        jsonObject.put(TPDNetworkConstants.ARG_APP_NAME, appName);
        jsonObject.put(TPDNetworkConstants.ARG_SAMSUNG_PAY_SAMSUNG_MERCHANT_ID, samsungMerchantId);

        JSONObject payTokenDataJO = new JSONObject(approveDataString);

        // All values are read first and written afterwards, so every field is extracted before any
        // key in payTokenDataJO changes.
        String data = payTokenDataJO.getJSONObject("3DS").getString(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_DATA);
        String type = payTokenDataJO.getJSONObject("3DS").getString(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_TYPE);
        String version = payTokenDataJO.getJSONObject("3DS").getString(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_VERSION);
        String cardBrand = payTokenDataJO.getString("payment_card_brand");
        String cardLastFour = payTokenDataJO.getString("payment_last4_fpan");

        // Reformat
        payTokenDataJO.put(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_DATA, data);
        // The original 3DS object and payment_* fields are kept; the copies are added beside them
        // at the top level, e.g. 3DS.type becomes type.
        payTokenDataJO.put(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_TYPE, type);
        payTokenDataJO.put(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_VERSION, version);
        payTokenDataJO.put(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_CARD_BRAND, cardBrand);
        payTokenDataJO.put(TPDNetworkConstants.ARG_SAMSUNG_PAY_PRIME_CARD_LAST_FOUR, cardLastFour);
        // The whole reshaped approval object is nested under pay_token_data, not merged into the
        // request body.
        jsonObject.put(TPDNetworkConstants.ARG_PAY_TOKEN_DATA, payTokenDataJO);

        // platform_type is the integer 1 for this request.
        jsonObject.put(TPDNetworkConstants.ARG_PLATFORM_TYPE, 1);

        jsonObject.put(TPDNetworkConstants.ARG_TAPPAY_SDK_VERSION, "3.4.1");


        // appKey serves as both origin and x-api-key.
        Map<String ,String> httpHeaders = new HashMap<>();
        httpHeaders.put("origin", appKey);
        httpHeaders.put("x-api-key",appKey);

        List<Integer> successStatusList = new ArrayList<>();
        successStatusList.add(TPC_STATUS_SUCCESS);

        HttpPostTaskDto httpPostTaskDto = new HttpPostTaskDto.Builder()
                .tag("GetSamsungPayPrimeTask")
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
