// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.IFieldHandle;

/** The field's own default value (from its metadata); no computed defaults. */
public class DefaultDefValueProvider implements IDefValueProvider {

    @Override
    public Object getDefValue(IFieldHandle field) {
        return field instanceof DynamicProperty ? IFieldHandle.getFieldDefaultValue(null, (DynamicProperty) field) : null;
    }

    @Override
    public FieldDefValue getDefValue2(IFieldHandle field) {
        return null;
    }
}
