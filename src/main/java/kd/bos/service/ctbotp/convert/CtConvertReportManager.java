/*
 * Keeps the per-bill conversion report for a batch of selected source rows. Keying is by bill id
 * in insertion-ordered maps, so iteration follows the sorted selection order fixed by
 * initBillAndRules. initBillAndRules must run first: it creates one BillAndRule and one
 * CtSourceBillReport per distinct bill. Later calls attach the matched rule, failure messages,
 * linked-row counts and per-row error reports to those entries. Rule-level break messages are held
 * separately, keyed by rule.
 */
package kd.bos.service.ctbotp.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.runtime.CtSourceBillReport;
import kd.bos.entity.ctbotp.runtime.CtSourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;
import kd.bos.service.ctbotp.convert.sort.CtListSelectedRowComparator;

/**
 * 通过该类管理转单报告
 */
public class CtConvertReportManager {
    /**
     * 原始单据关联的转单规则
     */
    private Map<Object, BillAndRule> billAndRules = new LinkedHashMap<>();
    /**
     * 单据报告故障信息
     */
    private Map<Object, CtSourceBillReport> billReports = new LinkedHashMap<>();

    /**
     * Records the source rows already counted by the deduplicating addLinkRow overload. A row seen
     * again does not raise its bill's row count a second time.
     */
    private Set<CtSourceRowId> linkSourceRowIds = new HashSet<>();

    /**
     * 命中规则上条件
     */
    private Map<CtConvertRuleElement, String> breakMessages = new HashMap<>();

    /**
     * Returns a live view of the map values in selection order, not a copy.
     */
    public Collection<BillAndRule> getBillAndRules() {
        return billAndRules.values();
    }

    /**
     * 获取未被下推规则命中的billIds
     */
    public List<Object> getNoRuleBillIds() {
        // A blank rule id means no push rule matched that bill. Order follows the sorted
        // selection order.
        List<Object> billIds = new ArrayList<>();
        for (BillAndRule bill : billAndRules.values()) {
            if (StringUtils.isBlank(bill.getRuleId())) {
                billIds.add(bill.getBillId());
            }
        }
        return billIds;
    }

    /**
     * 通过规则id获取第一个来源单
     */
    public BillAndRule getOneBillIdByRule(String ruleId) {
        // "First" means first in sorted selection order. Returns null when no bill has this rule
        // or every match has a null bill id.
        for (BillAndRule bill : billAndRules.values()) {
            if (StringUtils.isNotEmpty(bill.getRuleId()) && bill.getRuleId().equals(ruleId)) {
                if (bill.getBillId() != null) {
                    return bill;
                }
            }
        }
        return null;
    }

    /**
     * 单据错误信息报告
     */
    public Collection<CtSourceBillReport> getBillReports() {
        return billReports.values();
    }

    /**
     * 获取单据错误信息报告
     */
    public CtSourceBillReport getBillReports(Long billid) {
        return billReports.get(billid);
    }

    /**
     * 获取中断信息
     */
    public Map<CtConvertRuleElement, String> getBreakMessages() {
        return breakMessages;
    }

    /**
     * 加入中断信息
     */
    public void addBreakMessage(CtConvertRuleElement rule, String failMessage) {
        // Each rule keeps one message, so a later call for the same rule replaces the earlier one.
        breakMessages.put(rule, failMessage);
    }

    /**
     * 初始化单据与规则及单据报告
     */
    public void initBillAndRules(List<ListSelectedRow> selectedRows) {
        //选中行排序后再初始化
        List<ListSelectedRow> sortRows = new ArrayList<>(selectedRows.size());
        // A copy is sorted so that the caller's list keeps its order.
        sortRows.addAll(selectedRows);
        CtListSelectedRowComparator comparator = new CtListSelectedRowComparator();
        sortRows.sort(comparator);

        //按排序后的顺序初始化，单据和单据报告顺序保持一致
        for (ListSelectedRow row : sortRows) {
            Object billId = row.getPrimaryKeyValue();
            // A bill selected through several rows is registered once, with the bill number of its
            // first row in sorted order.
            if (!billAndRules.containsKey(billId)) {
                BillAndRule billAndRule = new BillAndRule(billId, row.getBillNo());
                billAndRules.put(billId, billAndRule);
                //创建初始单据报告
                createBillReport(billId, row.getBillNo());
            }
        }
    }

    /**
     * 添加ruleid
     */
    public void updateRuleId(Object billId, String ruleId, String ruleName) {
        // The bill must already be registered by initBillAndRules, otherwise the lookup returns
        // null and the next line throws a NullPointerException. The report is created when absent,
        // but without a bill number.
        BillAndRule billAndRule = billAndRules.get(billId);
        billAndRule.setRuleId(ruleId);
        billAndRule.setRuleName(ruleName);
        //单据报告如果不存在，创建
        CtSourceBillReport billReport = billReports.get(billId);
        if (billReport == null) {
            billReport = new CtSourceBillReport();
            billReport.setBillId(billId);
            billReports.put(billId, billReport);
        }
        //单据报告也记录ruleId
        billReport.setRuleId(ruleId);
        billReport.setRuleName(ruleName);
    }

    /**
     * 创建单据错误信息报告
     */
    private void createBillReport(Object billId, String billNo) {
        if (!billReports.containsKey(billId)) {
            CtSourceBillReport billReport = new CtSourceBillReport();
            billReport.setBillId(billId);
            billReport.setBillNo(billNo);
            billReports.put(billId, billReport);
        }
    }

    /**
     * 下推失败，填写错误信息。
     */
    public void failBill(Object billId, String failMessage) {
        CtSourceBillReport billReport = billReports.get(billId);
        // Messages for bills that have no report are dropped silently.
        if (billReport != null) {
            billReport.addFailMessage(failMessage);
        }
    }

    /**
     * 添加单据分录故障报告，同一源行只记录一次
     */
    public void addLinkRow(Object billId, String billNo, String linkEntityKey, String linkEntityName, String entryKey, String entryName, String subEntryKey, String subEntryName, CtSourceRowId sourceRowId) {
        // Set.add returns false for a row id already present, and that skips the call.
        if (linkSourceRowIds.add(sourceRowId)) {
            addLinkRow(billId, billNo, linkEntityKey, linkEntityName, entryKey, entryName, subEntryKey, subEntryName);
        }
    }

    /**
     * 添加单据分录错误信息报告
     */
    public void addLinkRow(Object billId, String billNo, String linkEntityKey, String linkEntityName, String entryKey, String entryName, String subEntryKey, String subEntryName) {
        // Each call adds 1 to the row count. The key and name fields are overwritten, so the
        // report keeps the values from the last call. For example, three calls for one bill give a
        // count of 3 and the third call's entity and entry keys.
        CtSourceBillReport billReport = billReports.get(billId);
        if (billReport == null) {
            billReport = new CtSourceBillReport();
            billReport.setBillId(billId);
            billReports.put(billId, billReport);
        }
        billReport.setBillNo(billNo);
        billReport.setLinkEntityKey(linkEntityKey);
        billReport.setLinkEntityName(linkEntityName);
        billReport.addRowCount(1);

        billReport.setEntryKey(entryKey);
        billReport.setEntryName(entryName);

        billReport.setSubEntryKey(subEntryKey);
        billReport.setSubEntryName(subEntryName);
    }

    /**
     * 添加分录故障报告
     */
    public void addErrorReport(String entityKey, CtSourceRowId rowInfo, String failMessage) {
        // Errors for bills without a report are ignored. Each call adds a new row report with one
        // message, even for a row that already has one.
        CtSourceBillReport billReport = billReports.get(rowInfo.getBillId());
        if (billReport == null) {
            return;
        }
        CtSourceRowReport rowReport = new CtSourceRowReport();
        rowReport.setEntryId(rowInfo.getEntryId());
        rowReport.setEntrySeq(rowInfo.getEntrySeq());
        rowReport.setSubEntryId(rowInfo.getSubEntryId());
        rowReport.setSubEntrySeq(rowInfo.getSubEntrySeq());
        rowReport.getFailMessages().add(failMessage);
        billReport.addSourceRowReport(entityKey, rowReport);
    }

}
