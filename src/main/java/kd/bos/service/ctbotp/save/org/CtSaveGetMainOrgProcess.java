/*
 * Template for one main-org source: getMainOrgId runs get, passes the id through the shared
 * handover manager, then runs check. All subclasses share one context and one permission manager.
 * A null from check means "no answer, try the next source", while any result ends the search.
 */
package kd.bos.service.ctbotp.save.org;

import kd.bos.entity.property.OrgProp;

/**
 *@Description: 保存主组织过程
 */
abstract class CtSaveGetMainOrgProcess {

    /**
     * Resource-module name that subclasses pass to ResManager.loadKDString.
     */
    protected static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    protected CtSaveMainOrgContext context;

    protected CtSavePermOrgManager permOrgManager;

    private CtSaveHandoverOrgManager handoverOrgManager;


    public CtSaveGetMainOrgProcess(CtSaveMainOrgContext context, CtSavePermOrgManager permOrgManager,
                                   CtSaveHandoverOrgManager handoverOrgManager) {
        this.context = context;
        this.permOrgManager = permOrgManager;
        this.handoverOrgManager = handoverOrgManager;
    }

    /**
     *@Description: 获取组织push允许的组织机构
     */
    public CtSaveMainOrgResult getMainOrgId() {
        Long orgId = get();
        // Handover runs before check, so validation sees the successor org, not the original one.
        orgId = handoverOrgManager.getOrgIdForHandover((OrgProp) context.getMainOrgProp(), orgId);
        return check(orgId);
    }

    /**
     *@Description: 获取映射或者push组织
     */
    protected abstract Long get();

    /**
     *@Description: 使用映射取值的主组织需要添加权限过滤
     *@Params: 组织id
     */
    protected abstract CtSaveMainOrgResult check(Long orgId);


}
