package tech.velreto.tpdirect.model;

import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;

/**
 * Receives the outcome of a request task. HttpPostTask calls it on the main thread.
 */
public interface TPDTaskListener {

    /**
     * The server answered with a success status.
     *
     * @param response the server's whole response object
     * @param tpdApi   the API the task was started for
     */
    void onTaskSuccess(JSONObject response, TPDAPIHelper.TPDAPI tpdApi);

    /**
     * The request failed locally or the server answered with another status.
     *
     * @param status  error code
     * @param message error message
     * @param tpdApi  the API the task was started for
     */
    void onTaskFailed(int status, String message, TPDAPIHelper.TPDAPI tpdApi);
}
