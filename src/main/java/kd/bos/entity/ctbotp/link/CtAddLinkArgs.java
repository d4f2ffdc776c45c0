/*
 * Holds one source side and one target side, each given by tenant code, account, entity key and
 * table id, plus the list of link items to add between them. It is a mutable holder with no checks
 * of its own.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Links to add after the fact between bills of two tenants.
 */
public class CtAddLinkArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * sTableId is a primitive long and reads 0 when never set, while tTableId below is a Long and
     * stays null.
     */
    private long sTableId;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tTableId;
    private List<CtLinkItem> ctLinkItems;

    /**
     * Accessors keep the lowercase s or t after get and set, so JavaBeans introspection names the
     * properties sTenantCode, tTableId and so on.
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

    public List<CtLinkItem> getCtLinkItems() {
        return ctLinkItems;
    }

    public void setCtLinkItems(List<CtLinkItem> ctLinkItems) {
        this.ctLinkItems = ctLinkItems;
    }
}
