// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBManager;
import kd.bos.id.ID;

/**
 * Rows of entity types in their tables: load (entries, sub-entries and relation rows filled,
 * referenced basedata loaded as objects of their own type), save (insert or update, new rows get
 * ids, rows removed since loading are deleted) and delete.
 */
public final class OrmStore {

    private static final int CHUNK = 500;
    private static final int MAX_REF_DEPTH = 3;

    private OrmStore() {
    }

    // ---------------------------------------------------------------- load

    /** Objects of the type with these keys, in key order; missing keys are left out. */
    public static List<Object> load(IDataEntityType type, Object[] pks, boolean headOnly, boolean loadRefs) {
        return new Loader(new HashMap<>(), 0).load(type, pks, headOnly, loadRefs);
    }

    /** Fills the referenced (basedata) objects of these objects from their ids. */
    public static void loadReferences(IDataEntityType type, Object[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        OrmTable t = OrmTable.of(type);
        new Loader(new HashMap<>(), 0).fillRefs(t, Arrays.asList(objs));
    }

    /** Keys of the type's rows matching a where clause on its head table ("" for all). */
    public static List<Object> selectPks(OrmTable t, String where, Object[] params) {
        String sql = "SELECT " + DBManager.quote(t.pkColumn) + " FROM " + DBManager.quote(t.table)
                + (where == null || where.isEmpty() ? "" : " WHERE " + where);
        return DBManager.query(sql, params, rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
    }

    private static final class Loader {

        private final Map<String, Object> cache;
        private final int depth;
        private final Map<Object, Map<OrmTable.Field, Object>> pendingIds = new IdentityHashMap<>();

        Loader(Map<String, Object> cache, int depth) {
            this.cache = cache;
            this.depth = depth;
        }

        List<Object> load(IDataEntityType type, Object[] pks, boolean headOnly, boolean loadRefs) {
            List<Object> result = new ArrayList<>();
            if (pks == null || pks.length == 0) {
                return result;
            }
            OrmTable t = OrmTable.of(type);
            List<Object> keys = new ArrayList<>(new LinkedHashSet<>(normalize(t.pkType, Arrays.asList(pks))));
            Map<Object, Object> rows = readRows(t, t.pkColumn, keys, false);
            List<Object> heads = new ArrayList<>(rows.values());
            if (!headOnly) {
                for (OrmTable child : t.children) {
                    readChildren(child, rows);
                }
                for (Object head : heads) {
                    if (head instanceof DynamicObject) {
                        ((DynamicObject) head).getDataEntityState().setPkSnapshotSet(snapshot(t, (DynamicObject) head));
                    }
                }
            }
            for (Object key : keys) {
                Object row = rows.get(key);
                if (row != null) {
                    result.add(row);
                }
            }
            if (loadRefs) {
                fillRefs(t, heads);
            }
            return result;
        }

        /** Rows of t whose column is one of the values, by primary key (in table order). */
        private Map<Object, Object> readRows(OrmTable t, String column, Collection<Object> values, boolean child) {
            Map<Object, Object> rows = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>(values);
            StringBuilder cols = new StringBuilder(DBManager.quote(t.pkColumn));
            if (t.fkColumn != null) {
                cols.append(", ").append(DBManager.quote(t.fkColumn));
            }
            for (OrmTable.Field f : t.fields) {
                cols.append(", ").append(DBManager.quote(f.column));
            }
            String order = " ORDER BY " + (t.seqColumn != null ? DBManager.quote(t.seqColumn) + ", " : "")
                    + DBManager.quote(t.pkColumn);
            for (int from = 0; from < list.size(); from += CHUNK) {
                List<Object> part = list.subList(from, Math.min(list.size(), from + CHUNK));
                StringBuilder sql = new StringBuilder("SELECT ").append(cols).append(" FROM ")
                        .append(DBManager.quote(t.table)).append(" WHERE ").append(DBManager.quote(column)).append(" IN (");
                for (int i = 0; i < part.size(); i++) {
                    sql.append(i == 0 ? "?" : ",?");
                }
                sql.append(')').append(order);
                DBManager.query(sql.toString(), part.toArray(), rs -> {
                    while (rs.next()) {
                        Object obj = newInstance(t.type);
                        Object pk = rs.getObject(1);
                        t.pk.setValueFast(obj, pk);
                        int i = 2;
                        if (t.fkColumn != null) {
                            if (child) {
                                pendingParent.put(obj, rs.getObject(i));
                            }
                            if (t.fkProp instanceof DynamicProperty) {
                                ((DynamicProperty) t.fkProp).setValueFast(obj, rs.getObject(i));
                            }
                            i++;
                        }
                        for (OrmTable.Field f : t.fields) {
                            setField(obj, f, rs, i++);
                        }
                        if (obj instanceof DynamicObject) {
                            ((DynamicObject) obj).getDataEntityState().setFromDatabase(true);
                        }
                        rows.put(pk, obj);
                    }
                    return null;
                });
            }
            return rows;
        }

        private final Map<Object, Object> pendingParent = new IdentityHashMap<>();

        private void setField(Object obj, OrmTable.Field f, ResultSet rs, int i) throws java.sql.SQLException {
            Object v = rs.getObject(i);
            if (f.ref) {
                DynamicProperty idProp = f.prop instanceof DynamicComplexProperty
                        ? ((DynamicComplexProperty) f.prop).getRefIdProp() : null;
                if (idProp != null && obj instanceof DynamicObject) {
                    idProp.setValueFast(obj, v);
                }
                pendingIds.computeIfAbsent(obj, k -> new HashMap<>()).put(f, v);
                return;
            }
            if (v != null && f.isLocaleText() && !(v instanceof LocaleString)) {
                v = new LocaleString(v.toString());
            } else {
                v = DBManager.fromJdbc(v);
            }
            f.prop.setValueFast(obj, v);
        }

        private void readChildren(OrmTable t, Map<Object, Object> parents) {
            if (parents.isEmpty()) {
                return;
            }
            Map<Object, Object> rows = readRows(t, t.fkColumn, parents.keySet(), true);
            for (Object row : rows.values()) {
                Object parent = parents.get(pendingParent.remove(row));
                if (parent == null) {
                    continue;
                }
                Object coll = t.parentProp.getValueFast(parent);
                if (coll instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) coll).add((DynamicObject) row);
                }
            }
            for (OrmTable child : t.children) {
                readChildren(child, rows);
            }
        }

        /** Loads the referenced objects of the objects' basedata fields, rows of entries included. */
        void fillRefs(OrmTable t, List<Object> objs) {
            if (objs.isEmpty()) {
                return;
            }
            for (OrmTable.Field f : t.fields) {
                if (!f.ref) {
                    continue;
                }
                IDataEntityType refType = depth >= MAX_REF_DEPTH ? null : f.refType();
                if (refType == null) {
                    continue;
                }
                Class<?> refPkType = OrmTable.box(refType.getPrimaryKey().getPropertyType());
                Map<Object, Object> ids = new IdentityHashMap<>();
                Set<Object> missing = new LinkedHashSet<>();
                for (Object obj : objs) {
                    Object id = has(obj, f.prop) ? refId(obj, f) : null;
                    if (isEmptyKey(id)) {
                        continue;
                    }
                    List<Object> norm = normalize(refPkType, List.of(id));
                    if (norm.isEmpty()) {
                        continue;
                    }
                    id = norm.get(0);
                    ids.put(obj, id);
                    if (!cache.containsKey(cacheKey(refType, id))) {
                        missing.add(id);
                    }
                }
                if (!missing.isEmpty()) {
                    OrmTable rt = OrmTable.of(refType);
                    Loader inner = new Loader(cache, depth + 1);
                    for (Object ref : inner.load(refType, missing.toArray(), false, false)) {
                        cache.put(cacheKey(refType, rt.pk.getValueFast(ref)), ref);
                    }
                    inner.fillRefs(rt, new ArrayList<>(inner.loaded(rt, missing)));
                }
                for (Map.Entry<Object, Object> e : ids.entrySet()) {
                    Object ref = cache.get(cacheKey(refType, e.getValue()));
                    if (ref != null) {
                        f.prop.setValueFast(e.getKey(), ref);
                    }
                }
            }
            for (OrmTable child : t.children) {
                List<Object> rows = new ArrayList<>();
                for (Object obj : objs) {
                    if (obj instanceof DynamicObject && has(obj, child.parentProp)) {
                        Object coll = child.parentProp.getValueFast(obj);
                        if (coll instanceof Collection) {
                            rows.addAll((Collection<?>) coll);
                        }
                    }
                }
                fillRefs(child, rows);
            }
        }

        private List<Object> loaded(OrmTable rt, Set<Object> ids) {
            List<Object> list = new ArrayList<>();
            for (Object id : normalize(rt.pkType, ids)) {
                Object o = cache.get(cacheKey(rt.type, id));
                if (o != null) {
                    list.add(o);
                }
            }
            return list;
        }

        private Object refId(Object obj, OrmTable.Field f) {
            Map<OrmTable.Field, Object> pending = pendingIds.get(obj);
            if (pending != null && pending.containsKey(f)) {
                return pending.get(f);
            }
            return OrmStore.refId(obj, f);
        }
    }

    private static String cacheKey(IDataEntityType type, Object id) {
        return type.getName() + "#" + type.getAlias() + "#" + id;
    }

    private static PkSnapshotSet snapshot(OrmTable t, DynamicObject head) {
        PkSnapshotSet set = new PkSnapshotSet();
        for (OrmTable child : t.children) {
            addSnapshots(child, List.of(head), set);
        }
        return set;
    }

    private static void addSnapshots(OrmTable t, List<DynamicObject> parents, PkSnapshotSet set) {
        List<DynamicObject> rows = childRows(t, parents);
        List<Object> oids = new ArrayList<>();
        for (DynamicObject row : rows) {
            oids.add(row.getPkValue());
        }
        set.Snapshots.add(new PkSnapshot(t.table, oids));
        for (OrmTable child : t.children) {
            addSnapshots(child, rows, set);
        }
    }

    private static List<DynamicObject> childRows(OrmTable t, List<?> parents) {
        return childRows(t, parents, null);
    }

    /** The rows of a child table under these parents; parentOf (when given) gets each row's parent. */
    private static List<DynamicObject> childRows(OrmTable t, List<?> parents, Map<Object, Object> parentOf) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object parent : parents) {
            if (parent instanceof DynamicObject && has(parent, t.parentProp)) {
                Object coll = t.parentProp.getValueFast(parent);
                if (coll instanceof Collection) {
                    for (Object row : (Collection<?>) coll) {
                        rows.add((DynamicObject) row);
                        if (parentOf != null) {
                            parentOf.put(row, parent);
                        }
                    }
                }
            }
        }
        return rows;
    }

    static Object newInstance(IDataEntityType type) {
        if (type instanceof DataEntityType) {
            return ((DataEntityType) type).newInstance();
        }
        return new DynamicObject((DynamicObjectType) type);
    }

    /**
     * The id a basedata field of the object holds: its id property, else the referenced object's key;
     * an empty field gives its id property's value (0), as an empty basedata column holds.
     */
    static Object refId(Object obj, OrmTable.Field f) {
        Object id = null;
        if (f.prop instanceof DynamicComplexProperty && obj instanceof DynamicObject) {
            DynamicProperty idProp = ((DynamicComplexProperty) f.prop).getRefIdProp();
            if (idProp != null) {
                id = idProp.getValueFast(obj);
                if (!isEmptyKey(id)) {
                    return id;
                }
            }
        }
        Object v = f.prop.getValueFast(obj);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v == null ? id : v;
    }

    static boolean isEmptyKey(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0)
                || (id instanceof String && (((String) id).trim().isEmpty() || "0".equals(((String) id).trim())));
    }

    /** Keys brought to the key column's class; keys that cannot be are dropped. */
    static List<Object> normalize(Class<?> pkType, Collection<?> pks) {
        List<Object> list = new ArrayList<>();
        for (Object pk : pks) {
            if (pk instanceof DynamicObject) {
                pk = ((DynamicObject) pk).getPkValue();
            }
            if (pk == null) {
                continue;
            }
            if (pkType == Long.class) {
                if (pk instanceof Number) {
                    list.add(((Number) pk).longValue());
                } else {
                    try {
                        list.add(Long.valueOf(pk.toString().trim()));
                    } catch (NumberFormatException e) {
                        // not a key of this table
                    }
                }
            } else if (pkType == Integer.class) {
                list.add(pk instanceof Number ? ((Number) pk).intValue() : Integer.valueOf(pk.toString().trim()));
            } else {
                list.add(pk.toString());
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- save

    /** Inserts or updates the objects with their entry and relation rows; new rows get ids. */
    public static void save(IDataEntityType type, Object[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        OrmTable t = OrmTable.of(type);
        List<Object> heads = new ArrayList<>();
        for (Object obj : objs) {
            if (obj != null) {
                assignIds(t, obj);
                heads.add(obj);
            }
        }
        for (Object head : heads) {
            if (head instanceof DynamicObject && t.fkColumn == null) {
                deleteRemovedRows(t, (DynamicObject) head);
            }
        }
        writeRows(t, heads, null);
        for (Object head : heads) {
            if (head instanceof DynamicObject) {
                DynamicObject h = (DynamicObject) head;
                markSaved(t, h);
                if (t.fkColumn == null) {
                    h.getDataEntityState().setPkSnapshotSet(snapshot(t, h));
                }
            }
        }
    }

    private static void assignIds(OrmTable t, Object obj) {
        if (isEmptyKey(t.pk.getValueFast(obj))) {
            t.pk.setValueFast(obj, t.pkType == String.class ? ID.genStringId() : ID.genLongId());
        }
        for (OrmTable child : t.children) {
            for (DynamicObject row : childRows(child, List.of(obj))) {
                assignIds(child, row);
            }
        }
    }

    private static void markSaved(OrmTable t, DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (OrmTable child : t.children) {
            Object coll = has(obj, child.parentProp) ? child.parentProp.getValueFast(obj) : null;
            if (coll instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) coll).getDeleteRows().clear();
            }
            for (DynamicObject row : childRows(child, List.of(obj))) {
                markSaved(child, row);
            }
        }
    }

    /**
     * MERGE of the rows (by primary key), then of their child rows. A data entity of a type with
     * only part of the fields writes only those columns.
     */
    private static void writeRows(OrmTable t, List<?> rows, Map<Object, Object> parentOf) {
        if (rows.isEmpty()) {
            return;
        }
        boolean root = parentOf == null;
        Map<Object, Integer> seqs = new IdentityHashMap<>();
        Map<Object, List<Object>> groups = new IdentityHashMap<>();
        for (Object row : rows) {
            Object key = row instanceof DynamicObject ? ((DynamicObject) row).getDynamicObjectType() : t;
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        for (List<Object> group : groups.values()) {
            if (!root && (group = keepStored(t, group)).isEmpty()) {
                continue;
            }
            Object first = group.get(0);
            boolean withFk = t.fkColumn != null && (!root || first instanceof DynamicObject
                    && ((DynamicObject) first).getParent() instanceof DynamicObject);
            boolean withSeq = t.seqColumn != null && !t.hasColumn(t.seqColumn) && !root;
            List<OrmTable.Field> fields = new ArrayList<>();
            for (OrmTable.Field f : t.fields) {
                if (has(first, f.prop)) {
                    fields.add(f);
                }
            }
            StringBuilder cols = new StringBuilder(DBManager.quote(t.pkColumn));
            if (withFk) {
                cols.append(", ").append(DBManager.quote(t.fkColumn));
            }
            if (withSeq) {
                cols.append(", ").append(DBManager.quote(t.seqColumn));
            }
            for (OrmTable.Field f : fields) {
                cols.append(", ").append(DBManager.quote(f.column));
            }
            int n = 1 + (withFk ? 1 : 0) + (withSeq ? 1 : 0) + fields.size();
            String sql = "MERGE INTO " + DBManager.quote(t.table) + " (" + cols + ") KEY ("
                    + DBManager.quote(t.pkColumn) + ") VALUES (" + marks(n) + ")";
            List<Object[]> batch = new ArrayList<>();
            for (Object row : group) {
                Object[] values = new Object[n];
                int i = 0;
                values[i++] = t.pk.getValueFast(row);
                Object parent = !root ? parentOf.get(row)
                        : row instanceof DynamicObject ? ((DynamicObject) row).getParent() : null;
                if (withFk) {
                    values[i++] = parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : null;
                }
                int seq = !root && t.seqColumn != null ? seqs.merge(parent == null ? t : parent, 1, Integer::sum) : 0;
                if (withSeq) {
                    values[i++] = seq;
                }
                for (OrmTable.Field f : fields) {
                    Object v = f.ref ? refId(row, f) : f.prop.getValueFast(row);
                    if (seq > 0 && f.column.equals(t.seqColumn) && isEmptyKey(v)) {
                        f.prop.setValueFast(row, seq);
                        v = seq;
                    }
                    values[i++] = DBManager.toJdbc(v);
                }
                batch.add(values);
            }
            DBManager.executeBatch(sql, batch);
        }
        for (OrmTable child : t.children) {
            Map<Object, Object> childParents = new IdentityHashMap<>();
            writeRows(child, childRows(child, rows, childParents), childParents);
        }
    }

    /** A row loaded from the database is updated, not inserted: one deleted there since is not written again. */
    private static List<Object> keepStored(OrmTable t, List<Object> rows) {
        List<Object> loaded = new ArrayList<>();
        for (Object row : rows) {
            if (row instanceof DynamicObject && ((DynamicObject) row).getDataEntityState().getFromDatabase()) {
                loaded.add(t.pk.getValueFast(row));
            }
        }
        if (loaded.isEmpty()) {
            return rows;
        }
        Set<String> stored = new HashSet<>();
        selectIn(t, t.pkColumn, t.pkColumn, loaded).forEach(k -> stored.add(String.valueOf(k)));
        List<Object> kept = new ArrayList<>();
        for (Object row : rows) {
            if (!(row instanceof DynamicObject && ((DynamicObject) row).getDataEntityState().getFromDatabase())
                    || stored.contains(String.valueOf(t.pk.getValueFast(row)))) {
                kept.add(row);
            }
        }
        return kept;
    }

    // ---------------------------------------------------------------- update

    /**
     * Writes the objects into their stored rows. One loaded from the database is saved whole, as
     * by save. A new object holding a key writes only the fields it carries (values other than the
     * property's default) and the entry rows it holds, each alike (a row without id is added);
     * the stored fields and rows it does not carry stay as they are.
     */
    public static void update(IDataEntityType type, Object[] objs) {
        List<Object> whole = new ArrayList<>();
        List<Object> part = new ArrayList<>();
        for (Object obj : objs == null ? new Object[0] : objs) {
            boolean partial = obj instanceof DynamicObject && !((DynamicObject) obj).getDataEntityState().getFromDatabase()
                    && !isEmptyKey(((DynamicObject) obj).getPkValue());
            (partial ? part : whole).add(obj);
        }
        save(type, whole.toArray());
        if (!part.isEmpty()) {
            OrmTable t = OrmTable.of(type);
            for (Object obj : part) {
                assignIds(t, obj);
            }
            writeCarried(t, part, null);
        }
    }

    /** MERGE of each row's key, parent key and carried fields, then of its child rows. */
    private static void writeCarried(OrmTable t, List<?> rows, Map<Object, Object> parentOf) {
        for (Object row : rows) {
            Object parent = parentOf == null ? null : parentOf.get(row);
            StringBuilder cols = new StringBuilder(DBManager.quote(t.pkColumn));
            List<Object> values = new ArrayList<>();
            values.add(t.pk.getValueFast(row));
            if (parent instanceof DynamicObject) {
                cols.append(", ").append(DBManager.quote(t.fkColumn));
                values.add(((DynamicObject) parent).getPkValue());
            }
            for (OrmTable.Field f : t.fields) {
                if (has(row, f.prop) && carries(row, f)) {
                    cols.append(", ").append(DBManager.quote(f.column));
                    values.add(f.ref ? refId(row, f) : f.prop.getValueFast(row));
                }
            }
            DBManager.execute("MERGE INTO " + DBManager.quote(t.table) + " (" + cols + ") KEY ("
                    + DBManager.quote(t.pkColumn) + ") VALUES (" + marks(values.size()) + ")", values.toArray());
        }
        for (OrmTable child : t.children) {
            Map<Object, Object> childParents = new IdentityHashMap<>();
            writeCarried(child, childRows(child, rows, childParents), childParents);
        }
    }

    /** Whether a field holds a value other than its property's default. */
    private static boolean carries(Object row, OrmTable.Field f) {
        if (f.ref) {
            return !isEmptyKey(refId(row, f));
        }
        Object v = f.prop.getValueFast(row);
        Object d = f.prop instanceof DynamicProperty && row instanceof DynamicObject
                ? ((DynamicProperty) f.prop).createDefaultValue((DynamicObject) row) : null;
        if (v instanceof java.math.BigDecimal && d instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).compareTo((java.math.BigDecimal) d) != 0;
        }
        return !java.util.Objects.equals(v, d);
    }

    /** Whether the object carries the property (a data entity of a type with part of the fields may not). */
    private static boolean has(Object obj, IDataEntityProperty prop) {
        return !(obj instanceof DynamicObject) || ((DynamicObject) obj).getDynamicObjectType().getProperty(prop.getName()) != null;
    }

    /** Deletes the child rows of a head that are no longer in its collections. */
    private static void deleteRemovedRows(OrmTable t, DynamicObject head) {
        PkSnapshotSet snapshots = head.getDataEntityState().getPkSnapshotSet();
        boolean fresh = !head.getDataEntityState().getFromDatabase() && snapshots == null;
        deleteRemoved(t, List.of(head), snapshots, fresh);
    }

    private static void deleteRemoved(OrmTable t, List<DynamicObject> parents, PkSnapshotSet snapshots, boolean fresh) {
        for (OrmTable child : t.children) {
            List<DynamicObject> holders = new ArrayList<>();
            for (DynamicObject parent : parents) {
                if (has(parent, child.parentProp)) {
                    holders.add(parent);
                }
            }
            if (holders.isEmpty()) {
                continue;
            }
            List<DynamicObject> rows = childRows(child, holders);
            Set<Object> current = new HashSet<>();
            for (DynamicObject row : rows) {
                current.add(row.getPkValue());
            }
            Set<Object> stale = new LinkedHashSet<>();
            for (DynamicObject parent : holders) {
                Object coll = child.parentProp.getValueFast(parent);
                if (coll instanceof DynamicObjectCollection) {
                    for (DynamicObject removed : ((DynamicObjectCollection) coll).getDeleteRows()) {
                        if (removed != null && !isEmptyKey(removed.getPkValue())) {
                            stale.add(removed.getPkValue());
                        }
                    }
                }
            }
            PkSnapshot snapshot = snapshots == null ? null : snapshots.get(child.table);
            if (snapshot != null && snapshot.Oids != null) {
                stale.addAll(snapshot.Oids);
            } else if (fresh) {
                List<Object> parentKeys = new ArrayList<>();
                for (DynamicObject parent : holders) {
                    parentKeys.add(parent.getPkValue());
                }
                stale.addAll(selectIn(child, child.pkColumn, child.fkColumn, parentKeys));
            }
            stale.removeAll(current);
            deleteCascade(child, new ArrayList<>(stale));
            deleteRemoved(child, rows, snapshots, fresh);
        }
    }

    // ---------------------------------------------------------------- delete

    /** Deletes the objects of these keys with all their child rows. */
    public static void delete(IDataEntityType type, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return;
        }
        OrmTable t = OrmTable.of(type);
        deleteCascade(t, normalize(t.pkType, Arrays.asList(pks)));
    }

    private static void deleteCascade(OrmTable t, List<Object> pks) {
        if (pks.isEmpty()) {
            return;
        }
        for (OrmTable child : t.children) {
            deleteCascade(child, selectIn(child, child.pkColumn, child.fkColumn, pks));
        }
        for (int from = 0; from < pks.size(); from += CHUNK) {
            List<Object> part = pks.subList(from, Math.min(pks.size(), from + CHUNK));
            DBManager.execute("DELETE FROM " + DBManager.quote(t.table) + " WHERE " + DBManager.quote(t.pkColumn)
                    + " IN (" + marks(part.size()) + ")", part.toArray());
        }
    }

    private static List<Object> selectIn(OrmTable t, String column, String whereColumn, List<Object> values) {
        List<Object> result = new ArrayList<>();
        for (int from = 0; from < values.size(); from += CHUNK) {
            List<Object> part = values.subList(from, Math.min(values.size(), from + CHUNK));
            result.addAll(DBManager.query("SELECT " + DBManager.quote(column) + " FROM " + DBManager.quote(t.table)
                    + " WHERE " + DBManager.quote(whereColumn) + " IN (" + marks(part.size()) + ")", part.toArray(), rs -> {
                        List<Object> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getObject(1));
                        }
                        return list;
                    }));
        }
        return result;
    }

    static String marks(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(i == 0 ? "?" : ",?");
        }
        return s.toString();
    }
}
