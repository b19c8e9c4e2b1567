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
 * Sends the card to the server to get a prime.
 * */
public class GetPrimeTask {

    private static int connectTimeout = 4000;
    private static int readTimeout = 30000;

    /**
     * Requests a prime for a card. The card buffers go into the body as they are and are
     * serialized only when the request is written, so the caller must not change them before.
     */
    public static void start(Context context, String urlString, int appId, String appKey, String appName, String appIdentifier, StringBuffer cardNumber, StringBuffer dueYear, StringBuffer dueMonth, StringBuffer ccv, String rbaDeviceId, final TPDTaskListener taskListener, TPDAPIHelper.TPDAPI api) throws JSONException {

        JSONObject jsonObject = TPNetworkHelper.buildDeviceInfo();
        // This API takes the older field names appid, appkey and appname.
        jsonObject.put(TPDNetworkConstants.ARG_DIRECT_PAY_APPID, appId);
        jsonObject.put(TPDNetworkConstants.ARG_DIRECT_PAY_APPKEY, appKey);
        jsonObject.put(TPDNetworkConstants.ARG_DIRECT_PAY_APPNAME, appName);
        jsonObject.put(TPDNetworkConstants.ARG_DIRECT_PAY_IDENTIFIER, appIdentifier);
        jsonObject.put(TPDNetworkConstants.ARG_DIRECT_PAY_CARDNUMBER, cardNumber);
        // The due date is sent as Validation.isDueDateValid checks it: "20", the year, the month.
        jsonObject.put(TPDNetworkConstants.ARG_DIRECT_PAY_CARDDUEDATE, new StringBuffer("20").append(dueYear).append(dueMonth));
        // An empty CCV is sent as "", for a card used without one.
        jsonObject.put(TPDNetworkConstants.ARG_DIRECT_PAY_CARDCCV, ccv);
        jsonObject.put(TPDNetworkConstants.ARG_RBA_DEVICE_ID, rbaDeviceId);
        // Platform type is the number 2, as in the CCV prime task.
        jsonObject.put(TPDNetworkConstants.ARG_PLATFORM_TYPE, 2);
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
                .tag("GetPrimeTask")
                .weakContext(new WeakReference<>(context))
                .tpdApi(api)
                .url(urlString)
                .headers(httpHeaders)
                .requestJO(jsonObject)
                .successStatus(successStatusList)
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .tpdTaskListener(taskListener)
                // The body holds the whole card, so it is never logged.
                .isCanLog(false)
                .build();

        HttpPostTask httpPostTask = new HttpPostTask(httpPostTaskDto);
        httpPostTask.startTask();
    }
}
