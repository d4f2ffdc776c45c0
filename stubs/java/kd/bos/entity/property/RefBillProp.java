// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** A field that refers to a bill: its value is the bill, its id is kept in the ref id property. */
public class RefBillProp extends AbstractRefProp {

    public RefBillProp() {
        super("billno", "billno");
    }
}
