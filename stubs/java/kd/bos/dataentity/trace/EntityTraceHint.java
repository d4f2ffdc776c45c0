// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.trace;

/** Whether a span reports in real time. */
public class EntityTraceHint {

    private final boolean realtime;

    public EntityTraceHint(boolean realtime) {
        this.realtime = realtime;
    }

    public boolean isRealtime() {
        return realtime;
    }
}
