// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The link entry of an entry: the rows that record the source rows of each entry row. */
public class LinkEntryProp extends EntryProp {

    public LinkEntryProp() {
    }

    public LinkEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
