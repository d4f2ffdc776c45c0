// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field of a form. */
public interface IFieldHandle extends IDataEntityProperty {

    /** Whether the field may be a target of a conversion. */
    boolean isConvertTote();

    /** The default value of a field as its metadata gives it (the model is not consulted). */
    static Object getFieldDefaultValue(Object model, DynamicProperty field) {
        return field == null ? null : field.getDefaultValue();
    }
}
