// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** A sub-entry: an entry under an entry row. */
public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
