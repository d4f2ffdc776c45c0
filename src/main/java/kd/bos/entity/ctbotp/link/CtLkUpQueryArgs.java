/*
 * Mutable argument bean for a bill-level query from the t side. Tenant code, account id and entity
 * key say where to look, and tBillIds lists the bills.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Query for the direct upstream bill links of some target bills.
 */
public class CtLkUpQueryArgs {

    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private List<Long> tBillIds;

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    /**
     * Keeps the caller's list as given, unlike the entry-level query args, which copy. Later
     * changes to that list show through here, and null is stored as null.
     */
    public void settBillIds(List<Long> tBillIds) {
        this.tBillIds = tBillIds;
    }
}
