/*
 * Groups the bill ids and entry row ids of one entry, named by its main entity key and entry key.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Bills and entry rows of one entry of a bill.
 */
@Getter
@Setter
@NoArgsConstructor
public class CtBillEntryInfo {
    private String mainEntityKey;
    private String entryKey;
    /**
     * The set drops duplicate bill ids and keeps the order they were first added.
     */
    private Collection<Long> billIds = new LinkedHashSet<>();
    /**
     * The list keeps entry ids in order and keeps duplicates.
     */
    private Collection<Long> entryIds = new ArrayList<>();

    public CtBillEntryInfo(String mainEntityKey, String entryKey, Collection<Long> billIds, Collection<Long> entryIds) {
        this.mainEntityKey = mainEntityKey;
        this.entryKey = entryKey;
        // Copies both inputs so the caller's later changes do not reach this object; null gives an
        // empty collection, and bill ids [5, 5, 7] become {5, 7}.
        this.billIds = billIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(billIds);
        this.entryIds = entryIds == null ? new ArrayList<>() : new ArrayList<>(entryIds);
    }
}
