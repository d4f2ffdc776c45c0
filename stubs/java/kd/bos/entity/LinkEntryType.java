// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The link entry under an entry: one row per source row an entry row was made from. */
public class LinkEntryType extends EntryType {

    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }

    /** Control field name to the property holding this link row's share of it (none here). */
    public Map<String, DynamicProperty> getCtrlFieldProps() {
        return new LinkedHashMap<>();
    }
}
