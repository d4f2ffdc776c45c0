// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.botp;

/** A plugin registered on a conversion rule: its class, order and switch. */
public class CRPlugin {
    private String className;
    private int seq;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
