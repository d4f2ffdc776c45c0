package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Data conditions of a rule, checked on the source rows. dataRangeMode: "0" per row,
 * "1" a bill fails when any row fails, "2" a bill passes when any row passes.
 */
@Data
public class CtFilterPolicy {
    private String dataRangeMode = "0";
    private List<CtCRCondition> conditionList = new ArrayList<>();
}
