// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
