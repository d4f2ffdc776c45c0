// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** Switches of the form layout service. */
public class LayoutControlInfo {

    /** Whether layout lookups are logged (the stand-in logs none). */
    public static boolean isOutLog() {
        return false;
    }
}
