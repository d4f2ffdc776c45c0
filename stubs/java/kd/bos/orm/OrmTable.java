// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * The tables of an entity type: one for the type itself, one per entry and sub-entry (its parent
 * key column is named like the parent's primary-key column, rows ordered by "fseq"), one per
 * multi-basedata or attachment field (relation rows keyed by their own id, with the owner's key
 * column). Column names are the property aliases. Tables and columns are created when missing.
 */
public final class OrmTable {

    public static final String SEQ_COLUMN = "fseq";

    /** One stored property: a plain value, or the id of a referenced (basedata) object. */
    public static final class Field {
        public final IDataEntityProperty prop;
        public final String column;
        public final Class<?> valueType;
        public final boolean ref;

        Field(IDataEntityProperty prop, String column, Class<?> valueType, boolean ref) {
            this.prop = prop;
            this.column = column;
            this.valueType = valueType;
            this.ref = ref;
        }

        /** The referenced type of a basedata field, or null when its entity is unknown. */
        public IDataEntityType refType() {
            try {
                IDataEntityType t = ((IComplexProperty) prop).getComplexType();
                return t == null || t.getPrimaryKey() == null ? null : t;
            } catch (RuntimeException e) {
                return null;
            }
        }

        public boolean isLocaleText() {
            Class<?> t = prop.getPropertyType();
            return t != null && ILocaleString.class.isAssignableFrom(t);
        }
    }

    public final IDataEntityType type;
    public final String table;
    public final ISimpleProperty pk;
    public final String pkColumn;
    public final Class<?> pkType;
    public final OrmTable parent;
    /** The property of the parent holding these rows (null for a root). */
    public final ICollectionProperty parentProp;
    /** Column holding the parent row's key (null for a head table). */
    public final String fkColumn;
    /** A property of the type stored in the parent-key column (e.g. a registered bill id), or null. */
    public IDataEntityProperty fkProp;
    /** Row order column of an entry table, null for heads and relation tables. */
    public final String seqColumn;
    public final boolean relation;
    public final List<Field> fields = new ArrayList<>();
    public final List<OrmTable> children = new ArrayList<>();

    private OrmTable(IDataEntityType type, OrmTable parent, ICollectionProperty parentProp, boolean relation) {
        this.type = type;
        this.parent = parent;
        this.parentProp = parentProp;
        this.relation = relation;
        String alias = relation ? parentProp.getAlias() : type.getAlias();
        if (alias == null || alias.isEmpty() || (relation && alias.equals(parentProp.getName()))) {
            alias = "t_" + (relation ? parent.type.getName() + "_" + parentProp.getName() : type.getName());
        }
        this.table = alias.toLowerCase(Locale.ROOT);
        this.pk = type.getPrimaryKey();
        if (pk == null) {
            throw new IllegalStateException("Entity " + type.getName() + " has no primary key");
        }
        this.pkColumn = column(pk);
        this.pkType = box(pk.getPropertyType());
        String parentKey = null;
        if (parent != null) {
            parentKey = parent.pkColumn;
        } else if (type.getParent() != null && type.getParent().getPrimaryKey() != null) {
            parentKey = column(type.getParent().getPrimaryKey());
        }
        this.fkColumn = parentKey;
        this.seqColumn = fkColumn != null && !relation ? SEQ_COLUMN : null;

        Set<String> refIdNames = new HashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                refIdNames.add(((DynamicComplexProperty) p).getRefIdProp().getName());
            }
        }
        Set<String> used = new HashSet<>();
        used.add(pkColumn);
        if (fkColumn != null) {
            used.add(fkColumn);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == pk || refIdNames.contains(p.getName())
                    || (p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore())) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                IDataEntityType itemType = ((ICollectionProperty) p).getItemType();
                if (itemType != null && itemType.getPrimaryKey() != null) {
                    children.add(new OrmTable(itemType, this, (ICollectionProperty) p, !(p instanceof EntryProp)));
                }
                continue;
            }
            String col = column(p);
            if (!used.add(col)) {
                if (col.equals(fkColumn) && fkProp == null) {
                    fkProp = p;
                }
                continue;
            }
            if (p instanceof IComplexProperty) {
                fields.add(new Field(p, col, refIdType((IComplexProperty) p), true));
            } else {
                fields.add(new Field(p, col, box(p.getPropertyType()), false));
            }
        }
    }

    /** The tables of a type (created or completed in the database when needed). */
    public static OrmTable of(IDataEntityType type) {
        ensureFullEntity(type);
        OrmTable t = new OrmTable(type, null, null, false);
        t.ensure();
        return t;
    }

    private static final Map<String, Boolean> FULL_DONE = new ConcurrentHashMap<>();

    /**
     * A type with part of an entity's fields first creates the tables of the whole entity, so no
     * column is added later while a transaction holds the table.
     */
    private static void ensureFullEntity(IDataEntityType type) {
        IDataEntityType root = type;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        String name = root.getName();
        if (root instanceof DataEntityType || name == null || FULL_DONE.containsKey(name)) {
            return;
        }
        FULL_DONE.put(name, Boolean.TRUE);
        try {
            IDataEntityType full = EntityMetadataCache.getDataEntityType(name);
            if (full != root && full.getPrimaryKey() != null) {
                new OrmTable(full, null, null, false).ensure();
            }
        } catch (RuntimeException e) {
            // a type built at run time: its own tables are enough
        }
    }

    /** The metadata type of an entity number; an unknown number fails with a message. */
    public static IDataEntityType entityType(String number) {
        IDataEntityType type = number == null ? null : EntityMetadataCache.getDataEntityType(number);
        if (type == null) {
            throw new KDException(new ErrorCode("bos.entityNotExist", "Entity does not exist: " + number));
        }
        return type;
    }

    private void ensure() {
        Map<String, String> cols = new LinkedHashMap<>();
        cols.put(pkColumn, DBManager.sqlType(pkType));
        if (fkColumn != null) {
            cols.put(fkColumn, DBManager.sqlType(parent != null ? parent.pkType : Long.class));
        }
        if (seqColumn != null && !hasColumn(seqColumn)) {
            cols.put(seqColumn, "INT");
        }
        for (Field f : fields) {
            cols.put(f.column, DBManager.sqlType(f.valueType));
        }
        DBManager.ensureTable(table, cols);
        for (OrmTable child : children) {
            child.ensure();
        }
    }

    public boolean hasColumn(String column) {
        for (Field f : fields) {
            if (f.column.equals(column)) {
                return true;
            }
        }
        return false;
    }

    /** The stored field of a property name (or a basedata field's id property name, or a column), or null. */
    public Field field(String name) {
        for (Field f : fields) {
            if (f.prop.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        for (Field f : fields) {
            if (f.ref && f.prop instanceof DynamicComplexProperty) {
                DynamicProperty idProp = ((DynamicComplexProperty) f.prop).getRefIdProp();
                if (idProp != null && idProp.getName().equalsIgnoreCase(name)) {
                    return f;
                }
            }
        }
        for (Field f : fields) {
            if (f.column.equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public OrmTable child(String propName) {
        for (OrmTable c : children) {
            if (c.parentProp.getName().equalsIgnoreCase(propName)) {
                return c;
            }
        }
        return null;
    }

    /** The basedata field of a relation row (the referenced object), or null. */
    public Field relationRef() {
        Field f = field("fbasedataid");
        if (f == null) {
            for (Field x : fields) {
                if (x.ref) {
                    return x;
                }
            }
        }
        return f;
    }

    /** Every table of the tree, this one first. */
    public List<OrmTable> all() {
        List<OrmTable> list = new ArrayList<>();
        list.add(this);
        for (OrmTable c : children) {
            list.addAll(c.all());
        }
        return list;
    }

    public static String column(IDataEntityProperty p) {
        String alias = p.getAlias();
        return (alias == null || alias.isEmpty() ? p.getName() : alias).toLowerCase(Locale.ROOT);
    }

    private static Class<?> refIdType(IComplexProperty p) {
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
            return box(((DynamicComplexProperty) p).getRefIdProp().getPropertyType());
        }
        try {
            IDataEntityType t = p.getComplexType();
            if (t != null && t.getPrimaryKey() != null) {
                return box(t.getPrimaryKey().getPropertyType());
            }
        } catch (RuntimeException e) {
            // unknown base entity: ids are kept as numbers
        }
        return Long.class;
    }

    static Class<?> box(Class<?> c) {
        if (c == long.class) {
            return Long.class;
        } else if (c == int.class) {
            return Integer.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == null || c == Object.class) {
            return String.class;
        }
        return c;
    }
}
