// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** An integer field. */
public class IntegerProp extends DynamicSimpleProperty {

    public IntegerProp() {
        this.propertyType = Integer.class;
        this.defaultValue = 0;
    }
}
