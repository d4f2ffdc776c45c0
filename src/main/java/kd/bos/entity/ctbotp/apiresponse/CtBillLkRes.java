/*
 * Carries one bill link back from the other tenant: tenant code, account, entity key, table id,
 * bill id and sync model for each of its two sides. It holds the same twelve link fields as
 * CtBillLk but no id, and has only accessors, so it is filled field by field or by a mapper that
 * uses them.
 */
package kd.bos.entity.ctbotp.apiresponse;

/**
 * A bill link as answered by getCtDirtBillLkDown.
 */
public class CtBillLkRes extends CtBotpApiRes {

    /**
     * Fields prefixed s describe one side and fields prefixed t the other. The accessors keep the
     * lowercase prefix after get and set, so JavaBeans introspection reads the property as
     * sTenantCode, whereas a name such as getSTenantCode would be read as STenantCode.
     */
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * Table and bill ids are boxed Long, so an answer that leaves them out gives null rather than
     * 0.
     */
    private Long sTableId;
    private Long sBillId;
    private String sSyncModel;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tTableId;
    private Long tBillId;
    private String tSyncModel;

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

    public Long getsTableId() {
        return sTableId;
    }

    public void setsTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsSyncModel() {
        return sSyncModel;
    }

    public void setsSyncModel(String sSyncModel) {
        this.sSyncModel = sSyncModel;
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

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettSyncModel() {
        return tSyncModel;
    }

    public void settSyncModel(String tSyncModel) {
        this.tSyncModel = tSyncModel;
    }
}
