/*
 * Confirms a LINE Pay flow by posting the caller's action and url_id on top of the buildDeviceInfo
 * object, then starting an HttpPostTask that reports to the listener.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.constant.TPDNetworkConstants;

import static tech.velreto.tpdirect.constant.TPDNetworkConstants.TPC_STATUS_ORDER_CANCELED;
import static tech.velreto.tpdirect.constant.TPDNetworkConstants.TPC_STATUS_SUCCESS;

/**
 * Sends authorized info back to server.
 * */
public class ConfirmLinePayTask {

    private static int connectTimeout = 4000;
    private static int readTimeout = 30000;

    public static void start(Context context, String urlString, String action, String urlId, final TPDTaskListener taskListener, TPDAPIHelper.TPDAPI api) throws JSONException {

        JSONObject jsonObject = TPNetworkHelper.buildDeviceInfo();
        // action is forwarded as given; this class does not check its value, and null for action
        // or urlId drops that key.
        jsonObject.put(TPDNetworkConstants.ARG_LINE_PAY_CONFIRM_ACTION, action);
        jsonObject.put(TPDNetworkConstants.ARG_LINE_PAY_CONFIRM_URL_ID, urlId);


        // Unlike the other confirm tasks, both status 0 and 924 (TPC_STATUS_ORDER_CANCELED) go
        // into the success list for this request.
        List<Integer> successStatusList = new ArrayList<>();
        successStatusList.add(TPC_STATUS_SUCCESS);
        successStatusList.add(TPC_STATUS_ORDER_CANCELED);

        // The context is held through a WeakReference, so the request does not pin it in memory.
        HttpPostTaskDto httpPostTaskDto = new HttpPostTaskDto.Builder()
                .tag("ConfirmLinePayTask")
                .weakContext(new WeakReference<>(context))
                .tpdApi(api)
                .url(urlString)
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
