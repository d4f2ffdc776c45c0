// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;
import kd.bos.entity.EntityMetadataCache;

/**
 * A basedata field: its value is the referenced DynamicObject of the base entity, its id is kept in
 * the ref id property ("<name>_id", stored in the field's column).
 */
public class BasedataProp extends DynamicComplexProperty implements IBasedataField {

    protected String baseEntityId;
    protected String orgProp;
    protected String numberProp = "number";
    protected String displayProp = "name";

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.complexType = null;
    }

    /** The base entity's type (read from the metadata when first asked). */
    @Override
    public IDataEntityType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    /** The field that holds the org that controls this basedata (on the same entity). */
    @Override
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The text shown for a referenced object: its display field ("name"), else its number, else its id. */
    public String getDisplayValue(DynamicObject value) {
        return displayValue(value, displayProp, numberProp);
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

    /** Converts an id to the type of the primary key of the given type. */
    public Object convertPKValueType(DynamicObjectType type, Object pkValue) {
        return convertPk(type, pkValue);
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
