/*
 * Finds tenant path records, either by their number or by a source and target tenant pair, reading
 * them through the cached single-record load.
 */
package kd.bos.service.ctbotp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtTenantPathUtils {

    private static String KEY_BOS_CTBOTP_TENANTPATH = "bos_ctbotp_tenantpath";

    private static String KEY_NUMBER = "number";

    /** number 下面存的 租户路径*/
    public static DynamicObject getTenantPath(String tenantPathNumber) {
        // A null or blank number returns null without querying.
        if (StringUtils.isBlank(tenantPathNumber)) {
            return null;
        }
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter(KEY_NUMBER, "=", tenantPathNumber);
        DynamicObject tenantPath = BusinessDataServiceHelper.loadSingleFromCache(KEY_BOS_CTBOTP_TENANTPATH, filter);
        return tenantPath;
    }

    /**
     * Resolves each side to its ctsy_tenant record first, because tenant paths reference those
     * records by primary key rather than by tenant and account id; returns null when no path links
     * the pair.
     */
    public static String getTenantPathNumber(String sourceTenantId, String sourceAccountId, String targetTenantId, String targetAccountId) {
        DynamicObject sourceTenant = CtBotpTenantUtils.getTenantInfoById(sourceTenantId, sourceAccountId);
        DynamicObject targetTenant = CtBotpTenantUtils.getTenantInfoById(targetTenantId, targetAccountId);
        QFilter[] filter = new QFilter[2];
        filter[0] = new QFilter("sourcetenant", "=", sourceTenant.getPkValue());
        filter[1] = new QFilter("targettenant", "=", targetTenant.getPkValue());
        DynamicObject tenantPath = BusinessDataServiceHelper.loadSingleFromCache(KEY_BOS_CTBOTP_TENANTPATH, filter);
        return tenantPath == null ? null : tenantPath.getString(KEY_NUMBER);
    }
}
