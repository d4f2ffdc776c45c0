package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.plugin.tracker.CtBillCloseType;
import kd.bos.entity.ctbotp.plugin.tracker.CtExcessCheckType;
import lombok.Getter;
import lombok.Setter;

/**
 * A write-back rule: from a target bill back to the rows of its source bill. Stored as JSON.
 */
@Getter
@Setter
public class CtWriteBackRuleElement {
    private String id;
    private LocaleString name = new LocaleString();
    private String sourceEntityNumber;
    private String targetEntityNumber;
    /** The rule is enabled and may run. */
    private boolean normual = true;
    private CtWriteBackOpType opType = CtWriteBackOpType.Save;
    private List<CtWriteBackFormula> formulas = new ArrayList<>();
    private List<CtWriteBackBizRule> bizRules = new ArrayList<>();
    private CtCRCondition closeCheckCondition;
    private String entryCloseFieldKey;
    private String entryCloseFieldSuccesStatus;
    private String entryCloseFieldFailStatus;
    private String billCloseFieldKey;
    private String billCloseFieldSuccesStatus;
    private String billCloseFieldFailStatus;
    private CtBillCloseType billCloseType;
    private CtExcessCheckType excessCheckType;
    private CtCRCondition excessCheckConditon;
    private CtCRCondition excessTypeSelectCondition;
    private CtExcessCheckType excessSelectTrue;
    private CtExcessCheckType excessSelectFalse;
    private String excessCheckMessage;

    /** Takes a LocaleString, a plain text or a map of language to text. */
    public void setName(Object name) {
        this.name = CtCRCondition.toLocaleString(name);
    }
}
