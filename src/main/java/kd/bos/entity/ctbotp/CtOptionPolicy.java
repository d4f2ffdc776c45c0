package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * Options of a rule: batch push, push once, the target operation and the rights to check.
 */
@Data
public class CtOptionPolicy {
    private boolean batchPush;
    private boolean pushOneTime;
    /** Operation run on the saved target bills: "", "submit" or "audit". */
    private String targetBillOp = "";
    private boolean checknewright;
    private boolean checksubmitright;
    private boolean checkauditright;
}
