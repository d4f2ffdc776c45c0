/*
 * Compares live CtSheets against snapshot CtSheets level by level, producing CtAED results of
 * added items, edited (current, snapshot) pairs and deleted items. syncRows matches sheets by bill
 * id and then rows by CtRowLinkId, and its row result is what syncWRules takes to match rules by
 * CtWRuleItemId. calcRealAmount then compares each rule's current and history source rows by
 * CtRowId and writes the differences as execute rows. Every comparison uses the same two passes:
 * the current side finds adds and edits, then the snapshot side finds deletes.
 */
package kd.bos.service.ctbotp.track.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtRowLinkId;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWRuleItemId;
import kd.bos.service.ctbotp.track.bizentity.CtWRules;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.bizentity.CtWSRows;

/**
 * 单据实时数据与快照比对
 */
public class CtSheetSync {

//
//  构造方法
//

    private CtSheetSync() {
        // Throwing here leaves the static methods as the only way to use the class.
        throw new IllegalStateException(ResManager.loadKDString("不可实例化的类",
                "SheetSync_0", "bos-mservice-botp", new Object[0]));
    }

//
//  方法
//

    public static CtAED<CtRow> syncRows(final CtSheets sheets, final CtSheets snapshot) {
        // Sheets are matched first, so rows are only compared inside bills present on both sides.
        CtAED<CtSheet> r1 = syncSheet(sheets, snapshot);
        CtAED<CtRow> r2 = new CtAED<>();
        // 新
        for (CtSheet item : r1.getAddList()) {
            // A bill missing from the snapshot contributes all its rows as added, without
            // row-level comparison.
            r2.getAddList().addAll(item.getCtRows().values());
        }
        // 编辑
        for (Tuple<CtSheet, CtSheet> item : r1.getEditList()) {
            // 同步sheet下行
            syncRow(item.item1, item.item2, r2);
        }
        // 删除
        for (CtSheet item : r1.getDeleteList()) {
            // A bill missing from the live data contributes all its snapshot rows as deleted.
            r2.getDeleteList().addAll(item.getCtRows().values());
        }
        return r2;
    }

    /**
     * Example: live bills {1, 2} and snapshot bills {2, 3} give add [1], edit [(2, 2)] and delete
     * [3]; a bill on both sides is never listed twice.
     */
    private static CtAED<CtSheet> syncSheet(final CtSheets sheets, final CtSheets snapshot) {
        CtAED<CtSheet> aed = new CtAED<>();
        // 新增或修改
        for (CtSheet sheet : sheets.values()) {
            CtSheet sheetSnap = snapshot.get(sheet.getBillId());
            if (sheetSnap != null) {
                aed.getEditList().add(new Tuple<>(sheet, sheetSnap));
            } else {
                aed.getAddList().add(sheet);
            }
        }

        // 删除
        CtSheet sheet;
        for (CtSheet sheetSnap : snapshot.values()) {
            sheet = sheets.get(sheetSnap.getBillId());
            if (sheet == null) {
                aed.getDeleteList().add(sheetSnap);
            }
        }
        return aed;
    }

    /**
     * Appends into the caller's CtAED, so rows from every edited sheet accumulate in one result.
     */
    private static void syncRow(final CtSheet sheet, final CtSheet sheetSnap, final CtAED<CtRow> aed) {
        // 新增或修改
        for (Map.Entry<CtRowLinkId, CtRow> item : sheet.getCtRows().entrySet()) {
            CtRowLinkId linkId = item.getKey();
            CtRow row = item.getValue();

            CtRow rowSnap = sheetSnap.getCtRows().get(linkId);
            if (rowSnap != null) {
                // The pair is cross-filled: the live row takes the stored tracker entry id, and
                // the snapshot row takes the live entity and link entry rows, so later steps can
                // use either side.
                row.setEntryTrackerId(rowSnap.getEntryTrackerId());
                rowSnap.setEntityRow(row.getEntityRow());
                rowSnap.setLinkEntryRow(row.getLinkEntryRow());
                aed.getEditList().add(new Tuple<>(row, rowSnap));
            } else {
                aed.getAddList().add(row);
            }
        }

        // 删除
        CtRow row;
        for (Map.Entry<CtRowLinkId, CtRow> item : sheetSnap.getCtRows().entrySet()) {
            CtRowLinkId linkId = item.getKey();
            CtRow rowSnap = item.getValue();

            row = sheet.getCtRows().get(linkId);
            if (row == null) {
                aed.getDeleteList().add(rowSnap);
            }
        }
    }

    /**
     * 同步人效数据
     */
    public static CtAED<CtWRule> syncWRules(CtAED<CtRow> aedRows) {
        // Rules of added rows all count as added and rules of deleted rows all count as deleted;
        // only edited row pairs are compared rule by rule.
        CtAED<CtWRule> r = new CtAED<>();
        // 新
        for (CtRow row : aedRows.getAddList()) {
            r.getAddList().addAll(row.getWrules().values());
        }

        // 删除
        for (CtRow row : aedRows.getDeleteList()) {
            r.getDeleteList().addAll(row.getWrules().values());
        }

        // 编辑
        for (Tuple<CtRow, CtRow> tuple : aedRows.getEditList()) {
            CtRow currRow = tuple.item1;
            CtRow snapRow = tuple.item2;
            syncWRule(currRow.getWrules(), snapRow.getWrules(), r);
        }

        return r;
    }

    /**
     * Matches rules by version/item key, adding into the shared result r in the same two-pass way
     * as rows.
     */
    private static void syncWRule(final CtWRules currWRules, final CtWRules snapWRules, final CtAED<CtWRule> r) {

        // 新增或修改
        for (Map.Entry<CtWRuleItemId, CtWRule> item : currWRules.entrySet()) {
            CtWRuleItemId ruleItemId = item.getKey();
            CtWRule currWRule = item.getValue();

            CtWRule snapWRule = snapWRules.get(ruleItemId);
            if (snapWRule != null) {
                r.getEditList().add(new Tuple<>(currWRule, snapWRule));
            } else {
                r.getAddList().add(currWRule);
            }
        }

        // 删除
        CtWRule currWRule;
        for (Map.Entry<CtWRuleItemId, CtWRule> item : snapWRules.entrySet()) {
            CtWRuleItemId ruleItemId = item.getKey();
            CtWRule snapWRule = item.getValue();

            currWRule = currWRules.get(ruleItemId);
            if (currWRule == null) {
                r.getDeleteList().add(snapWRule);
            }
        }
    }

    /**
     * 计算实发金额
     */
    public static void calcRealAmount(Map<Long, CtWRuleCompiler> rules, List<CtWRule> lstWRules) {
        // Multiplier for reversing the value of a source row that has disappeared.
        BigDecimal rollBack = new BigDecimal(-1);
        for (CtWRule wRule : lstWRules) {
            wRule.getResultSourceRows().clear();
            // The result rows are reset to the current rows on each call, but execute rows are not
            // cleared here; puts only overwrite existing entries with the same source id.
            wRule.getResultSourceRows().putAll(wRule.getCurrSourceRows());
            CtAED<CtWSRow> aed = syncWSRow(wRule.getCurrSourceRows(), wRule.getHistorySourceRows());
            // 处理被删除的源单行
            for (CtWSRow wsRow : aed.getDeleteList()) {
                CtWSRow execRow = new CtWSRow(wsRow);
                // A deleted source row is reversed, e.g. a history value of 12.5 becomes -12.5.
                execRow.setVal(execRow.getVal().multiply(rollBack));
                // 重新设置实际发钱科目的数额
                CtWRuleCompiler rule = rules.get(wRule.getRuleVerId());
                // Needs a compiled rule for the rule's version id and a compiled item for its item
                // id, both looked up only when there are deleted rows.
                CtWRuleItemCompiler ruleItem = rule.getItems().get(wRule.getRuleItemId());
                // The reversing row's cVal is set to the default value derived from the rule
                // item's source field.
                execRow.setCVal(IFieldHandle.getFieldDefaultValue(null, ruleItem.getSourceField()));
                wRule.getExecuteSourceRows().put(execRow.getSId(), execRow);
            }

            // 处理被修改的源单行
            for (Tuple<CtWSRow, CtWSRow> tuple : aed.getEditList()) {
                CtWSRow currRow = tuple.item1;
                CtWSRow snapRow = tuple.item2;
                // An edited row carries the difference, e.g. current 15 and history 12 give 3; an
                // unchanged row still gets an execute row with 0.
                BigDecimal val = currRow.getVal().subtract(snapRow.getVal());
                CtWSRow execRow = new CtWSRow(currRow);
                execRow.setVal(val);
                wRule.getExecuteSourceRows().put(execRow.getSId(), execRow);
            }

            // 新增的源单行
            for (CtWSRow wsRow : aed.getAddList()) {
                // A new source row is copied with its full current value, since there is nothing
                // earlier to subtract.
                CtWSRow execRow = new CtWSRow(wsRow);
                wRule.getExecuteSourceRows().put(execRow.getSId(), execRow);
            }
        }
    }

    /**
     * Compares current and history source rows of one rule by their CtRowId keys.
     */
    private static CtAED<CtWSRow> syncWSRow(final CtWSRows currWSRows, final CtWSRows snapWSRows) {
        CtAED<CtWSRow> aed = new CtAED<>();
        // 新和改
        for (Map.Entry<CtRowId, CtWSRow> item : currWSRows.entrySet()) {
            CtRowId sId = item.getKey();
            CtWSRow currRow = item.getValue();
            CtWSRow snapRow = snapWSRows.get(sId);
            if (snapRow != null) {
                aed.getEditList().add(new Tuple<>(currRow, snapRow));
            } else {
                aed.getAddList().add(currRow);
            }
        }

        // 删除
        CtWSRow currRow;
        for (Map.Entry<CtRowId, CtWSRow> item : snapWSRows.entrySet()) {
            CtRowId sId = item.getKey();
            CtWSRow snapRow = item.getValue();
            currRow = currWSRows.get(sId);
            if (currRow == null) {
                aed.getDeleteList().add(snapRow);
            }
        }
        return aed;
    }

}
