package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * Grouping of source rows: into target bills (mode, field), entry rows (2) and sub-entry rows (3).
 */
@Data
public class CtGroupByPolicy {
    private CtGroupByMode groupByMode;
    private String groupByField;
    private CtGroupByMode ctGroupByMode2;
    private String groupByField2;
    private CtGroupByMode ctGroupByMode3;
    private String groupByField3;
}
