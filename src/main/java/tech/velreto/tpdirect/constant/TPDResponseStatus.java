/*
 * Enumerates response outcomes, each with an integer status and a message template that may hold
 * one %s placeholder.
 */
package tech.velreto.tpdirect.constant;

public enum TPDResponseStatus {
    SUCCESS(0, "Success"),
    CERTIFICATE_POST_SERVER_FAILED(1001, "Certificate server connection exception (http status code: {%s})"),
    CERTIFICATE_POST_SERVER_LOCAL_EXCEPTION(1002, "Certificate local connection exception (exception message: {%s})"),
    CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT(1003, "Certificate data error"),
    POST_SERVER_FAILED(1004, "Connection exception (http status code: {%s})"),
    POST_SERVER_LOCAL_EXCEPTION(1005, "Local connection exception (exception message: {%s})"),
    SERVER_GET_WRONG_CONTENT(1006, "Response data error"),
    UNKNOWN_ERROR(915, "Unknown error");

    private Integer status;
    private String msg;

    TPDResponseStatus(Integer status, String msg){
        this.status = status;
        this.msg = msg;
    }

    /**
     * Returns the raw template, with any %s left in place.
     */
    public String getMsg(){
        return msg;
    }

    /**
     * Fills the template with String.format, e.g. POST_SERVER_FAILED.getMsg("500") gives
     * "Connection exception (http status code: {500})"; templates without %s come back unchanged.
     */
    public String getMsg(String args){
        return String.format(msg, args);
    }

    public Integer getStatus(){
        return status;
    }
}
