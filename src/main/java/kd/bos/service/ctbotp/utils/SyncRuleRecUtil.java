/*
 * Refreshes the sync records of every conversion rule metadata sharing the given rule's source and
 * target tenant, data center and entity number.
 */
package kd.bos.service.ctbotp.utils;

import java.util.List;

import kd.bos.entity.ctbotp.CtConvertRuleCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

public class SyncRuleRecUtil {
    /**
     * 本租户数据同步，更新同步记录里面的现行规则或扩展规则
     * @param rule: 现行转换规则或扩展转换规则
     */
    public static void updateSyncRuleRec(CtConvertRuleElement rule) {
        List<CtConvertRuleMetadata> ruleMetas = CtConvertMetaServiceHelper.loadMetas(rule.getSourceTenant(),
                rule.getSourceDataCenter(), rule.getSourceEntityNumber(),
                rule.getTargetTenant(), rule.getTargetDataCenter(), rule.getTargetEntityNumber());
        for (CtConvertRuleMetadata metadata : ruleMetas) {
            // Each metadata's current version id is recorded unless its dev type is 2, where the
            // extension version id replaces it; the passed rule only supplies the lookup keys.
            Long verId = metadata.getRuleElement().getCurrentVerId();
            // 开发类型为扩展时取扩展版本
            if (metadata.getDevType().equals("2")) {
                verId = metadata.getRuleElement().getExtVerId();
            }
            CtConvertRuleCache.updateSyncRuleRec(metadata.getRuleElement(), verId);
        }
    }
}
