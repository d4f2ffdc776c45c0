// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * A multi-basedata field: its value is a collection of relation rows, each with "pkid" (column
 * fpkid), "fbasedataid" (the referenced object) and "fbasedataid_id" (its id, column fbasedataid).
 * The alias is the relation table.
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {

    public static final String PK = "pkid";
    public static final String BASEDATA = "fbasedataid";
    public static final String BASEDATA_ID = "fbasedataid_id";

    protected String baseEntityId;
    protected String orgProp;

    public MulBasedataProp() {
        this.propertyType = MulBasedataDynamicObjectCollection.class;
    }

    /** Makes the relation row type; call after name, alias and base entity are set. */
    public void initItemType() {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.setAlias(getAlias());
        LongProp pk = new LongProp();
        pk.setName(PK);
        pk.setAlias("fpkid");
        pk.setPrimaryKey(true);
        rowType.registerSimpleProperty(pk);
        LongProp id = new LongProp();
        id.setName(BASEDATA_ID);
        rowType.registerSimpleProperty(id);
        BasedataProp basedata = new BasedataProp();
        basedata.setName(BASEDATA);
        basedata.setAlias(BASEDATA);
        basedata.setBaseEntityId(baseEntityId);
        rowType.registerComplexProperty(basedata);
        basedata.setRefIdProp(id);
        setItemType(rowType);
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    /** The base entity's type. */
    public IDataEntityType getComplexType() {
        return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The "fbasedataid" property of the relation rows. */
    public IComplexProperty getRefBaseProp() {
        return (IComplexProperty) itemType.getProperty(BASEDATA);
    }

    /** The "fbasedataid_id" property of the relation rows. */
    public DynamicProperty getRefIdProp() {
        return itemType.getProperty(BASEDATA_ID);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
    }
}
