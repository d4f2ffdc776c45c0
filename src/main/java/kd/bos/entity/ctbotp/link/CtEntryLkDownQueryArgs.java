/*
 * Mutable argument bean for an entry-link query keyed from the s side. Tenant code, account id,
 * main entity key and entry key say where to look, sBillIds and sEntryIds narrow the rows, and
 * onlyDirtTarget is passed through as a flag. The id-list setters accept any Collection and store
 * a fresh ArrayList, so later edits to the caller's collection do not reach this object.
 */
package kd.bos.entity.ctbotp.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Query for the downstream entry links of some source entry rows.
 */
public class CtEntryLkDownQueryArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sMainEntityKey;
    private String sEntryKey;
    private List<Long> sBillIds;
    private List<Long> sEntryIds;
    /**
     * A primitive field, so it reads false until set.
     */
    private boolean onlyDirtTarget;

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

    public String getsMainEntityKey() {
        return sMainEntityKey;
    }

    public void setsMainEntityKey(String sMainEntityKey) {
        this.sMainEntityKey = sMainEntityKey;
    }

    public String getsEntryKey() {
        return sEntryKey;
    }

    public void setsEntryKey(String sEntryKey) {
        this.sEntryKey = sEntryKey;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(Collection<Long> sBillIds) {
        // Copies into a new ArrayList that keeps duplicates and the source's iteration order, and
        // null clears the field; the getter hands back this internal list, so edits through it
        // change the query.
        this.sBillIds = sBillIds == null ? null : new ArrayList<>(sBillIds);
    }

    public List<Long> getsEntryIds() {
        return sEntryIds;
    }

    public void setsEntryIds(Collection<Long> sEntryIds) {
        this.sEntryIds = sEntryIds == null ? null : new ArrayList<>(sEntryIds);
    }

    public boolean isOnlyDirtTarget() {
        return onlyDirtTarget;
    }

    public void setOnlyDirtTarget(boolean onlyDirtTarget) {
        this.onlyDirtTarget = onlyDirtTarget;
    }
}
