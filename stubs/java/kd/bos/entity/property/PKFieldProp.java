// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** The primary key field (long or string). */
public class PKFieldProp extends DynamicSimpleProperty {

    public PKFieldProp() {
        this(false);
    }

    public PKFieldProp(boolean stringKey) {
        this.propertyType = stringKey ? String.class : Long.class;
        this.defaultValue = stringKey ? "" : (Object) 0L;
        this.primaryKey = true;
        this.convertTote = false;
    }
}
