// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property holding one DynamicObject of another type. Its id is kept in the ref id property
 * (a simple property of the same owner, e.g. "material_id"), when there is one.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    protected IDataEntityType complexType;
    protected DynamicProperty refIdProp;
    protected String refIdPropName;

    public DynamicComplexProperty() {
        this.propertyType = DynamicObject.class;
    }

    /** name, alias (column), the type of the value, whether it is not stored. */
    public DynamicComplexProperty(String name, String alias, DynamicObjectType complexType, boolean dbIgnore) {
        this();
        this.name = name;
        this.alias = alias;
        this.complexType = complexType;
        this.dbIgnore = dbIgnore;
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    public IDataEntityType getComplexType(DynamicObject dataEntity) {
        return getComplexType();
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }

    public DynamicProperty getRefIdProp() {
        if (refIdProp == null && refIdPropName != null && parent != null) {
            refIdProp = (DynamicProperty) parent.getProperties().get(refIdPropName);
        }
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
        this.refIdPropName = refIdProp == null ? null : refIdProp.getName();
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
        this.refIdProp = null;
    }

    /** Sets the referenced object, and its id in the ref id property; a plain id sets the id. */
    @Override
    public void setValueFast(Object dataEntity, Object value) {
        DynamicProperty idProp = dataEntity instanceof DynamicObject ? getRefIdProp() : null;
        if (value != null && !(value instanceof DynamicObject) && idProp != null) {
            // an id: the object is loaded later (a former object of another id is dropped)
            idProp.setValueFast(dataEntity, value);
            Object current = ((DynamicObject) dataEntity).getDataStorage().get(name);
            if (current instanceof DynamicObject
                    && !String.valueOf(((DynamicObject) current).getPkValue()).equals(String.valueOf(idProp.getValueFast(dataEntity)))) {
                ((DynamicObject) dataEntity).getDataStorage().put(name, null);
            }
            return;
        }
        super.setValueFast(dataEntity, value);
        if (idProp != null) {
            Object id = value == null ? null : ((DynamicObject) value).getPkValue();
            ((DynamicObject) dataEntity).getDataStorage().put(idProp.getName(),
                    id == null ? idProp.createDefaultValue((DynamicObject) dataEntity) : ((DynamicSimpleProperty) idProp).convert(id));
        }
    }

    @Override
    public DynamicProperty copy() {
        DynamicComplexProperty copy = (DynamicComplexProperty) super.copy();
        copy.refIdProp = null;
        return copy;
    }
}
