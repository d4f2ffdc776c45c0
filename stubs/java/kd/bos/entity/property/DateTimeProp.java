// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A date and time field. */
public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp() {
        this.propertyType = Date.class;
    }
}
