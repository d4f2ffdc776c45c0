// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A field that refers to a bill: its value is the bill, its id is kept in the ref id property. */
public class RefBillProp extends DynamicComplexProperty implements IBasedataField {

    protected String baseEntityId;
    protected String orgProp;
    protected String numberProp = "billno";
    protected String displayProp = "billno";

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.complexType = null;
    }

    @Override
    public IDataEntityType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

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

    public String getDisplayValue(DynamicObject value) {
        return BasedataProp.displayValue(value, displayProp, numberProp);
    }

    public Object convertPKValueType(DynamicObjectType type, Object pkValue) {
        return BasedataProp.convertPk(type, pkValue);
    }
}
