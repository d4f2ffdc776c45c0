package kd.bos.entity.ctbotp.syncdata;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The sync record of a rule version (table of entity ct_botp_rule_synclog, primary key = rule
 * version id): its rule, the source tenant's status ("S" once synchronized), when it was last
 * used for a data sync and when it was updated.
 */
@DataEntityTypeAttribute(tableName = "t_ct_botp_rule_synclog")
public class SyncRuleRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String ruleId;
    private String sourceStatus;
    private Date syncTime;
    private Date updateTime;

    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fid", dbType = java.sql.Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "fruleid", dbType = java.sql.Types.VARCHAR)
    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    @SimplePropertyAttribute(alias = "fsourcestatus", dbType = java.sql.Types.VARCHAR)
    public String getSourceStatus() {
        return sourceStatus;
    }

    public void setSourceStatus(String sourceStatus) {
        this.sourceStatus = sourceStatus;
    }

    @SimplePropertyAttribute(alias = "fsynctime", dbType = java.sql.Types.TIMESTAMP)
    public Date getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
    }

    @SimplePropertyAttribute(alias = "fupdatetime", dbType = java.sql.Types.TIMESTAMP)
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
