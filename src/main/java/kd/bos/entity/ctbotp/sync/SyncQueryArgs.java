/*
 * Collects the filters for a sync log query. Each add method stores its value and returns the same
 * object, so calls chain; the getters hand the values to whatever runs the query.
 */
package kd.bos.entity.ctbotp.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions of a sync log query, built fluently:
 * {@code SyncQueryArgs.create().addSTenantCode(t).addSAccountId(a)}, then the source entity and
 * bills, the target tenant, account and entity, and the sync type.
 */
public class SyncQueryArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * Starts empty, so a query without bill ids gives an empty list, never null.
     */
    private List<Long> sBillIds = new ArrayList<>();
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private String syncType;

    public static SyncQueryArgs create() {
        return new SyncQueryArgs();
    }

    /**
     * Like the other single-value adds, a second call replaces the first value.
     */
    public SyncQueryArgs addSTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
        return this;
    }

    public SyncQueryArgs addSAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
        return this;
    }

    public SyncQueryArgs addSEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
        return this;
    }

    /**
     * Appends to the ids already added, so repeated calls add up and duplicates are kept; a null
     * list adds nothing.
     */
    public SyncQueryArgs addSBillIds(List<Long> sBillIds) {
        if (sBillIds != null) {
            this.sBillIds.addAll(sBillIds);
        }
        return this;
    }

    public SyncQueryArgs addTTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
        return this;
    }

    public SyncQueryArgs addTAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
        return this;
    }

    public SyncQueryArgs addTEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
        return this;
    }

    /**
     * Returns nothing, so it cannot sit inside a chain and must be called as its own statement.
     */
    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    /**
     * Named with a lower-case s or t after "get" so the property names keep the fields' spelling.
     */
    public String getsTenantCode() {
        return sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    /**
     * Returns the list itself, so changes a caller makes to it become part of the query.
     */
    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public String getSyncType() {
        return syncType;
    }
}
