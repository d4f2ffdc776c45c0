// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in internal: what a basedata field and a bill reference share. The value is the referenced
 * DynamicObject of the base entity, its id is kept in the ref id property.
 */
public abstract class AbstractRefProp extends DynamicComplexProperty implements IBasedataField {

    protected String baseEntityId;
    protected String orgProp;
    protected String numberProp;
    protected String displayProp;

    protected AbstractRefProp(String numberProp, String displayProp) {
        this.numberProp = numberProp;
        this.displayProp = displayProp;
    }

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

    /** The field that holds the org that controls the referenced object (on the same entity). */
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

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The text shown for a referenced object: its display field, else its number, else its id. */
    public String getDisplayValue(DynamicObject value) {
        return BasedataProp.displayValue(value, displayProp, numberProp);
    }

    /** Converts an id to the type of the primary key of the given type. */
    public Object convertPKValueType(DynamicObjectType type, Object pkValue) {
        return BasedataProp.convertPk(type, pkValue);
    }
}
