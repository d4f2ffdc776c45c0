// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A long integer field. */
public class LongProp extends DynamicSimpleProperty {

    public LongProp() {
        this.propertyType = Long.class;
        this.defaultValue = 0L;
    }
}
