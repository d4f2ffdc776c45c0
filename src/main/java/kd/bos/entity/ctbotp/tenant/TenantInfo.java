package kd.bos.entity.ctbotp.tenant;

import lombok.Getter;
import lombok.Setter;

/**
 * A tenant and one of its accounts (data centers).
 */
@Getter
@Setter
public class TenantInfo {

    private String tenantId;
    private String accountId;

    public TenantInfo() {
    }

    public static TenantInfo create(String tenantId, String accountId) {
        TenantInfo info = new TenantInfo();
        info.tenantId = tenantId;
        info.accountId = accountId;
        return info;
    }
}
