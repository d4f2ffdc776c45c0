// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A text field. */
public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }
}
