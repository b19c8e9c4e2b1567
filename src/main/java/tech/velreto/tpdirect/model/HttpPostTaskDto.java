/*
 * Carries every setting one HttpPostTask needs: log tag, context, API tag, URL, JSON body,
 * headers, timeouts, accepted server statuses, listener and a logging switch. It is built only
 * through the nested Builder, whose values the private constructor copies field by field, and the
 * task reads them through the getters. Any builder value not set stays null, except isCanLog,
 * which starts as true.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;

/**
 * http post dto
 */
public class HttpPostTaskDto {

    private String tag;

    /**
     * A weak reference, so the task finds it cleared and returns null instead of a result.
     */
    private WeakReference<Context> weakContext;

    private TPDAPIHelper.TPDAPI tpdApi;

    private String url;

    private JSONObject requestJO;

    /**
     * Each entry is set as a request property after Content-Type and Content-Language; must be
     * non-null for the request to be sent.
     */
    private Map<String, String> headers;

    /**
     * Milliseconds; unboxed when applied, so leaving it unset makes the request fail as a local
     * exception. The same holds for readTimeout.
     */
    private Integer connectTimeout;

    private Integer readTimeout;

    /**
     * Server status values for which the parsed response is attached as content.
     */
    private List<Integer> successStatus;

    private TPDTaskListener tpdTaskListener;

    /**
     * When false, the request body is replaced by a placeholder in the debug log.
     */
    private Boolean isCanLog;


    /**
     * References are copied, not the objects, so the headers map and status list stay shared with
     * the builder and the caller.
     */
    private HttpPostTaskDto(Builder builder) {
        this.tag = builder.tag;
        this.weakContext = builder.weakContext;
        this.tpdApi = builder.tpdApi;
        this.url = builder.url;
        this.requestJO = builder.requestJO;
        this.successStatus = builder.successStatus;
        this.headers = builder.headers;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.tpdTaskListener = builder.tpdTaskListener;
        this.isCanLog = builder.isCanLog;
    }

    public String getTag() {
        return tag;
    }

    public WeakReference<Context> getWeakContext() {
        return weakContext;
    }

    public TPDAPIHelper.TPDAPI getTpdApi() {
        return tpdApi;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getRequestJO() {
        return requestJO;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public List<Integer> getSuccessStatus() {
        return successStatus;
    }

    public TPDTaskListener getTpdTaskListener() {
        return tpdTaskListener;
    }

    public Boolean getIsCanLog() {
        return isCanLog;
    }



    public static class Builder {

        private String tag;

        private WeakReference<Context> weakContext;

        private TPDAPIHelper.TPDAPI tpdApi;

        private String url;

        private JSONObject requestJO;

        private Map<String, String> headers;

        private Integer connectTimeout;

        private Integer readTimeout;

        private List<Integer> successStatus;

        private TPDTaskListener tpdTaskListener;

        /**
         * Logging of the request body is on unless turned off.
         */
        private Boolean isCanLog = true;

        public Builder() {
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder weakContext(WeakReference<Context> weakContext) {
            this.weakContext = weakContext;
            return this;
        }

        public Builder tpdApi(TPDAPIHelper.TPDAPI tpdApi) {
            this.tpdApi = tpdApi;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder requestJO(JSONObject requestJO) {
            this.requestJO = requestJO;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder connectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(Integer readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder successStatus(List<Integer> successStatus) {
            this.successStatus = successStatus;
            return this;
        }

        public Builder tpdTaskListener(TPDTaskListener tpdTaskListener) {
            this.tpdTaskListener = tpdTaskListener;
            return this;
        }

        public Builder isCanLog(Boolean canLog) {
            isCanLog = canLog;
            return this;
        }


        /**
         * Can be called more than once; each DTO shares the builder's current references.
         */
        public HttpPostTaskDto build() {
            return new HttpPostTaskDto(this);
        }
    }
}
