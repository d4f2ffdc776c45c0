package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * The entities a rule links on: source entry and sub-entry, target entry and sub-entry.
 */
@Data
public class CtLinkEntityPolicy {
    private String sourceEntryKey;
    private String sourceSubEntryKey;
    private String targetEntryKey;
    private String targetSubEntryKey;
    /** Path of the target link entity, e.g. "billhead|entryentity". */
    private String targetEntityKeys = "";
}
