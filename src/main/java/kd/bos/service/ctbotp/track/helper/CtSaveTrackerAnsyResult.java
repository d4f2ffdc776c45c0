package kd.bos.service.ctbotp.track.helper;

/**
 * Outcome of saving the tracker results on another thread: success, or the error it threw.
 */
public class CtSaveTrackerAnsyResult {

    private boolean success;

    private Throwable exception;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
