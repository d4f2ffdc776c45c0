/*
 * Pairs a bill entity and one of its entries with the bill ids and entry row ids to look up.
 */
package kd.bos.entity.ctbotp.apiparam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One bill entity and entry with the bill and entry row ids to look up.
 */
@Getter
@Setter
public class CtEntityEntryInfo {

    private String mainEntityKey;
    private String entryKey;
    private Collection<Long> billIds;
    private List<Long> entryIds;

    public CtEntityEntryInfo() {
    }

    public CtEntityEntryInfo(String mainEntityKey, String entryKey, Collection<Long> billIds, Collection<Long> entryIds) {
        this.mainEntityKey = mainEntityKey;
        this.entryKey = entryKey;
        this.billIds = billIds;
        // This goes through setEntryIds, so the given collection is copied; the bill ids are kept
        // as passed.
        setEntryIds(entryIds);
    }

    /**
     * The ids are copied into a new ArrayList, so later changes to the caller's collection don't
     * reach this object, and null stays null.
     */
    public void setEntryIds(Collection<Long> entryIds) {
        this.entryIds = entryIds == null ? null : new ArrayList<>(entryIds);
    }
}
