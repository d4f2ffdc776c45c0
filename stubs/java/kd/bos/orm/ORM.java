// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

/** Queries on entities by field paths, run on the stand-in's database. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return new OrmQuery(OrmTable.entityType(entityName)).run(selectFields, filters, orderBys, top);
    }

    /** Number of result rows of the query, counted up to top (when top is positive). */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, String groupBys,
            int top) {
        int count = 0;
        try (DataSet ds = queryDataSet(algoKey, entityName, selectFields, filters, null, top)) {
            while (ds.hasNext()) {
                ds.next();
                count++;
            }
        }
        return count;
    }

    /**
     * The rows as data entities of a type with one property per column (named by the column alias);
     * a column "id" is the rows' primary key.
     */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        String[] names = ds.getFieldNames();
        Class<?>[] types = ds.getFieldTypes();
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicSimpleProperty[] props = new DynamicSimpleProperty[names.length];
        for (int i = 0; i < names.length; i++) {
            props[i] = type.registerSimpleProperty(new DynamicSimpleProperty(names[i], types[i], null));
            if ("id".equalsIgnoreCase(names[i]) && type.getPrimaryKey() == null) {
                type.setPrimaryKey(props[i]); // the entity's "id" column keys the row
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (ds.hasNext()) {
            kd.bos.algo.Row row = ds.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < props.length; i++) {
                props[i].setValueFast(obj, row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }
}
