/*
 * In forward sync, finds which selected source bills already have bills of this rule's target and
 * stores the source-to-target bill id map on the result manager. It takes the primary keys of the
 * selected rows and queries the downstream links of the current tenant, account and source entity.
 * It keeps only links whose target tenant, account and entity key match the rule. Other sync types
 * return early and leave the map unset.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;

public class CtFilterCoverBillAction extends AbstractCtConvertAction {


    public CtFilterCoverBillAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);

    }

    @Override
    public void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtFilterCoverBillAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // 非正向处理,不需要过滤
        if (!SyncTypeEnum.FORWARD.getValue().equals(getContext().getCtPushArgs().getSyncType())) {
            return;
        }
        Set<Long> sBillIds = getSrcBillIds();
        Map<Long, Long> idMap = collectIds( sBillIds );
        // An empty selection stores null here, not an empty map.
        resultManager.setSourceTargetIdMap(idMap);
    }

    /**
     * 获取所有需要推送的单据id
     */
    private Set<Long> getSrcBillIds() {
        // Several selected rows of one bill collapse to a single id; each primary key must be a
        // Long, or the cast throws.
        Set<Long> srcBillIds = new HashSet<>( getRuleContext().getSelectedRows().size() );
        for (ListSelectedRow selectedRow : getRuleContext().getSelectedRows()) {
            Long srcBillId = (Long) selectedRow.getPrimaryKeyValue();
            srcBillIds.add( srcBillId );
        }
        return srcBillIds;
    }

    /**
     * 收集源单对应的目标单id
     */
    private Map<Long, Long> collectIds( Set<Long> srcBillIds ) {
        if (srcBillIds == null || srcBillIds.size() == 0) {
            return null;
        }
        Map<Long, Long> idMap = new HashMap<Long, Long>();
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode( RequestContext.get().getTenantId() );
        ctLkDownQueryArgs.setsAccountId( RequestContext.get().getAccountId() );
        ctLkDownQueryArgs.setsEntityKey(getContext().getCtPushArgs().getSourceEntityNumber() );
        ctLkDownQueryArgs.setsBillIds( new ArrayList<>(srcBillIds) );
        List<CtBillLkRes> ctBillLks = CtBillLkServiceHelper.getDirtBillLkDown( ctLkDownQueryArgs );
        for (CtBillLkRes ctBillLk : ctBillLks) {
            // Links to other tenants, data centers or entity types are dropped; the rule's target
            // data center is compared with the link's target account id.
            if (ctBillLk.gettTenantCode().equals(ruleContext.getRule().getTargetTenant())
                    && ctBillLk.gettAccountId().equals(ruleContext.getRule().getTargetDataCenter())
                    && ctBillLk.gettEntityKey().equals(ruleContext.getRule().getTargetEntityNumber())) {
                // A source bill with several matching links keeps the last one returned, so links
                // 1→10 then 1→11 give 1→11.
                idMap.put( ctBillLk.getsBillId(), ctBillLk.gettBillId() );
            }
        }
        return idMap;
    }



    /**
     * 只保留指定单据的选中行
     */
    private void filterSelectedRows(Set<Long> noPushBillIds) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(ruleContext.getSelectedRows());
        ruleContext.getSelectedRows().clear();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object billId = selectedRow.getPrimaryKeyValue();
            if (noPushBillIds.contains(billId)) {
                ruleContext.getSelectedRows().add(selectedRow);
            }
        }

    }



}
