// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A long integer column (used for ids). */
public class BigIntProp extends DynamicSimpleProperty {

    public BigIntProp() {
        this.propertyType = Long.class;
        this.defaultValue = 0L;
    }
}
