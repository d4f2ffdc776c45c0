// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.trace;

/** A trace span; the stand-in records nothing. */
public class EntityTraceSpan implements AutoCloseable {

    private final boolean realtime;

    public EntityTraceSpan(boolean realtime) {
        this.realtime = realtime;
    }

    public void addTag(String key, String value) {
    }

    public boolean isRealtime() {
        return realtime;
    }

    @Override
    public void close() {
    }
}
