// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.facade;

/** Answer of a lifecycle facade call. */
public class FacadeResult {

    private int code;
    private boolean success = true;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
