package kd.bos.entity.ctbotp.apiresponse;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a cross-tenant API call: status, error code ("0" when it succeeded), message and the
 * typed answer.
 */
@Getter
@Setter
public class CtBotpApiResult<T> {

    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> CtBotpApiResult<T> success(T data) {
        CtBotpApiResult<T> result = new CtBotpApiResult<>();
        result.status = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public static <T> CtBotpApiResult<T> fail(String errorCode, String message) {
        CtBotpApiResult<T> result = new CtBotpApiResult<>();
        result.status = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }
}
