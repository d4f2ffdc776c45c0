/*
 * Mixes Lombok accessors for the entry list with hand-written gettX/settX accessors for the
 * t-prefixed fields.
 */
package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getCtEntryLkUp: target tenant and the target entries whose upstream rows are wanted.
 */
public class CtEntryLkUpReq {

    /**
     * The hand-written accessors keep the JavaBeans property name tTenantCode. A Lombok getter
     * would be getTTenantCode, which gives the property TTenantCode instead.
     */
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    /**
     * Each item names one target bill entity and entry, together with its bill and row ids.
     */
    @Getter @Setter private List<CtEntityEntryInfo> ctEntityEntryInfos;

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
