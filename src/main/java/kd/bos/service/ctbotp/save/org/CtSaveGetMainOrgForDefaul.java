/*
 * Last-resort main-org source: it returns the default org held in the shared context. When that
 * value is absent, it computes it from the main-org property's default value. It accepts the org
 * only when it is non-null and non-zero.
 */
package kd.bos.service.ctbotp.save.org;

/**
 *@Description: 默认设置主组织，不用考虑带规则，可能是目标单本身带出来，也可能是参数带出来
 */
class CtSaveGetMainOrgForDefaul extends CtSaveGetMainOrgProcess {

    public CtSaveGetMainOrgForDefaul(CtSaveMainOrgContext context, CtSavePermOrgManager permOrgManager,
        CtSaveHandoverOrgManager handoverOrgManager) {
        super(context, permOrgManager, handoverOrgManager);
    }

    @Override
    protected Long get() {
        // The default is computed once and stored back into the shared context, so later reads
        // reuse it.
        if (context.getDefOrgId() == null) {
            // The flag is set on the same model proxy that calcDefaultValue receives on the next
            // step.
            if (permOrgManager.isHasRight(context.getConvertContext())) {
                context.getModelProxy().putContextVariable("hasright", String.valueOf(true));
            }
            context.setDefOrgId(context.getMainOrgProp().calcDefaultValue(context.getModelProxy()));
        }
        // 取目标单默认值
        return context.getDefOrgId();
    }

    @Override
    protected CtSaveMainOrgResult check(Long orgId) {
        // Null or 0 yields null, not a failure, so the manager ends with its empty result.
        if (orgId == null || Long.compare(0, orgId) == 0) {
            return null;
        }
        return CtSaveMainOrgResult.success(orgId);
    }

}
