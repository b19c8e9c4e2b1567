/*
 * Requests a CCV prime: it layers app credentials, a device id, platform and SDK fields and the
 * CCV text onto the buildDeviceInfo object, sets headers from the app key, and starts an
 * HttpPostTask that reports to the listener. Everything is built and sent in one static call.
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
 * Sends the card CCV to the server to get a prime.
 * */
public class GetCcvPrimeTask {

    private static int connectTimeout = 4000;
    private static int readTimeout = 30000;

    /**
     * cardInfoSb is placed in the body under the key ccv; appId goes in as a JSON number.
     */
    public static void start(Context context, String urlString, int appId, String appKey, String appName, String rbaDeviceId, StringBuffer cardInfoSb, final TPDTaskListener taskListener, TPDAPIHelper.TPDAPI api) throws JSONException {

        JSONObject jsonObject = TPNetworkHelper.buildDeviceInfo();
        jsonObject.put(TPDNetworkConstants.ARG_APP_ID, appId);
        jsonObject.put(TPDNetworkConstants.ARG_APP_KEY, appKey);
        jsonObject.put(TPDNetworkConstants.ARG_APP_NAME, appName);
        jsonObject.put(TPDNetworkConstants.ARG_RBA_DEVICE_ID, rbaDeviceId);
        // platform_type is the fixed integer 2 and the SDK version a fixed string; both are
        // written on every call.
        jsonObject.put(TPDNetworkConstants.ARG_PLATFORM_TYPE, 2);
        jsonObject.put(TPDNetworkConstants.ARG_TAPPAY_SDK_VERSION, "3.4.1");
        jsonObject.put("ccv", cardInfoSb);

        // Both origin and x-api-key carry appKey, so the key travels in the headers as well as the
        // body.
        Map<String ,String> httpHeaders = new HashMap<>();
        httpHeaders.put("origin", appKey);
        httpHeaders.put("x-api-key",appKey);

        List<Integer> successStatusList = new ArrayList<>();
        successStatusList.add(TPC_STATUS_SUCCESS);

        HttpPostTaskDto httpPostTaskDto = new HttpPostTaskDto.Builder()
                .tag("GetCcvPrimeTask")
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
