package tech.velreto.tpdirect.model;

import java.util.HashMap;

/**
 * Network callback
 */

public interface TPDNetworkCallback {

    /**
     * Notify the result
     */
    public void onSuccess(HashMap<String, Object> resultMap);

    /**
     * Notify an error occurred
     * @param status error code
     * @param reportMsg error message
     */
    public void onFailure(int status, String reportMsg);
}
