/*
 * Maps a bill routing row to table t_ctbotp_billroute: each side is tenant code, account, entity
 * key and bill id, without the table ids and sync models CtBillLk has, plus a creation time.
 * Unlike CtBillLk it defines value equality over the eight routing fields, so routes can be
 * deduplicated in hash-based collections.
 */
package kd.bos.entity.ctbotp.link;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Bill-level sync route: which target tenant, account and entity a source bill went to
 * (entity bos_ctbotp_billroute).
 */
@DataEntityTypeAttribute(name = "bos_ctbotp_billroute", tableName = "t_ctbotp_billroute", dbRouteKey = "sys")
public class CtBillSyncRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sBillId;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tBillId;
    /**
     * createTime maps to a TIMESTAMP column through java.util.Date.
     */
    private Date createTime;

    /**
     * Column aliases follow the same f-prefixed pattern as CtBillLk, with fid as the primary key.
     */
    @SimplePropertyAttribute(name = "id", alias = "fid", dbType = java.sql.Types.BIGINT, isPrimaryKey = true)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "stenantcode", alias = "fstenantcode", dbType = java.sql.Types.VARCHAR)
    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    @SimplePropertyAttribute(name = "saccountid", alias = "fsaccountid", dbType = java.sql.Types.VARCHAR)
    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    @SimplePropertyAttribute(name = "sentitykey", alias = "fsentitykey", dbType = java.sql.Types.VARCHAR)
    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    @SimplePropertyAttribute(name = "sbillid", alias = "fsbillid", dbType = java.sql.Types.BIGINT)
    public Long getSBillId() {
        return sBillId;
    }

    public void setSBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    @SimplePropertyAttribute(name = "ttenantcode", alias = "fttenantcode", dbType = java.sql.Types.VARCHAR)
    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    @SimplePropertyAttribute(name = "taccountid", alias = "ftaccountid", dbType = java.sql.Types.VARCHAR)
    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    @SimplePropertyAttribute(name = "tentitykey", alias = "ftentitykey", dbType = java.sql.Types.VARCHAR)
    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    @SimplePropertyAttribute(name = "tbillid", alias = "ftbillid", dbType = java.sql.Types.BIGINT)
    public Long getTBillId() {
        return tBillId;
    }

    public void setTBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    @SimplePropertyAttribute(name = "createtime", alias = "fcreatetime", dbType = java.sql.Types.TIMESTAMP)
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Two routes are equal when all route fields match; the id and the create time do not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false; it also accepts subclasses.
        if (!(o instanceof CtBillSyncRoute)) {
            return false;
        }
        CtBillSyncRoute that = (CtBillSyncRoute) o;
        // Objects.equals treats two nulls as equal and compares Long ids by value, not by
        // reference: two routes with sBillId 100L and tBillId 200L held in separate Long objects,
        // the same codes, accounts and keys, but ids 1 and 2 are equal.
        return Objects.equals(sTenantCode, that.sTenantCode) && Objects.equals(sAccountId, that.sAccountId)
                && Objects.equals(sEntityKey, that.sEntityKey) && Objects.equals(sBillId, that.sBillId)
                && Objects.equals(tTenantCode, that.tTenantCode) && Objects.equals(tAccountId, that.tAccountId)
                && Objects.equals(tEntityKey, that.tEntityKey) && Objects.equals(tBillId, that.tBillId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal routes share a hash and, in the
        // example above, both land in one HashSet entry. Changing any of these fields after a
        // route is put in a hash set or used as a map key changes its hash, and the collection can
        // no longer find it.
        return Objects.hash(sTenantCode, sAccountId, sEntityKey, sBillId, tTenantCode, tAccountId, tEntityKey, tBillId);
    }

}
