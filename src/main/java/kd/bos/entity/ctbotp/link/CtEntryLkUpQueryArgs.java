/*
 * Mutable argument bean for an entry-link query keyed from the t side. Tenant code, account id,
 * main entity key and entry key say where to look, tBillIds and tEntryIds narrow the rows, and
 * onlyDirtTarget is passed through as a flag. The id-list setters accept any Collection and store
 * a fresh ArrayList, so later edits to the caller's collection do not reach this object.
 */
package kd.bos.entity.ctbotp.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Query for the upstream entry links of some target entry rows.
 */
public class CtEntryLkUpQueryArgs {

    private String tTenantCode;
    private String tAccountId;
    private String tMainEntityKey;
    private String tEntryKey;
    private List<Long> tBillIds;
    private List<Long> tEntryIds;
    /**
     * A primitive field, so it reads false until set.
     */
    private boolean onlyDirtTarget;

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

    public String gettMainEntityKey() {
        return tMainEntityKey;
    }

    public void settMainEntityKey(String tMainEntityKey) {
        this.tMainEntityKey = tMainEntityKey;
    }

    public String gettEntryKey() {
        return tEntryKey;
    }

    public void settEntryKey(String tEntryKey) {
        this.tEntryKey = tEntryKey;
    }

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    public void settBillIds(Collection<Long> tBillIds) {
        // Copies into a new ArrayList that keeps duplicates and the source's iteration order, and
        // null clears the field; the getter hands back this internal list, so edits through it
        // change the query.
        this.tBillIds = tBillIds == null ? null : new ArrayList<>(tBillIds);
    }

    public List<Long> gettEntryIds() {
        return tEntryIds;
    }

    public void settEntryIds(Collection<Long> tEntryIds) {
        this.tEntryIds = tEntryIds == null ? null : new ArrayList<>(tEntryIds);
    }

    public boolean isOnlyDirtTarget() {
        return onlyDirtTarget;
    }

    public void setOnlyDirtTarget(boolean onlyDirtTarget) {
        this.onlyDirtTarget = onlyDirtTarget;
    }
}
