package kd.bos.service.ctbotp.track.bizentity;

/**
 * Outcome of comparing two values when one or both may be null.
 */
public class NullEqualResult {

    private boolean result;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
