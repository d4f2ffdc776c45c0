/*
 * Mutable argument bean naming a tenant, an account and an entity key, plus the bill ids to look
 * up, with plain get/set accessors.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Query for the mirror bills linked to some bills of one tenant.
 */
public class CtQueryMirrorBillArgs {

    private String tenantCode;
    private String accountId;
    private String entityKey;
    private List<Long> billIds;

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    /**
     * Stores the reference passed in, so the caller's later edits to the list are seen here; null
     * stays null.
     */
    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }
}
