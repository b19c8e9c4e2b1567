/*
 * Sends one JSON body by HTTPS POST in the background and reports the outcome to a listener on the
 * main thread. The request settings, listener and API tag come from an HttpPostTaskDto given at
 * construction. doInBackground always builds an object with result_code and message, plus content
 * when the server status is in the DTO's success list. onPostExecute turns that object into
 * onTaskSuccess or onTaskFailed and then drops the DTO. A null result, returned when the context
 * is gone or the error object cannot be built, ends the task with no callback.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.constant.TPDResponseStatus;
import tech.velreto.tpdirect.dto.TPDResultDto;
import tech.velreto.tpdirect.utils.SDKLog;

/**
 * http post封裝
 */
public class HttpPostTask extends AsyncTask<JSONObject, Void, JSONObject> {

    /**
     * Read by both background and main-thread steps; cleared after the single callback.
     */
    private HttpPostTaskDto dto = null;

    public HttpPostTask(HttpPostTaskDto dto) {
        this.dto = dto;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... jsonObjects) {
        final String LOG_TAG = dto.getTag();

        StringBuilder tempResult;
        JSONObject resultJO = new JSONObject();
        HttpsURLConnection connection;

        try {
            // The context is weakly held, so by the time the task runs it may already have been
            // collected.
            Context context = dto.getWeakContext().get();
            if (context == null) {
                return null;
            }

            // Declared outside the inner try so its catch can close the reader.
            BufferedReader reader = null;
            int responseCode;

            try {
                URL requestUrl = new URL(dto.getUrl());
                connection = (HttpsURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(dto.getConnectTimeout());
                connection.setReadTimeout(dto.getReadTimeout());
                connection.setRequestProperty("Content-Type", "application/json");

                // Sends the device's default language code, such as "en".
                connection.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());

                connection.setRequestMethod("POST");

                connection.setDoInput(true);

                // Applied after the defaults, so a DTO header with the same name replaces them; a
                // null map throws here and is reported as a local exception.
                Map<String, String> headers = dto.getHeaders();
                for (Map.Entry<String, String> m : headers.entrySet()) {
                    connection.setRequestProperty(m.getKey(), m.getValue());
                }

                ConnectionHelper.setupConnection(context, connection);

                /* check connection success or not */
                TPDResultDto ret = ConnectionHelper.checkConnection(context, connection);

                // When the helper reports a failure, its code and message are returned and no body
                // is sent.
                if (!ret.isSuccess()) {
                    resultJO.put("result_code", ret.getResultCode());
                    resultJO.put("message", ret.getMessage());
                    return resultJO;
                }

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

                // Logs only whether an app key is set, never its value.
                SDKLog.d(LOG_TAG, "x-api-key=" + (TPDSetup.getInstance(context).getAppKey() != null ? "[hidden]" : "null"));
                SDKLog.d(LOG_TAG, "request url=" + dto.getUrl());
                // isCanLog defaults to true in the builder; false keeps the request body out of
                // the log.
                if (dto.getIsCanLog()) {
                    SDKLog.d(LOG_TAG, "request=" + jsonObjects[0].toString());
                } else {
                    SDKLog.d(LOG_TAG, "request=" + "[ Not showing request params here for avoiding toString method.]");
                }

                // The body is the first vararg, which startTask supplies from the DTO.
                writer.write(jsonObjects[0].toString());
                writer.flush();
                writer.close();

                responseCode = connection.getResponseCode();

                /* read in server get text */
                tempResult = new StringBuilder("");
                // For codes of 400 and above, getInputStream throws, so those responses go to the
                // catch below, not to the HTTP-failure branch.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String strReader;

                while ((strReader = reader.readLine()) != null) {
                    tempResult.append(strReader);
                }
            } catch (Exception e) {
                try {
                    SDKLog.e(LOG_TAG, "connection ,exception :" + Log.getStackTraceString(e));
                    resultJO.put("result_code", TPDResponseStatus.POST_SERVER_LOCAL_EXCEPTION.getStatus());
                    resultJO.put("message", TPDResponseStatus.POST_SERVER_LOCAL_EXCEPTION.getMsg(e.getMessage()));
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                return resultJO;
            }
            reader.close();

            String responseStr = tempResult.toString();

            SDKLog.d(LOG_TAG, "response=" + responseStr);

            // Only a non-200 code whose body could be read reaches this branch.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                resultJO.put("result_code", TPDResponseStatus.POST_SERVER_FAILED.getStatus());
                resultJO.put("message", TPDResponseStatus.POST_SERVER_FAILED.getMsg(String.valueOf(responseCode)));
            } else {

                try {
                    JSONObject responseJO = new JSONObject(responseStr);

                    int status;
                    String msg;

                    status = responseJO.getInt("status");
                    msg = responseJO.getString("msg");
                    resultJO.put("result_code", status);
                    resultJO.put("message", msg);
                    // Content is attached only for listed statuses. With list [0] and status 0 the
                    // listener gets success; a listed nonzero status still gets onTaskFailed, and
                    // a status 0 missing from the list fails in onPostExecute because content is
                    // absent.
                    if (dto.getSuccessStatus().contains(status)) {
                        resultJO.put("content", responseJO);
                    }
                } catch (Exception e) {
                    SDKLog.e(LOG_TAG, "parse data ,exception :" + Log.getStackTraceString(e));

                    resultJO.put("result_code", TPDResponseStatus.SERVER_GET_WRONG_CONTENT.getStatus());
                    resultJO.put("message", TPDResponseStatus.SERVER_GET_WRONG_CONTENT.getMsg());
                }
            }
        } catch (Exception e) {
            SDKLog.e(LOG_TAG, "doInBackground ,exception :" + Log.getStackTraceString(e));
            try {
                resultJO.put("result_code", TPDResponseStatus.UNKNOWN_ERROR.getStatus());
                resultJO.put("message", TPDResponseStatus.UNKNOWN_ERROR.getMsg());
            } catch (JSONException e1) {
                SDKLog.e(LOG_TAG, "doInBackground ,exception :" + Log.getStackTraceString(e1));
                return null;
            }
        }

        return resultJO;
    }


    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // Taken before the try so the catch can still report to it.
        TPDTaskListener listener = dto.getTpdTaskListener();

        try {
            /* 沒有結果（例如context已被回收）時不回呼 */
            if (result == null) {
                return;
            }

            Integer status = result.getInt("result_code");
            String msg = result.getString("message");


            // Only result_code 0 counts as success; any other code, including a listed success
            // status, goes to onTaskFailed.
            if (status.equals(0)) {
                JSONObject content = result.getJSONObject("content");
                listener.onTaskSuccess(content, dto.getTpdApi());
            } else {
                listener.onTaskFailed(status, msg, dto.getTpdApi());
            }

        } catch (JSONException e) {
            // A missing result_code, message or content key is reported as an unknown error.
            listener.onTaskFailed(TPDResponseStatus.UNKNOWN_ERROR.getStatus(), TPDResponseStatus.UNKNOWN_ERROR.getMsg(), dto.getTpdApi());
        } finally {
            // release
            dto = null;
        }

    }

    /**
     * AsyncTask requires execute on the main thread and allows it once per instance, so each
     * request needs a new task.
     */
    public void startTask() {
        this.execute(dto.getRequestJO());
    }

}
