// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.bill;

public class BillLayoutParameter {
    private long billTypeId;
    private long orgId;

    public long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
