/*
 * Carries the data for a cross-tenant link delete as a kdtx Param: the bill links, a cross-tenant
 * flag, bill ids, link ids, the target entity key, tenant code and account id. It has only plain
 * getters and setters with no checks, and each setter stores the given list or value as is.
 */
package kd.bos.service.ctbotp.facade;

import java.util.List;

import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.kdtx.common.Param;

public class DeleteTccParams implements Param {

    private  List<CtBillLk> ctBillLks;

    /**
     * False until setCtBotp(true) is called; every other field stays null until its setter runs.
     */
    private boolean isCtBotp = false;

    private List<Long> ids;

    private List<Long> linkIds;

    private String tEntityKey;

    private String tenantCode;

    private String taccountid;

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public boolean isCtBotp() {
        return isCtBotp;
    }

    public void setCtBotp(boolean ctBotp) {
        isCtBotp = ctBotp;
    }

    public List<CtBillLk> getCtBillLks() {
        return ctBillLks;
    }

    public void setCtBillLks(List<CtBillLk> ctBillLks) {
        this.ctBillLks = ctBillLks;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public List<Long> getLinkIds() {
        return linkIds;
    }

    public void setLinkIds(List<Long> linkIds) {
        this.linkIds = linkIds;
    }

    public String getTaccountid() {
        return taccountid;
    }

    public void setTaccountid(String taccountid) {
        this.taccountid = taccountid;
    }

}
