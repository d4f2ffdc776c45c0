// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;

/**
 * A filter field path of a bill resolved to its properties: "material.number" has the source field
 * material, the latest basedata parent material and the referenced property key "number".
 */
public class FilterField {

    private String fieldName;
    private IDataEntityProperty srcFieldProp;
    private IDataEntityProperty fieldProp;
    private IDataEntityProperty latestParent;
    private String refPropKey;

    /** Null when the path does not name a field of the bill. */
    public static FilterField create(MainEntityType mainType, String fieldName) {
        if (mainType == null || fieldName == null || fieldName.isEmpty()) {
            return null;
        }
        String[] items = fieldName.split("\\.");
        IDataEntityProperty prop = mainType.findProperty(items[0]);
        int i = 1;
        // leading entry names: "entryentity.qty"
        while (prop instanceof EntryProp && i < items.length) {
            IDataEntityType itemType = ((EntryProp) prop).getItemType();
            prop = itemType.getProperties().containsKey(items[i]) ? itemType.getProperties().get(items[i]) : null;
            i++;
        }
        if (prop == null) {
            return null;
        }
        FilterField field = new FilterField();
        field.fieldName = fieldName;
        field.srcFieldProp = prop;
        int refStart = i;
        for (; i < items.length && prop != null; i++) {
            if (!(prop instanceof BasedataProp)) {
                return null;
            }
            field.latestParent = prop;
            refStart = i;
            Object refType = ((BasedataProp) prop).getComplexType();
            IDataEntityType type = refType instanceof IDataEntityType ? (IDataEntityType) refType : null;
            prop = type != null && type.getProperties().containsKey(items[i]) ? type.getProperties().get(items[i]) : null;
        }
        if (prop == null && !"id".equalsIgnoreCase(items[items.length - 1])) {
            return null;
        }
        field.fieldProp = prop == null ? field.latestParent : prop;
        if (field.latestParent == null && prop instanceof IBasedataField) {
            field.latestParent = prop;
            field.refPropKey = "id";
        } else if (field.latestParent != null) {
            field.refPropKey = String.join(".", Arrays.copyOfRange(items, refStart, items.length));
        }
        return field;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The bill's own field the path starts with. */
    public Object getSrcFieldProp() {
        return srcFieldProp;
    }

    /** The field the path ends at. */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The last basedata field on the path (the field itself for a plain basedata field). */
    public Object getLatestParent() {
        return latestParent;
    }

    /** The path inside the latest basedata parent ("number"; "id" for the basedata field itself). */
    public String getRefPropKey() {
        return refPropKey;
    }

    public CompareType getCompareType(Object compareTypeId) {
        return CompareType.get(compareTypeId);
    }
}
