/*
 * Mutable argument bean for a bill-level query from the s side. Tenant code, account id and entity
 * key say where to look, and sBillIds lists the bills.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Query for the direct downstream bill links of some source bills.
 */
public class CtLkDownQueryArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private List<Long> sBillIds;

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    /**
     * Keeps the caller's list as given, unlike the entry-level query args, which copy. Later
     * changes to that list show through here, and null is stored as null.
     */
    public void setsBillIds(List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }
}
