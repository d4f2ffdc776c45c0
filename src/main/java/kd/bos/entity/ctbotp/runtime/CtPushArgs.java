/*
 * Carries one push request from the source tenant to the convert service: the rows the user
 * picked, the rule and its version ids, the organizations, and the source and target tenant and
 * account. Lombok makes the plain getters and setters, and the hand-written accessors below stand
 * in for the ones it would make for the s- and t-prefixed fields.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.datamodel.ListSelectedRow;
import lombok.Getter;
import lombok.Setter;

/**
 * Arguments of a push on the source tenant (ICtConvertService.ctPush, given as JSON).
 */
@Getter
@Setter
public class CtPushArgs extends AbstractCtConvertServiceArgs {
    /**
     * Starts empty, like ctBillLks below, so a request built without rows reads as an empty list,
     * not null.
     */
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private String syncType;
    private Long rootJobId;
    private Object sourceOperate;
    private Object currentOrgId;
    private Long defOrgId;
    private boolean hasRight;
    private List<CtBillLk> ctBillLks = new ArrayList<>();
    private boolean batchPush;
    private boolean checkPushAgain;
    private String targetBillOp;
    private String ruleName;
    /**
     * Primitive, unlike the Long version ids of CtSyncArgs, so a version missing from the JSON
     * reads as 0.
     */
    private long ruleVerId;
    private long ruleExtVerId;
    private String sTenantCode;
    private String sAccountId;
    private String tTenantCode;
    private String tAccountId;

    /**
     * Named with a lower-case prefix after "get", here and in the accessors below, so the property
     * name keeps the field's spelling.
     */
    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }
}
