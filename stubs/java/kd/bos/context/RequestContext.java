// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/** Who and where the current request runs: one per thread, inherited by threads it starts. */
public class RequestContext implements Cloneable {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>() {
        @Override
        protected RequestContext initialValue() {
            // In this stub, a thread that has no context gets one built from system properties
            // named ctbotp.*, which belong to this module, so the platform's own class does not
            // read them.
            return fromSystemProperties();
        }

        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String userId;
    private String userName;
    private long orgId;
    private Lang lang;
    private String traceId;
    private String client;
    private String loginIP;

    /** A context made from the settings: ctbotp.tenant.code, ctbotp.tenant.id, ctbotp.account.id, ... */
    public static RequestContext fromSystemProperties() {
        RequestContext rc = new RequestContext();
        rc.tenantCode = System.getProperty("ctbotp.tenant.code", "tenant1");
        rc.tenantId = System.getProperty("ctbotp.tenant.id", rc.tenantCode);
        rc.accountId = System.getProperty("ctbotp.account.id", "1");
        rc.userId = System.getProperty("ctbotp.user.id", "1");
        rc.userName = System.getProperty("ctbotp.user.name", "admin");
        rc.orgId = Long.parseLong(System.getProperty("ctbotp.org.id", "100000"));
        rc.lang = Lang.from(System.getProperty("ctbotp.lang", "zh_CN"));
        rc.traceId = newTraceId();
        return rc;
    }

    private static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes the given context (a copy of it) the current thread's. */
    public static void copyAndSet(RequestContext rc) {
        CURRENT.set(rc == null ? fromSystemProperties() : rc.copy());
    }

    /** Makes the given context the current thread's, as it is (for the host). */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
