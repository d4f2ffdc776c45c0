// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** The head entity of a bill: names of its bill number, status, type and main org fields. */
public class BillEntityType extends MainEntityType {

    protected String billNo;
    protected String billStatus;
    protected String billType;
    protected String mainOrg;
    protected String extendName;
    protected String versionControl;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The entity this one extends (its own name when it extends none). */
    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public String getVersionControl() {
        return versionControl;
    }

    public void setVersionControl(String versionControl) {
        this.versionControl = versionControl;
    }
}
