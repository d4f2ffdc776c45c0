/*
 * Builds the snapshot side of a link-set comparison as an in-memory CtSheets tree keyed by
 * downstream bill id. The tree has one CtSheet per bill, CtRows keyed by source/target row link,
 * and under each row one CtWRule per rule version and rule item holding earlier source-row values.
 * createSheets walks the bill-to-records map and hands each record to createRow. createRow reads
 * link fields through the CtTrackerTypes property handles and passes each row of the record's wb
 * entry collection to createWRule. dbService turns every source table id into its main table id,
 * once per record and once per entry row.
 */
package kd.bos.service.ctbotp.track.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtRowLinkId;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWRuleItemId;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;

/**
 * 单据快照创建器
 */
public class CtSheetSnapBuilder {

//
//  类成员变量
//

    private CtBFTrackerContext trackerContext;

    /**
     * Used here only to resolve a source table id to its main table id.
     */
    private CtBFTrackerDbService dbService;

    private CtTrackerTypes ctTrackerTypes;

//
//  构造函数
//

    public CtSheetSnapBuilder(final CtBFTrackerContext trackerContext,
                              final CtBFTrackerDbService dbService) {
        this.trackerContext = trackerContext;
        this.dbService = dbService;
        // Taken once from the context, so every read in this builder uses the property handles
        // present at construction.
        this.ctTrackerTypes = this.trackerContext.getTrackerTypes();
    }

//
//  方法
//

    /**
     * 构造单据快照数据
     *
     * @param snapshotObjs key:单据id  value:单据快照实体单据
     */
    public CtSheets createSheets(final CtLinkItemContext linkItemContext,
                                 final Map<Long, List<DynamicObject>> snapshotObjs) {
        // The container is labelled with the link set item's parent and link entity keys, and
        // sheets are then added to it by bill id.
        CtSheets sheets = new CtSheets(linkItemContext.getLinkSetItem().getCtParentEntityKey(),
                linkItemContext.getLinkSetItem().getCtLinkEntityKey());
        for (Map.Entry<Long, List<DynamicObject>> entry : snapshotObjs.entrySet()) {
            // 下游单据
            Long billId = entry.getKey();
            // 单据快照行
            List<DynamicObject> list = entry.getValue();

            // 构造检测单据
            CtSheet sheet = new CtSheet();
            sheet.setBillId(billId);
            // Map keys are distinct, so each bill id gets exactly one sheet.
            sheets.put(billId, sheet);

            for (DynamicObject snapshotObj : list) {
                // The target-side main table id and entity table id come from the link item
                // context and are the same for every record; only the source side varies per
                // record.
                createRow(sheet, linkItemContext.getMainTableId(), linkItemContext.getEntityTableId(), snapshotObj);
            }
        }
        return sheets;
    }

    private void createRow(final CtSheet sheet, final Long mainTableId, final Long tableId, final DynamicObject snapshotObj) {
        // 获取相关数据
        Long sBillId = (Long) ctTrackerTypes.getSS_sBillIdProp().getValueFast(snapshotObj);
        Long sTableId = (Long) ctTrackerTypes.getSS_sTableIdProp().getValueFast(snapshotObj);
        Long sId = (Long) ctTrackerTypes.getSS_sIdProp().getValueFast(snapshotObj);
        Long tId = (Long) ctTrackerTypes.getSS_tIdProp().getValueFast(snapshotObj);
        // Looked up per record with no caching in this class, so N records cost N lookups.
        Long sMainTableId = dbService.loadMainTableId(sTableId);

        // 构造关联行
        CtRowLinkId linkId = new CtRowLinkId(sTableId, sId, tableId, tId);
        // Rows are keyed by source table, source row, target table and target row, so records
        // sharing all four ids merge into a single CtRow.
        CtRow row = sheet.getCtRows().get(linkId);
        // Only the first record for a link sets entryTrackerId and the two row ids; later
        // duplicates only contribute their wb entries below.
        if (row == null) {
            // 创建关联行信息
            row = new CtRow();
            // 设置追踪单据分录标识
            row.setEntryTrackerId((Long) snapshotObj.getPkValue());
            // 设置实体单据行标识
            CtRowId rowId = new CtRowId("", "", mainTableId, sheet.getBillId(), tableId, tId);
            // The target row id pairs the context's main and entity tables with the sheet's bill
            // id and the record's tid; its two string parts are left empty.
            row.setId(rowId);
            // 设置源单行标识
            CtRowId sRowId = new CtRowId("", "", sMainTableId, sBillId, sTableId, sId);
            row.setSId(sRowId);

            sheet.getCtRows().put(linkId, row);
        }

        // 人效分录
        DynamicObjectCollection wbEntryRows = (DynamicObjectCollection) ctTrackerTypes.getSS_wbEntryProp().getValueFast(snapshotObj);
        for (DynamicObject wbEntryRow : wbEntryRows) {
            // Every wb entry row of the record is attached to this row, whether the row was just
            // created or already existed.
            createWRule(row, wbEntryRow);
        }
    }

    /**
     * Groups the wb entry rows of a CtRow by (rule version id, rule item id) and records each
     * entry as a history source row under its rule.
     */
    private void createWRule(final CtRow row, final DynamicObject wbEntryRow) {
        // 获取人效信息
        Long ruleVerId = (Long) ctTrackerTypes.getSS_ruleVerIdProp().getValueFast(wbEntryRow);
        Long ruleItemId = (Long) ctTrackerTypes.getSS_ruleItemIdProp().getValueFast(wbEntryRow);
        CtWRuleItemId itemId = new CtWRuleItemId(ruleVerId, ruleItemId);
        // A rule is created on first sight of its version/item pair and reused afterwards, so
        // several entry rows can feed one rule.
        CtWRule wRule = row.getWrules().get(itemId);
        if (wRule == null) {
            wRule = new CtWRule();
            wRule.setRuleItemId(ruleItemId);
            wRule.setRuleVerId(ruleVerId);
            row.getWrules().put(itemId, wRule);
        }

        // 获取人效分录数据
        Long wb_SBillId = (Long) ctTrackerTypes.getSS_wbEntry_sBillIdProp().getValueFast(wbEntryRow);
        Long wb_STableId = (Long) ctTrackerTypes.getSS_wbEntry_sTableIdProp().getValueFast(wbEntryRow);
        Long wb_SId = (Long) ctTrackerTypes.getSS_wbEntry_sIdProp().getValueFast(wbEntryRow);
        BigDecimal wb_value = (BigDecimal) ctTrackerTypes.getSS_wbEntry_valueProp().getValueFast(wbEntryRow);
        // Converts the entry's source table id to its main table id so the history key has the
        // same shape as a row's source id.
        Long wb_SMainTableId = dbService.loadMainTableId(wb_STableId);

        // 创建源单行分录
        CtWSRow wsRow = new CtWSRow();
        wsRow.setWBEntryId((Long) wbEntryRow.getPkValue());
        CtRowId sId = new CtRowId("", "", wb_SMainTableId, wb_SBillId, wb_STableId, wb_SId);
        wsRow.setSId(sId);
        wsRow.setVal(wb_value);

        // History rows are keyed by source row id; if two entries of one rule name the same source
        // row, the later put wins, e.g. values 10 then 4 leave 4.
        wRule.getHistorySourceRows().put(sId, wsRow);
    }

}
