package kd.bos.entity.ctbotp.sync;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A sync log row: one source bill sent by a rule to one target bill, with the sync status
 * (SyncStatusEnum) and the link sync status (LkSyncStatusEnum). Source, group and target tenants
 * each keep their own copy, matched by the unique key.
 */
public class SyncLog {

    @Getter @Setter private Long id;
    @Getter @Setter private String uniqueKey;
    @Getter @Setter private Object ruleId;
    @Getter @Setter private String rulename;
    @Getter @Setter private String syncType;
    @Getter @Setter private Object sourceOperate;
    @Getter @Setter private String stenantCode;
    private String sAccountId;
    private String sEntityKey;
    @Getter @Setter private Long sbillId;
    @Getter @Setter private String sbillNo;
    @Getter @Setter private String ttenantCode;
    private String tAccountId;
    private String tEntityKey;
    @Getter @Setter private Long tbillId;
    @Getter @Setter private String tbillNo;
    @Getter @Setter private String status;
    @Getter @Setter private String lkSyncStatus;
    @Getter @Setter private String desc;
    @Getter @Setter private Long rootJobId;
    @Getter @Setter private Date createTime;
    @Getter @Setter private int updateStatusCount;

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
