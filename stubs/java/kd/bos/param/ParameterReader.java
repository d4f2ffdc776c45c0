// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill parameters: no bill has stored parameters here, so callers use their defaults. */
public class ParameterReader {

    public static DynamicObject getBillParameter(String formNumber) {
        return null;
    }
}
