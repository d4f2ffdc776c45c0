// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.trace;

/** A span of a trace; nothing is recorded here. */
public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
