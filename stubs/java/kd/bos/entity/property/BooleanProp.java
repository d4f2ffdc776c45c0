// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A check box field. */
public class BooleanProp extends DynamicSimpleProperty {

    public BooleanProp() {
        this.propertyType = Boolean.class;
        this.defaultValue = Boolean.FALSE;
    }
}
