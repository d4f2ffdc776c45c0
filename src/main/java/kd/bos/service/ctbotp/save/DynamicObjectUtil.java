/*
 * Finds the bill ID that owns any DynamicObject, whether it is a header or a nested entry row.
 */
package kd.bos.service.ctbotp.save;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {

    /**
     * Climbs getParent until it reaches the root object and parses that object's primary key as a
     * long, for example key "1001" gives 1001L. A key whose text is not numeric throws
     * NumberFormatException.
     */
    public static Long getBillIdByDynamic(DynamicObject dynamicObject) {
        DynamicObject parent = dynamicObject;
        while (parent.getParent() != null) {
            parent = (DynamicObject) parent.getParent();
        }
        return Long.parseLong(parent.getPkValue().toString());
    }
}
