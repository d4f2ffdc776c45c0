// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.api;

/** Marks that a call of the given kind is about to go out; nothing to record here. */
public class Probe {
    public static void touch(String kind) {
    }
}
