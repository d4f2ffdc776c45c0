// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** An entry of a form; its parent is the head (or, for a sub-entry, the entry). */
public class EntryType extends EntityType {

    protected boolean mustInput;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** Whether the entry must have at least one row. */
    public boolean isMustIuput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
