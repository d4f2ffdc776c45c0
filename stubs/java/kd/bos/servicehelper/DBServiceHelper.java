// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static Long genGlobalLongId() {
        return ID.genLongId();
    }
}
