/*
 * Combines hand-written accessors for the s-prefixed fields with a Lombok accessor for
 * onlyDirtTarget.
 */
package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getCtBillLkDown: source bills whose downstream bills are wanted; onlyDirtTarget asks for
 * direct targets only.
 */
public class CtLkDownQueryReq {

    /**
     * The gets/sets accessors keep the property names sTenantCode, sAccountId, sEntityKey and
     * sBillIds. Lombok would name them getSTenantCode and so on, which changes the property names.
     */
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * These ids are stored and returned as the same list, with no copy.
     */
    private List<Long> sBillIds;
    /**
     * This is a Boolean, so it stays null when not sent, and readers must handle null as well as
     * true and false.
     */
    @Getter @Setter private Boolean onlyDirtTarget;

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

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }
}
