// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.cache;

/** How a shared cache survives node failures; one in-process map here, so nothing to choose. */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean ha, boolean lockFree) {
    }
}
