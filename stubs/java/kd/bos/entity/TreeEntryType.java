// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** An entry whose rows form a tree. */
public class TreeEntryType extends EntryType {

    public TreeEntryType() {
    }

    public TreeEntryType(String name) {
        super(name);
    }
}
