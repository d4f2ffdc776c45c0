package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getCtEntryLkDown: source tenant and the source entries whose downstream rows are wanted.
 */
public class CtEntryLkDownReq {

    private String sTenantCode;
    private String sAccountId;
    @Getter @Setter private List<CtEntityEntryInfo> ctEntityEntryInfos;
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
}
