// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** The status field of a bill (A saved, B submitted, C audited). */
public class BillStatusProp extends DynamicSimpleProperty {

    public BillStatusProp() {
        this.propertyType = String.class;
        this.defaultValue = "A";
    }
}
