// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.trace;

/** Opens trace spans (plain, recording nothing). */
public class EntityTracer {

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(hint != null && hint.isRealtime());
    }
}
