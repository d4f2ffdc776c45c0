package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Failure report of one source entry or sub-entry row.
 */
@Getter
@Setter
public class CtSourceRowReport {
    private Object entryId;
    private int entrySeq;
    private Object subEntryId;
    private int subEntrySeq;
    private List<String> failMessages = new ArrayList<>();
}
