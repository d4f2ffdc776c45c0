// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** The primary key field (long or string); a long key is a LongProp, as the module's key-type checks expect. */
public class PKFieldProp extends LongProp {

    public PKFieldProp() {
        this(false);
    }

    public PKFieldProp(boolean stringKey) {
        this.propertyType = stringKey ? String.class : Long.class;
        this.defaultValue = stringKey ? "" : (Object) 0L;
        this.primaryKey = true;
        this.convertTote = false;
    }
}
