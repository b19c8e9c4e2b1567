package tech.velreto.tpdirect.dto;

import tech.velreto.tpdirect.constant.TPDResponseStatus;

/**
 * Result code and message of a local step, such as the certificate pinning check. Code 0 is
 * success, as in TPDResponseStatus.
 */
public class TPDResultDto {

    private Integer resultCode;

    private String message;

    public TPDResultDto(Integer resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public static TPDResultDto valueOf(TPDResponseStatus status) {
        return new TPDResultDto(status.getStatus(), status.getMsg());
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Boolean isSuccess() {
        return TPDResponseStatus.SUCCESS.getStatus().equals(resultCode);
    }
}
