// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or of a multi-basedata field): rows get the collection's parent; removed rows are kept. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object parent;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Rows removed since the collection was made (or the list was cleared). */
    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    /** Adds a new row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    private DynamicObject adopt(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        return super.add(adopt(row));
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, adopt(row));
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        return super.set(index, adopt(row));
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        boolean changed = false;
        for (DynamicObject row : rows) {
            changed |= add(row);
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(index++, row);
        }
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        deleteRows.add(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        if (removed) {
            deleteRows.add((DynamicObject) row);
        }
        return removed;
    }

    @Override
    public boolean removeIf(Predicate<? super DynamicObject> filter) {
        boolean removed = false;
        for (Iterator<DynamicObject> it = iterator(); it.hasNext();) {
            DynamicObject row = it.next();
            if (filter.test(row)) {
                it.remove();
                deleteRows.add(row);
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public void clear() {
        deleteRows.addAll(this);
        super.clear();
    }
}
