package kd.bos.service.ctbotp.convert;

/**
 * A selected source bill and the convert rule that took it (rule id blank while no rule matched).
 */
public class BillAndRule {

    private Object billId;

    private String billNo;

    private String ruleId;

    private String ruleName;

    public BillAndRule(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
