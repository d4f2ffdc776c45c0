// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.datamodel;

import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.IFieldHandle;

/** Gives the default value of a field of a new bill. */
public interface IDefValueProvider {
    Object getDefValue(IFieldHandle field);

    FieldDefValue getDefValue2(IFieldHandle field);
}
