/*
 * For a reverse sync, keeps only the selected target bills that have upward links to a source
 * bill. doAction collects the selected rows' primary keys and queries their links through
 * CtBillLinkService. It stores those links on the push args and reports a failure for each bill
 * without a link. It then rebuilds the selection without those bills and, when none remain, asks
 * the chain to skip the next action.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;

/**
 * 反向同步时检查目标单是否存在关联的源单
 */
public class CtReversePushUpLKCheckAction extends AbstractCtConvertAction {

    public CtReversePushUpLKCheckAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    /**
     * 设置当前处理进度
     */
    @Override
    public void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtPushAgainCheckAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // Any sync type other than REVERSE leaves the selected rows and push args untouched.
        if (!SyncTypeEnum.REVERSE.getValue().equals(getContext().getCtPushArgs().getSyncType())) {
            return;
        }
        //  获得目标单Id
        Set<Long> tarBillIds = getTarBillIds();
        // 根据目标单ID查询对应的行级关联关系
        Set<Long> noExsitUpLkBillIds = findNoExsitUpLkBills(tarBillIds);
        // 过滤目标单
        filterSelectedRows(noExsitUpLkBillIds);
        // 如果过滤目标单后，选择列表为空的情况 进入skip阶段
        if (ruleContext.getSelectedRows().isEmpty()) {
            // Every selected bill lacked a link, so later actions would have nothing to convert.
            setSkipNextAction(true);
        }
    }

    /**
     * 获得目标单id
     */
    private Set<Long> getTarBillIds() {
        // Primary keys are cast to Long, so a row keyed by another type throws ClassCastException.
        // Duplicate keys collapse into one entry.
        Set<Long> srcBillIds = new HashSet<>(getRuleContext().getSelectedRows().size());
        for (ListSelectedRow selectedRow : getRuleContext().getSelectedRows()) {
            Long srcBillId = (Long) selectedRow.getPrimaryKeyValue();
            srcBillIds.add(srcBillId);
        }
        return srcBillIds;
    }


    /**
     * 查询不存在反查行级关联关系的目标单
     */
    private Set<Long> findNoExsitUpLkBills(Set<Long> tarBillIds) {
        if (tarBillIds == null || tarBillIds.isEmpty()) {
            // With no ids there is nothing to query and no failure to report.
            return Collections.emptySet();
        }
        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(RequestContext.get().getTenantId());
        ctLkUpQueryArgs.settAccountId(RequestContext.get().getAccountId());
        // The query is scoped to the current tenant and account and keyed by the push's source
        // entity number plus the target bill ids.
        ctLkUpQueryArgs.settEntityKey(getContext().getCtPushArgs().getSourceEntityNumber());
        ctLkUpQueryArgs.settBillIds(new ArrayList<>(tarBillIds));
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
        // CtFillLinkInfoAction writes the reverse head links from these
        getContext().getCtPushArgs().setCtBillLks(ctBillLks);
        Map<Long, CtBillLk> ctBillLkMap = new HashMap<>(ctBillLks.size());
        for (CtBillLk ctBillLk : ctBillLks) {
            // Only whether a key is present matters below, so a bill with several links just
            // overwrites its earlier entry.
            ctBillLkMap.put(ctBillLk.getTBillId(), ctBillLk);
        }
        String failMessage = ResManager.loadKDString("当前数据不存在关联的源单，无法反向同步。", "CtPushAgainCheckAction_2", "bos-mservice-ctbotp", new Object[0]);
        Set<Long> noExsitUpLkBillIds = new HashSet<>(16);
        for (Long tarBillId : tarBillIds) {
            // Example: selected ids {1,2,3} with links returned for 1 and 3 give {2}. Bill 2 gets
            // the fail message and is dropped from the selection.
            if (!ctBillLkMap.containsKey(tarBillId)) {
                noExsitUpLkBillIds.add(tarBillId);
                getResultManager().getReporter().addFailId(tarBillId, failMessage);
            }
        }
        return noExsitUpLkBillIds;
    }


    /**
     * 从选择列表中移除不存在反查行级关联关系的目标单
     */
    private void filterSelectedRows(Set<Long> noExsitUpLkBillIds) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(ruleContext.getSelectedRows());
        // The list is cleared before the null check, so a null set leaves no rows selected.
        // Otherwise kept rows are re-added in their original order.
        ruleContext.getSelectedRows().clear();
        if (noExsitUpLkBillIds == null) {
            return;
        }
        for (ListSelectedRow selectedRow : selectedRows) {
            Object billId = selectedRow.getPrimaryKeyValue();
            // The key is an Object and matches only when it equals a Long in the set; a key of any
            // other type keeps its row.
            if (!noExsitUpLkBillIds.contains(billId)) {
                ruleContext.getSelectedRows().add(selectedRow);
            }
        }
    }

}
