package kd.bos.entity.ctbotp.runtime;

import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.CtFormula;
import lombok.Data;

/**
 * One write-back formula: the source field it commits to, how (add, subtract, overwrite),
 * the value formula and the condition under which it applies.
 */
@Data
public class CtWriteBackFormula {
    private Long id;
    private boolean disabled;
    private String sourceCommitFieldKey;
    private CtWriteBackType writeBackType = CtWriteBackType.Add;
    private CtFormula formula;
    private CtCRCondition condition;
}
