// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** A flex field: its value is a flex data row; basePropertyKey names the basedata field whose value decides the flex dimensions. */
public class FlexProp extends BasedataProp {

    protected String basePropertyKey;
    protected int flexTypeId;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(int flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
