package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The cross-tenant link entry under an entry of a target bill: one row per source row the entry
 * row was made from. Its fields: sBillId, sTableId and sId of the source row (names compared
 * without case), and per control field x of the parent entry the share "x" and the former share
 * "x_old".
 */
public class CtLinkEntryType extends LinkEntryType {
    private static final String OLD_SUFFIX = "_old";

    public DynamicProperty getSBillIdProp() {
        return findLinkProp("sBillId");
    }

    public DynamicProperty getSTableIdProp() {
        return findLinkProp("sTableId");
    }

    public DynamicProperty getSIdProp() {
        return findLinkProp("sId");
    }

    /** Control field name to the property holding this link row's share of it. */
    @Override
    public Map<String, DynamicProperty> getCtrlFieldProps() {
        Map<String, DynamicProperty> props = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicProperty> entry : getOldCtrlFieldProps().entrySet()) {
            DynamicProperty prop = findLinkProp(entry.getKey());
            if (prop != null) {
                props.put(entry.getKey(), prop);
            }
        }
        return props;
    }

    /** Control field name to the property holding this link row's former share of it. */
    public Map<String, DynamicProperty> getOldCtrlFieldProps() {
        Map<String, DynamicProperty> props = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            String name = prop.getName();
            if (name.length() > OLD_SUFFIX.length() && name.toLowerCase().endsWith(OLD_SUFFIX)
                    && prop instanceof DynamicProperty) {
                props.put(name.substring(0, name.length() - OLD_SUFFIX.length()), (DynamicProperty) prop);
            }
        }
        return props;
    }

    private DynamicProperty findLinkProp(String name) {
        for (IDataEntityProperty prop : getProperties()) {
            if (prop.getName().equalsIgnoreCase(name) && prop instanceof DynamicProperty) {
                return (DynamicProperty) prop;
            }
        }
        return null;
    }
}
