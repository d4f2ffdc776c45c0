/*
 * Describes one row-level link with, for each side, tenant code, account, bill entity key and
 * table id, a second entity key and table id marked Lk, a bill id and an id, plus a sync model and
 * a rule version id. It has only accessors and no annotations or equals override, so two instances
 * with the same values are not equal.
 */
package kd.bos.entity.ctbotp.link;

import java.io.Serializable;

/**
 * Entry-level (TC) link between a source entry row and a target entry row; travels as JSON
 * in the save option and becomes a row of the link set's tracker table.
 */
public class CtBillTcLk implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization of this class stable across compatible
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * sTableId is a primitive long that reads 0 when unset, while tTableId and both Lk table ids
     * are Long and can be null.
     */
    private long sTableId;
    private String sLkEntityKey;
    private Long sLkTableId;
    private Long sBillId;
    private Long sId;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tTableId;
    private String tLkEntityKey;
    private Long tLkTableId;
    private Long tBillId;
    private Long tId;
    /**
     * Typed Object, so it holds whatever value the caller sets, such as a string or a number, and
     * a reader has to check its type before use.
     */
    private Object syncModel;
    /**
     * ruleVerPkId is a boxed Long and stays null unless set.
     */
    private Long ruleVerPkId;

    /**
     * Accessors keep the lowercase s or t after get and set, so JavaBeans introspection names the
     * properties sTenantCode, tLkTableId and so on.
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

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public long getsTableId() {
        return sTableId;
    }

    public void setsTableId(long sTableId) {
        this.sTableId = sTableId;
    }

    public String getsLkEntityKey() {
        return sLkEntityKey;
    }

    public void setsLkEntityKey(String sLkEntityKey) {
        this.sLkEntityKey = sLkEntityKey;
    }

    public Long getsLkTableId() {
        return sLkTableId;
    }

    public void setsLkTableId(Long sLkTableId) {
        this.sLkTableId = sLkTableId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public Long getsId() {
        return sId;
    }

    public void setsId(Long sId) {
        this.sId = sId;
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

    public Long gettTableId() {
        return tTableId;
    }

    public void settTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public String gettLkEntityKey() {
        return tLkEntityKey;
    }

    public void settLkEntityKey(String tLkEntityKey) {
        this.tLkEntityKey = tLkEntityKey;
    }

    public Long gettLkTableId() {
        return tLkTableId;
    }

    public void settLkTableId(Long tLkTableId) {
        this.tLkTableId = tLkTableId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public Long gettId() {
        return tId;
    }

    public void settId(Long tId) {
        this.tId = tId;
    }

    public Object getSyncModel() {
        return syncModel;
    }

    public void setSyncModel(Object syncModel) {
        this.syncModel = syncModel;
    }

    public Long getRuleVerPkId() {
        return ruleVerPkId;
    }

    public void setRuleVerPkId(Long ruleVerPkId) {
        this.ruleVerPkId = ruleVerPkId;
    }
}
