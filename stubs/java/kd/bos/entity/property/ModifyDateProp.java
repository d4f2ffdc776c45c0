// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IModifyTimeProperty;

/** The "last modified at" field of an entity. */
public class ModifyDateProp extends DateTimeProp implements IModifyTimeProperty {
}
