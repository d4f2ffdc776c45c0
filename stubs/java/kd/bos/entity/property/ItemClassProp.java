// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

/** An item-class field: the basedata entity it refers to is named by the value of its type field. */
public class ItemClassProp extends BasedataProp {

    protected String typePropName;

    /** The ItemClassTypeProp field (same entity) that names the base entity. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** The base entity named by the row's type field, else the field's own base entity. */
    @Override
    public IDataEntityType getComplexType(DynamicObject dataEntity) {
        if (dataEntity != null && typePropName != null && dataEntity.containsProperty(typePropName)) {
            String entity = dataEntity.getString(typePropName);
            if (entity != null && !entity.isEmpty()) {
                return EntityMetadataCache.getDataEntityType(entity);
            }
        }
        return getComplexType();
    }
}
