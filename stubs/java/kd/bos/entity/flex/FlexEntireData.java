// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;

/** The values of one flex field: a data entity of its flex type. */
public class FlexEntireData {
    private FlexEntityType flexEntityType;
    private DynamicObject flexData;

    public void setFlexData(FlexEntityType flexEntityType, DynamicObject flexData) {
        this.flexEntityType = flexEntityType;
        this.flexData = flexData;
    }

    public FlexEntityType getFlexEntityType() {
        return flexEntityType;
    }

    public DynamicObject getFlexData() {
        return flexData;
    }
}
