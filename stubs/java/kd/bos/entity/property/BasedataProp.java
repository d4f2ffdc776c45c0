// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;

/**
 * A basedata field: its value is the referenced DynamicObject of the base entity, its id is kept in
 * the ref id property ("<name>_id", stored in the field's column).
 */
public class BasedataProp extends AbstractRefProp {

    public BasedataProp() {
        super("number", "name");
    }

    public String getDisplayProp() {
        return displayProp;
    }

    static String displayValue(DynamicObject value, String displayProp, String numberProp) {
        if (value == null) {
            return "";
        }
        for (String name : new String[] {displayProp, numberProp}) {
            if (name != null && value.containsProperty(name)) {
                String text = value.getString(name);
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        }
        Object pk = value.getPkValue();
        return pk == null ? "" : pk.toString();
    }

    static Object convertPk(DynamicObjectType type, Object pkValue) {
        if (pkValue instanceof DynamicObject) {
            pkValue = ((DynamicObject) pkValue).getPkValue();
        }
        ISimpleProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? pkValue : ValueConverter.convert(pkValue, pk.getPropertyType());
    }

    /** Whether another basedata field refers to the same base entity. */
    public boolean isFromSampleMaster(IDataEntityProperty other) {
        return other instanceof BasedataProp && baseEntityId != null
                && baseEntityId.equalsIgnoreCase(((BasedataProp) other).getBaseEntityId());
    }
}
