package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.sync.SyncLog;
import lombok.Getter;
import lombok.Setter;

/**
 * Arguments of a save on the target tenant (ICtSaveService.ctSave, /ctbotp/ctSave).
 */
@Getter
@Setter
public class CtSaveArgs {
    private String ruleId;
    private Long ruleVerId;
    private Long ruleExtVerId;
    private String syncType;
    private boolean batchPush;
    private boolean checkPushAgain;
    private String targetBillOp;
    private List<CtDataEntity> data = new ArrayList<>();
    private List<SyncLog> sSyncLogs = new ArrayList<>();
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId == null ? null : String.valueOf(ruleId);
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<SyncLog> getsSyncLogs() {
        return sSyncLogs;
    }

    public void setsSyncLogs(List<SyncLog> sSyncLogs) {
        this.sSyncLogs = sSyncLogs;
    }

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

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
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

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }
}
