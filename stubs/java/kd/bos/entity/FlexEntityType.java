// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** The type of the flex data of a flex field. */
public class FlexEntityType extends MainEntityType {

    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }
}
