/*
 * Carries the data for a cross-tenant link transaction step: the link records, a flag for whether
 * cross-tenant push is involved, the bill ids and link record ids, and the target entity key,
 * tenant code and account id. Both id lists start empty, so callers can add to them directly. The
 * getters return the stored lists themselves, not copies, and the link list stays null until set.
 */
package kd.bos.service.ctbotp.facade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.kdtx.common.Param;

/**
 * 跨租户单据关联的事务参数。
 */
public class TccParams implements Param {
    /**
     * 跨租户单据关联记录
     */
    private List<CtBillLk> ctBillLks;
    /**
     * 是否调用CTBOTP(跨租户下推)
     */
    private boolean isCtBotp = false;
    /**
     * 主键ID
     */
    private List<Long> ids = new ArrayList<>(8);
    /**
     * 关联记录ID
     */
    private List<Long> linkIds = new ArrayList<>(8);
    /**
     * 实体标识
     */
    private String tEntityKey;
    /***
     * 租户编码
     */
    private String tenantCode;
    /***
     * 帐套ID
     */
    private String taccountid;

    public String getTaccountid() {
        return taccountid;
    }

    public void setTaccountid(String taccountid) {
        this.taccountid = taccountid;
    }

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

    /**
     * Reports false until setCtBotp(true) is called.
     */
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

}
