// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Reads and writes fields relative to one row (a bill head, an entry row or a sub-entry row). A
 * key is a field name ({@code qty}), may start with entity names ({@code entryentity.qty},
 * {@code entry.sub.f}) and may go on into a referenced object ({@code org.number}, {@code org.id},
 * {@code org_id}). Fields of the row's parents (the bill head for an entry row) are found too.
 */
public class RowDataModel {

    private final String entityKey;
    private final MainEntityType mainEntityType;
    private DynamicObject activeRow;

    public RowDataModel(String entityKey, MainEntityType mainEntityType) {
        this.entityKey = entityKey;
        this.mainEntityType = mainEntityType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setRowContext(DynamicObject row) {
        this.activeRow = row;
    }

    public Object getActiveRow() {
        return activeRow;
    }

    public Object getValue(String key) {
        if (activeRow == null || key == null || key.isEmpty()) {
            return null;
        }
        String[] items = key.split("\\.");
        int[] index = {0};
        DynamicObject owner = findOwner(items, index);
        if (owner == null) {
            return null;
        }
        int i = index[0];
        Object value = read(owner, items[i]);
        for (i++; i < items.length; i++) {
            if (value instanceof DynamicObject) {
                value = read((DynamicObject) value, items[i]);
            } else if (!"id".equalsIgnoreCase(items[i])) {
                return null;
            }
        }
        return value;
    }

    public void setValue(String key, Object value) {
        if (activeRow == null || key == null || key.isEmpty()) {
            return;
        }
        String[] items = key.split("\\.");
        int[] index = {0};
        DynamicObject owner = findOwner(items, index);
        if (owner == null) {
            return;
        }
        int i = index[0];
        for (; i < items.length - 1 && owner != null; i++) {
            Object next = read(owner, items[i]);
            owner = next instanceof DynamicObject ? (DynamicObject) next : null;
        }
        if (owner != null && hasProp(owner, items[i])) {
            owner.set(items[i], value);
        }
    }

    /**
     * The object holding the first field of the key. Leading entity names choose the row among the
     * active row and its parents; index gets the position of the field in items.
     */
    private DynamicObject findOwner(String[] items, int[] index) {
        DynamicObject start = activeRow;
        int i = 0;
        while (i < items.length - 1) {
            DynamicObject row = ancestor(items[i]);
            if (row == null) {
                break;
            }
            start = row;
            i++;
        }
        index[0] = i;
        for (DynamicObject obj = start; obj != null; obj = parent(obj)) {
            if (hasProp(obj, items[i]) || readIdSuffix(obj, items[i]) != null) {
                return obj;
            }
        }
        return null;
    }

    private DynamicObject ancestor(String entityName) {
        for (DynamicObject obj = activeRow; obj != null; obj = parent(obj)) {
            if (entityName.equals(obj.getDataEntityType().getName())) {
                return obj;
            }
        }
        return null;
    }

    private static DynamicObject parent(DynamicObject obj) {
        Object parent = obj.getParent();
        return parent instanceof DynamicObject ? (DynamicObject) parent : null;
    }

    private static boolean hasProp(DynamicObject obj, String name) {
        return obj.getDataEntityType().getProperties().containsKey(name);
    }

    private static Object read(DynamicObject obj, String name) {
        if (hasProp(obj, name)) {
            return obj.get(name);
        }
        if ("id".equalsIgnoreCase(name)) {
            return obj.getPkValue();
        }
        DynamicObject ref = readIdSuffix(obj, name);
        return ref == null ? null : ref.getPkValue();
    }

    /** For "org_id" where only "org" is a property: the referenced object. */
    private static DynamicObject readIdSuffix(DynamicObject obj, String name) {
        if (!name.endsWith("_id") || name.length() <= 3) {
            return null;
        }
        String base = name.substring(0, name.length() - 3);
        if (!hasProp(obj, base)) {
            return null;
        }
        Object ref = obj.get(base);
        return ref instanceof DynamicObject ? (DynamicObject) ref : null;
    }
}
