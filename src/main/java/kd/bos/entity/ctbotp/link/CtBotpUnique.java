/*
 * Plain serializable holder for one link row. The s-prefixed fields (tenant code, account id,
 * entity key, sBillId) describe one side, and tEntityKey with tBillId describe the other. Each
 * field has a matching get/set pair and no checks.
 */
package kd.bos.entity.ctbotp.link;

import java.io.Serializable;

/**
 * The single bill-level link row a cross-tenant save makes for each target bill.
 */
public class CtBotpUnique implements Serializable {

    /**
     * Pinned to 1L, so Java serialization treats instances written by earlier builds as compatible
     * even after the field list changes.
     */
    private static final long serialVersionUID = 1L;

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * Boxed Long, so an id that was never set reads as null rather than 0.
     */
    private Long sBillId;
    private String tEntityKey;
    private Long tBillId;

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

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }
}
