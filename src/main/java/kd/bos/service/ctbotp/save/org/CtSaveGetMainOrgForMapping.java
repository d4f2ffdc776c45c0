/*
 * Resolves the main org from a configured mapping field. get evaluates the mapping, the base class
 * runs the value through org handover, and check validates it. When no mapping is set, both get
 * and check return null, which lets the manager try the next source. With a mapping set, check
 * never returns null. It loads the org from cache and tests it against the main-org property's
 * rules and the user's permitted orgs. When the org is rejected, check returns a NORMAL_REPORT
 * failure with a localized message giving the reason.
 */
package kd.bos.service.ctbotp.save.org;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *@Description: 使用映射字段配置的映射取值的主组织
 */
class CtSaveGetMainOrgForMapping extends CtSaveGetMainOrgProcess {

    private static final Log log = LogFactory.getLog(CtSaveGetMainOrgForMapping.class);

    public CtSaveGetMainOrgForMapping(CtSaveMainOrgContext context, CtSavePermOrgManager permOrgManager,
                                      CtSaveHandoverOrgManager handoverOrgManager) {
        super(context, permOrgManager, handoverOrgManager);
    }

    @Override
    protected Long get() {
        // Without a mapping there is nothing to compute; null makes the manager fall through to
        // the default org id.
        if (context.getMappingMainOrg() == null) {
            return null;
        }
        Long pushDefOrgId = context.getDefOrgId();

        return calcMainOrg(pushDefOrgId);
    }

    @Override
    protected CtSaveMainOrgResult check(Long orgId) {
        log.info("CtSaveGetMainOrgForMapping orgId:{}" , orgId);
        // 使用目标组织中映射规则，rule的orgId可空
        if (context.getMappingMainOrg() == null) {
            return null;
        }
        // A mapping exists but produced no org (calcMainOrg turns 0 into null), so this is
        // reported as a failure rather than falling through.
        if (orgId == null) {
            String failMessage = buildErrMessageForMainOrg("orgId is null");
            return CtSaveMainOrgResult.fail(failMessage, CtSaveMainOrgResult.FailType.NORMAL_REPORT);
        }
        // The org is loaded by the property's complex type; a missing map entry means no such org
        // could be loaded.
        Map<Object, DynamicObject> orgObjs = BusinessDataServiceHelper.loadFromCache(new Long[] {orgId},
            context.getMainOrgProp().getDynamicComplexPropertyType());
        DynamicObject calcOrgObj = orgObjs.get(orgId);
        if (calcOrgObj == null) {
            String failMessage = buildErrMessageForMainOrg("calcOrgObj is null");
            return CtSaveMainOrgResult.fail(failMessage, CtSaveMainOrgResult.FailType.NORMAL_REPORT);
        }
        // The permission result is cached in the shared manager, so the later org-id step reuses
        // this same lookup.
        HasPermOrgResult permResult = permOrgManager.loadPermOrgResult();
        Set<Long> authOrgIds = new HashSet<>(permResult.getHasPermOrgs());
        //获取目标单据的组织编码拼装至取有权限组织
        if (context.getMainOrgProp().canBeMainOrg((Long)calcOrgObj.getPkValue(), !permResult.hasAllOrgPerm(), authOrgIds)) {
            return CtSaveMainOrgResult.success((Long)calcOrgObj.getPkValue());
        }
        // 如果不合法还要写提示
        String failMessage = "";
        // With all-org permission the message cites the org function (_24). Otherwise, an org
        // outside authOrgIds gets the no-add-permission text (_25), and a permitted org that still
        // failed gets _24 again.
        if (permResult.hasAllOrgPerm()) {
            failMessage =
                String.format(ResManager.loadKDString("【%1$s】【%2$s】取值失败：计算出的组织【%3$s】不符合目标单组织职能要求",
                        "CreateTargetBillAction_24", BOS_MSERVICE_BOTP, new Object[0]),
                    context.getTargetMainType().getDisplayName().toString(),
                    context.getMainOrgProp().getDisplayName().toString(), calcOrgObj.getString("name"));
        } else if (!authOrgIds.contains((Long)calcOrgObj.getPkValue())) {
            failMessage =
                String.format(ResManager.loadKDString("【%1$s】【%2$s】取值失败：计算出的组织【%3$s】没有新增权限",
                        "CreateTargetBillAction_25", BOS_MSERVICE_BOTP, new Object[0]),
                    context.getTargetMainType().getDisplayName().toString(),
                    context.getMainOrgProp().getDisplayName().toString(), calcOrgObj.getString("name"));
        } else {
            failMessage =
                String.format(ResManager.loadKDString("【%1$s】【%2$s】取值失败：计算出的组织【%3$s】不符合目标单组织职能要求",
                        "CreateTargetBillAction_24", BOS_MSERVICE_BOTP, new Object[0]),
                    context.getTargetMainType().getDisplayName().toString(),
                    context.getMainOrgProp().getDisplayName().toString(), calcOrgObj.getString("name"));
        }
        return CtSaveMainOrgResult.fail(failMessage, CtSaveMainOrgResult.FailType.NORMAL_REPORT);
    }

    /**
     * Evaluates the mapping and normalizes 0 to null; for example, a mapped value of 0 returns
     * null here, which check then reports as a failure.
     */
    private Long calcMainOrg(Long defOrgId) {
        if (context.getMappingMainOrg() != null) {
            Long calcOrgId = (Long)context.getMappingMainOrg().calcMapValue();
            if (calcOrgId != null && Long.compare(0, calcOrgId) != 0) {
                return calcOrgId;
            }
            return null;
        } else {
            return null;
        }
    }

    @VisibleForTesting
    protected String buildErrMessageForMainOrg(String fail) {
        String failMessage = fail;
        if (context.getMappingMainOrg() == null) {
            failMessage = String
                .format(ResManager.loadKDString("请配置【%1$s】【%2$s】字段的取值公式；", "CreateTargetBillAction_23",
                        BOS_MSERVICE_BOTP, new Object[0]),
                    context.getTargetMainType().getDisplayName().toString(),
                    context.getMainOrgProp().getDisplayName().toString());
        }
        return failMessage;
    }
}
