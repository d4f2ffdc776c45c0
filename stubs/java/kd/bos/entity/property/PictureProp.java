// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A picture field: the picture's path or url. */
public class PictureProp extends DynamicSimpleProperty {

    public PictureProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }
}
