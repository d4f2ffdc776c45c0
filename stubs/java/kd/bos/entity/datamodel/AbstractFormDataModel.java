// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.orm.query.QFilter;

/**
 * A data model over one bill (a DynamicObject of a MainEntityType): new bills with default values,
 * values by field and row, entry rows with a current row per entry (so sub-entry rows are those of
 * the parent entry's current row), context variables and services such as IDefValueProvider.
 * A field's default is, in this order: the context variable of the field's name (for the bill type
 * field also DEFAULT_BILLTYPE_ID), the IDefValueProvider service, the field's own default.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Context variable naming the bill type a new bill gets when no variable names its bill type field. */
    public static final String DEFAULT_BILLTYPE_ID = "DEFAULT_BILLTYPE_ID";

    /** The bill the model works on. */
    protected DynamicObject dataEntity;

    /** Current row index per entry key; null means every entry is at its first row. */
    protected Map<String, Integer> repository;

    private MainEntityType dataEntityType;
    private final String entityNumber;
    private final Map<Class<?>, Object> services;
    private final Map<String, Object> contextVariables = new HashMap<>();

    protected AbstractFormDataModel(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        this.entityNumber = dataEntityType.getName();
        this.services = new HashMap<>();
    }

    protected AbstractFormDataModel(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        this.entityNumber = entityNumber;
        this.services = services == null ? new HashMap<>() : services;
    }

    /** Loads the bill from the page cache. */
    protected abstract DynamicObject loadFromCache();

    /** Creates the page's data. */
    public abstract void create();

    public abstract DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue);

    public abstract Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues);

    public abstract Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters);

    public abstract void setCombinedValue(String combinedKey, String valueKey, Object value, int row);

    @Override
    public MainEntityType getDataEntityType() {
        if (dataEntityType == null) {
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    // ---- services and context variables

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }

    /** Start of a batch of changes; the model raises no change events, so nothing to hold back. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    // ---- new data

    /** A new bill of the model's entity with the default value of every head field. */
    @Override
    public void createNewData() {
        MainEntityType type = getDataEntityType();
        DynamicObject bill = new DynamicObject(type);
        fillDefaultValues(type, bill);
        this.dataEntity = bill;
        this.repository = null;
    }

    /** Takes the given bill (a DynamicObject) as the model's data. */
    public void createNewData(Object newDataEntity) {
        this.dataEntity = (DynamicObject) newDataEntity;
        this.repository = null;
    }

    private void fillDefaultValues(EntityType type, DynamicObject row) {
        IDefValueProvider provider = getService(IDefValueProvider.class);
        if (provider == null) {
            provider = new DefaultDefValueProvider();
        }
        Set<IDataEntityProperty> refIdProps = new HashSet<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicComplexProperty && ((DynamicComplexProperty) prop).getRefIdProp() != null) {
                refIdProps.add(((DynamicComplexProperty) prop).getRefIdProp());
            }
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof IFieldHandle) || prop instanceof EntryProp || prop == type.getPrimaryKey()
                    || refIdProps.contains(prop)) {
                continue;
            }
            Object value = contextVariables.get(prop.getName());
            if (value == null && prop instanceof BillTypeProp) {
                value = contextVariables.get(DEFAULT_BILLTYPE_ID);
            }
            if (value == null) {
                value = provider.getDefValue((IFieldHandle) prop);
            }
            if (value != null && !"".equals(value)) {
                setPropValue(row, prop, value);
            }
        }
    }

    /** Removes the entry rows that hold no value. */
    @Override
    public void clearNoDataRow() {
        if (dataEntity == null) {
            return;
        }
        for (EntityType type : getDataEntityType().getAllEntities().values()) {
            if (type instanceof MainEntityType) {
                continue;
            }
            for (DynamicObjectCollection rows : allCollections(type)) {
                rows.removeIf(row -> !hasData(type, row));
            }
        }
    }

    private boolean hasData(EntityType type, DynamicObject row) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey() || prop.getName().equals("seq")) {
                continue;
            }
            Object value = prop.getValue(row);
            if (value instanceof DynamicObjectCollection) {
                if (!((DynamicObjectCollection) value).isEmpty()) {
                    return true;
                }
            } else if (value != null && !"".equals(value) && !Boolean.FALSE.equals(value)
                    && !(value instanceof BigDecimal && ((BigDecimal) value).signum() == 0)
                    && !(value instanceof Number && !(value instanceof BigDecimal) && ((Number) value).longValue() == 0)) {
                return true;
            }
        }
        return false;
    }

    /** Every collection of the entity's rows in the bill (for a sub-entry: under every entry row). */
    private List<DynamicObjectCollection> allCollections(EntityType type) {
        List<DynamicObjectCollection> result = new ArrayList<>();
        IDataEntityType parent = type.getParent();
        if (parent == null || parent instanceof MainEntityType) {
            result.add(dataEntity.getDynamicObjectCollection(type.getName()));
        } else {
            for (DynamicObjectCollection parentRows : allCollections((EntityType) parent)) {
                for (DynamicObject parentRow : parentRows) {
                    result.add(parentRow.getDynamicObjectCollection(type.getName()));
                }
            }
        }
        return result;
    }

    // ---- entries

    private EntityType entityType(String entryKey) {
        EntityType type = getDataEntityType().getAllEntities().get(entryKey);
        if (type == null) {
            throw new IllegalArgumentException("no entry " + entryKey + " in " + getDataEntityType().getName());
        }
        return type;
    }

    /** The row holding the given entity's rows: the bill, or the current row of the parent entry. */
    private DynamicObject ownerRow(EntityType type) {
        IDataEntityType parent = type.getParent();
        if (parent == null || parent instanceof MainEntityType) {
            return dataEntity;
        }
        return getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
    }

    private DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return rows.get(rowIndex);
    }

    /** The rows of an entry (of a sub-entry: those under the parent entry's current row). */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType type = entityType(entryKey);
        if (type instanceof MainEntityType) {
            return null;
        }
        DynamicObject owner = ownerRow(type);
        return owner == null ? null : owner.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return getEntryRowEntity(entryKey, rowIndex);
    }

    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer index = repository == null ? null : repository.get(entryKey);
        return index == null ? 0 : index;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        if (repository == null) {
            repository = new HashMap<>();
        }
        repository.put(entryKey, rowIndex);
    }

    /** Appends rowCount new rows, with default values, to the entry. */
    public void batchCreateNewEntryRow(String entryKey, int rowCount) {
        EntityType type = entityType(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null) {
            throw new IllegalStateException("entry " + entryKey + " has no parent row");
        }
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(type);
            fillDefaultValues(type, row);
            rows.add(row);
        }
    }

    /** Removes all rows of the entry. */
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null) {
            rows.clear();
        }
        if (repository != null) {
            repository.remove(entryKey);
        }
    }

    // ---- values

    private IDataEntityProperty field(String fieldKey) {
        IDataEntityProperty prop = getDataEntityType().findProperty(fieldKey);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + fieldKey + " in " + getDataEntityType().getName());
        }
        return prop;
    }

    private DynamicObject rowOf(IDataEntityProperty prop, int rowIndex) {
        IDataEntityType owner = prop.getParent();
        if (owner == null || owner instanceof MainEntityType) {
            return dataEntity;
        }
        return getEntryRowEntity(owner.getName(), rowIndex < 0 ? getEntryCurrentRowIndex(owner.getName()) : rowIndex);
    }

    @Override
    public Object getValue(String fieldKey) {
        return getValue(fieldKey, -1);
    }

    @Override
    public Object getValue(String fieldKey, int rowIndex) {
        IDataEntityProperty prop = field(fieldKey);
        DynamicObject row = rowOf(prop, rowIndex);
        return row == null ? null : prop.getValue(row);
    }

    @Override
    public void setValue(String fieldKey, Object value) {
        setValue(fieldKey, value, -1);
    }

    @Override
    public void setValue(String fieldKey, Object value, int rowIndex) {
        IDataEntityProperty prop = field(fieldKey);
        DynamicObject row = rowOf(prop, rowIndex);
        if (row == null) {
            throw new IllegalArgumentException("no row " + rowIndex + " for field " + fieldKey);
        }
        setPropValue(row, prop, value);
    }

    /** Sets a value (simple fields convert it to their type); basedata fields take an object or its id. */
    private void setPropValue(DynamicObject row, IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;
            if (value == null || value instanceof DynamicObject) {
                prop.setValue(row, value);
                return;
            }
            DynamicObjectType refType = basedataProp.getDynamicComplexPropertyType();
            Object pk = basedataProp.convertPKValueType(refType, value);
            DynamicObject ref = loadReferenceData(refType, pk);
            if (ref != null) {
                prop.setValue(row, ref);
            } else if (basedataProp.getRefIdProp() != null) {
                basedataProp.getRefIdProp().setValue(row, pk);
            }
            return;
        }
        prop.setValue(row, value);
    }
}
