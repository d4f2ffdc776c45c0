/*
 * Maps a bill link row to table t_ctbotp_billlks through the platform's entity annotations: the
 * class annotation names the entity, table and route key, and each getter's annotation gives the
 * property name, column alias and JDBC type. Each side is recorded as tenant code, account, entity
 * key, table id, bill id and sync model. The class keeps Object's equals and hashCode, so two rows
 * with the same values stay distinct in a set, unlike CtBillSyncRoute.
 */
package kd.bos.entity.ctbotp.link;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Bill-level link between a source bill of one tenant and a target bill of another.
 * Stored on the target tenant, one row per target bill (entity bos_ctbotp_billlk).
 */
@DataEntityTypeAttribute(name = "bos_ctbotp_billlk", tableName = "t_ctbotp_billlks", dbRouteKey = "sys")
public class CtBillLk implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization of stored links stable across compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The id is a boxed Long, so an unsaved row can hold null.
     */
    private Long id;
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sTableId;
    private Long sBillId;
    private String sSyncModel;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tTableId;
    private Long tBillId;
    private String tSyncModel;

    /**
     * Every column alias is the property name with an f prefix, so id becomes fid and tbillid
     * becomes ftbillid; id is the only primary key column.
     */
    @SimplePropertyAttribute(name = "id", alias = "fid", dbType = java.sql.Types.BIGINT, isPrimaryKey = true)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Codes, account ids and entity keys are VARCHAR columns, while table and bill ids are BIGINT.
     */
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

    /**
     * Id accessors such as getSTableId capitalise the prefix letter while the string accessors
     * keep it lowercase; the annotation still names the property stableid and the column
     * fstableid.
     */
    @SimplePropertyAttribute(name = "stableid", alias = "fstableid", dbType = java.sql.Types.BIGINT)
    public Long getSTableId() {
        return sTableId;
    }

    public void setSTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    @SimplePropertyAttribute(name = "sbillid", alias = "fsbillid", dbType = java.sql.Types.BIGINT)
    public Long getSBillId() {
        return sBillId;
    }

    public void setSBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    /**
     * Each side has its own sync model column; the shown code sets no rule tying the two values
     * together.
     */
    @SimplePropertyAttribute(name = "ssyncmodel", alias = "fssyncmodel", dbType = java.sql.Types.VARCHAR)
    public String getsSyncModel() {
        return sSyncModel;
    }

    public void setsSyncModel(String sSyncModel) {
        this.sSyncModel = sSyncModel;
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

    @SimplePropertyAttribute(name = "ttableid", alias = "fttableid", dbType = java.sql.Types.BIGINT)
    public Long getTTableId() {
        return tTableId;
    }

    public void setTTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    @SimplePropertyAttribute(name = "tbillid", alias = "ftbillid", dbType = java.sql.Types.BIGINT)
    public Long getTBillId() {
        return tBillId;
    }

    public void setTBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    @SimplePropertyAttribute(name = "tsyncmodel", alias = "ftsyncmodel", dbType = java.sql.Types.VARCHAR)
    public String gettSyncModel() {
        return tSyncModel;
    }

    public void settSyncModel(String tSyncModel) {
        this.tSyncModel = tSyncModel;
    }
}
