/*
 * Builds the in-memory tracking sheet for one target bill, with one CtRow per link-entry row of
 * each target entry row that was pushed from a source, keyed by source and target table and row
 * ids. createSheet must run first, because it resets the per-source remaining-amount map.
 * reDistributeAmountFields uses that map across all entry rows of the bill, so link rows drawing
 * on the same source row share out its amount in turn. createWRules then handles added and edited
 * rows: it evaluates each usable rule item's formula and cover value, then resolves the source
 * rows that receive the result, walking link-up nodes when the rule's source bill is further
 * upstream. Plugin events fired through the tracker context can cancel tracking, rows,
 * redistribution or rule items, and can replace per-source values.
 */
package kd.bos.service.ctbotp.track.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctbotp.CtConvertDataService;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkEntryType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterCalcWriteValueEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeCreateArticulationRowEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeTrackEventArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtWriteBackType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtRowLinkId;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWRuleItemId;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.distlogic.CtDistributeRow;
import kd.bos.service.ctbotp.track.distlogic.CtTopDownLogic;
import kd.bos.service.ctbotp.track.distlogic.ICtDistributeLogic;
import kd.bos.servicehelper.DBServiceHelper;

public class CtSheetBuilder {

    /**
     * trackerContext supplies the plugin proxy and the target bill type; dbService maps a table id
     * to its main table id.
     */
    private CtBFTrackerContext trackerContext;
    private CtBFTrackerDbService dbService;

    public CtSheetBuilder(CtBFTrackerContext trackerContext, CtBFTrackerDbService dbService) {
        this.trackerContext = trackerContext;
        this.dbService = dbService;
    }

    /**
     * Returns a sheet holding only the bill id when a plugin cancels before tracking. The bill id
     * comes from getPKValue, so a new bill gets a generated id written onto dataEntity before any
     * row id is built from it.
     */
    public CtSheet createSheet(CtLinkItemContext linkItemContext, DynamicObject dataEntity) {
        Long billId = getPKValue(dataEntity);
        CtSheet sheet = new CtSheet();
        sheet.setBillId(billId);

        CtBeforeTrackEventArgs eventArgs = new CtBeforeTrackEventArgs(dataEntity);
        trackerContext.getPlugInProxy().fireBeforeTrack(eventArgs);
        if (eventArgs.isCancel()) {
            return sheet;
        }

        // Remaining amounts belong to one sheet; clearing here keeps figures from a previous bill
        // out of this one.
        sRowLeavingAmount.clear();
        ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();
        // Flattens the bill into extended entities so rows of the linked entity are found at any
        // nesting depth; they are handled in the order returned.
        extDataSet.Parse(new DynamicObject[]{dataEntity}, this.trackerContext.getTargetSubMainType());
        ExtendedDataEntity[] extEntityRows = extDataSet.FindByEntityKey(linkItemContext.getEntityType().getName());
        for (ExtendedDataEntity extEntityRow : extEntityRows) {
            createEntityRow(linkItemContext, sheet, extEntityRow.getDataEntity());
        }

        return sheet;
    }

    /**
     * Entry rows with no link entries, or whose first link entry has no source id (null or 0), are
     * not pushed rows and get no CtRow; see isPush.
     */
    private void createEntityRow(CtLinkItemContext linkItemContext, CtSheet sheet, DynamicObject entityRow) {
        Long entityId = getPKValue(entityRow);
        DynamicObjectCollection linkEntryRows = (DynamicObjectCollection) linkItemContext.getLinkEntryProp().getValue(entityRow);
        CtBeforeCreateArticulationRowEventArgs eventArgs = new CtBeforeCreateArticulationRowEventArgs(linkItemContext.getEntityType(), entityRow, linkEntryRows);
        trackerContext.getPlugInProxy().fireBeforeCreateArticulationRow(eventArgs);
        if (eventArgs.isCancel()) {
            return;
        }

        if (!isPush(linkItemContext.getLinkEntryType(), linkEntryRows)) {
            return;
        }
        // Redistribution runs before the CtRows are made, so link entry rows already carry
        // adjusted control amounts when write-back formulas read them later.
        if (!eventArgs.isCancelReDistributeAmount()) {
            reDistributeAmountFields(linkItemContext, entityRow, linkEntryRows);
        }

        for (DynamicObject linkEntryRow : linkEntryRows) {
            createLinkRow(linkItemContext, sheet, entityRow, entityId, linkEntryRow);
        }
    }

    private void createLinkRow(CtLinkItemContext linkItemContext, CtSheet sheet, DynamicObject entityRow, long entityId, DynamicObject linkEntryRow) {
        CtRow row = new CtRow();
        // The target id leaves its first two parts empty and takes the bill id from the sheet, so
        // it matches an id generated in createSheet.
        row.setId(new CtRowId("", "", linkItemContext.getMainTableId(), sheet.getBillId(), linkItemContext.getEntityTableId(), entityId));

        Long sBillId = getLongValue(linkEntryRow, linkItemContext.getLinkEntryType().getSBillIdProp());
        Long sTableId = getLongValue(linkEntryRow, linkItemContext.getLinkEntryType().getSTableIdProp());
        Long sId = getLongValue(linkEntryRow, linkItemContext.getLinkEntryType().getSIdProp());
        Long sMainTableId = dbService.loadMainTableId(sTableId);
        row.setSId(new CtRowId("", "", sMainTableId, sBillId, sTableId, sId));

        row.setEntityRow(entityRow);
        row.setLinkEntryRow(linkEntryRow);

        // Rows are keyed by source table and row plus target table and row. Two link entries of
        // one entry row that point at the same source row share a key, and the later one replaces
        // the earlier.
        CtRowLinkId linkId = new CtRowLinkId(sTableId, sId, linkItemContext.getEntityTableId(), entityId);
        sheet.getCtRows().put(linkId, row);
    }

    /**
     * Plugin cancellation is decided once per rule item, before any row is processed, and stored
     * on the item compiler, so a cancelled item is skipped for every row. One event args object is
     * reused and reset by setContext for each item.
     */
    public void createWRules(CtLinkItemContext linkItemContext, Map<Long, CtWRuleCompiler> currRuleVers, Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes, CtAED<CtRow> aedRows) {
        CtBeforeExecWriteBackRuleEventArgs eventArgs = new CtBeforeExecWriteBackRuleEventArgs();
        for (CtWRuleCompiler ruleCompiler : currRuleVers.values()) {
            for (CtWRuleItemCompiler itemCompiler : ruleCompiler.getItems().values()) {
                eventArgs.setContext(ruleCompiler.getRule(), itemCompiler.getItem());
                this.trackerContext.getPlugInProxy().fireBeforeExecWriteBackRule(eventArgs);
                itemCompiler.setCancelByPlug(eventArgs.isCancel());
            }
        }

        // Only added rows and item1 of each edit pair are evaluated; deleted rows get no
        // write-back rules here.
        List<CtRow> rows = new ArrayList<>(aedRows.getAddList().size() + aedRows.getEditList().size());
        rows.addAll(aedRows.getAddList());
        for (Tuple<CtRow, CtRow> tuple : aedRows.getEditList()) {
            CtRow row = tuple.item1;
            rows.add(row);
        }

        RowDataModel rowDataModel = new RowDataModel(linkItemContext.getLinkEntryType().getName(), this.trackerContext.getTargetSubMainType());
        // The batch pre-call receives the whole row list before per-row evaluation; setRowContext
        // then points the shared data model at each row's link entry, so formulas read that row.
        CtWRuleItemFunBatchPreCall.createWRulePreCall(rows, rowDataModel, currRuleVers, linkItemContext);
        for (CtRow row : rows) {
            rowDataModel.setRowContext(row.getLinkEntryRow());
            for (CtWRuleCompiler ruleCompiler : currRuleVers.values()) {
                for (CtWRuleItemCompiler itemCompiler : ruleCompiler.getItems().values()) {
                    createWRule(linkItemContext, rowLinkUpNodes, rowDataModel, row, ruleCompiler, itemCompiler);
                }
            }
        }
    }

    private void createWRule(CtLinkItemContext linkItemContext, Map<CtRowId,
            CtBFRowLinkUpNode> rowLinkUpNodes, RowDataModel rowDataModel, CtRow row, CtWRuleCompiler ruleCompiler, CtWRuleItemCompiler itemCompiler) {
        // An item is used only if no plugin cancelled it, it is enabled, its target entity key is
        // one of this link item's target entity keys, and its write condition holds for the
        // current row.
        if (itemCompiler.isCancelByPlug() || !isValidRuleItem(linkItemContext, rowDataModel, itemCompiler)) {
            return;
        }

        CtWRule wRule = new CtWRule();
        wRule.setRuleVerId(ruleCompiler.getVerId());
        wRule.setRuleItemId(itemCompiler.getItemId());
        // Both values are evaluated against the row context set by createWRules just before this
        // call.
        BigDecimal val = itemCompiler.calcFormula(rowDataModel);
        Object cVal = itemCompiler.calcCoverVal(rowDataModel);
        wRule.setVal(val);
        wRule.setCVal(cVal);

        // Keyed by rule version and item id, so each item adds at most one rule per row.
        CtWRuleItemId id = new CtWRuleItemId(ruleCompiler.getVerId(), itemCompiler.getItemId());
        row.getWrules().put(id, wRule);
        createWRows(linkItemContext, rowLinkUpNodes, row, wRule, ruleCompiler, itemCompiler);
    }


    private void createWRows(CtLinkItemContext linkItemContext, Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes, CtRow row, CtWRule wRule, CtWRuleCompiler ruleCompiler, CtWRuleItemCompiler itemCompiler) {

        List<CtBFRowId> sRowIds = new ArrayList<>();

        // If the direct source row already belongs to the rule's source bill, it is the only
        // candidate. Otherwise the rule targets a bill further upstream, and the candidates are
        // the ancestor rows found through the link-up node of the direct source row.
        Long sRowMainTableId = dbService.loadMainTableId(row.getSId().getTableId());
        if (sRowMainTableId.equals(ruleCompiler.getSrcMainTableId())) {
            sRowIds.add(row.getSId());

        } else {
            CtBFRowLinkUpNode node = rowLinkUpNodes.get(row.getSId());
            List<CtBFRowLinkUpNode> sNodes = node.findSourceNodes(ruleCompiler.getSrcMainTableId());
            for (CtBFRowLinkUpNode sNode : sNodes) {
                sRowIds.add(sNode.getRowId());
            }
        }

        for (CtBFRowId rowId : sRowIds) {
            // A candidate is kept only if the rule item's source entity key is the entity owning
            // that row's table or one of its parent entities.
            if (!isCommitEntity(rowId, ruleCompiler, itemCompiler)) {
                continue;
            }
            CtWSRow wsRow = new CtWSRow();
            CtRowId sId = new CtRowId("", "", rowId.getMainTableId(), rowId.getBillId(), rowId.getTableId(), rowId.getEntryId());
            wsRow.setSId(sId);
            wsRow.setVal(wRule.getVal());
            wsRow.setCVal(wRule.getCVal());
            wRule.getCurrSourceRows().put(sId, wsRow);
        }

        // With several source rows the amount is not split automatically: each starts at zero, and
        // the plugin event below can assign shares. A single source row keeps the full value; for
        // example, val 100 over two source rows gives 0 and 0 before the event.
        if (wRule.getCurrSourceRows().size() > 1) {
            for (CtWSRow wsRow : wRule.getCurrSourceRows().values()) {
                wsRow.setVal(BigDecimal.ZERO);
            }
        }
        CtAfterCalcWriteValueEventArgs eventArgs = new CtAfterCalcWriteValueEventArgs(linkItemContext.getEntityType(), row.getEntityRow(),
                ruleCompiler.getRule(), itemCompiler.getItem(), wRule.getVal(), wRule.getCVal());
        for (CtWSRow wsRow : wRule.getCurrSourceRows().values()) {
            eventArgs.getSrcRowVal().put(wsRow.getSId(), wsRow.getVal());
        }
        this.trackerContext.getPlugInProxy().fireAfterCalcWriteValue(eventArgs);


        // For non-cover rules with several source rows, at least one value returned by the plugin
        // must be non-zero. Otherwise the bill is rejected with a business exception asking for a
        // plugin that allocates the write-back amount.
        if (wRule.getCurrSourceRows().size() > 1 && itemCompiler.getItem().getWriteBackType() != CtWriteBackType.Cover) {
            boolean assign = false;
            for (CtWSRow wsRow : wRule.getCurrSourceRows().values()) {
                BigDecimal plugValue = eventArgs.getSrcRowVal().get(wsRow.getSId());
                if (plugValue != null && BigDecimal.ZERO.compareTo(plugValue) != 0) {
                    assign = true;
                    break;
                }
            }
            if (!assign) {
                throw new KDBizException(ResManager.loadKDString("合并下推后跨级反写，必须自行开发插件分配反写量，且分配总额与计算额相等", "SheetBuilder_0", "bos-mservice-botp"));
            }
        }

        // Values from the event map replace the per-source values; source ids absent from the map
        // keep the value set above.
        for (CtWSRow wsRow : wRule.getCurrSourceRows().values()) {
            if (eventArgs.getSrcRowVal().containsKey(wsRow.getSId())) {
                wsRow.setVal(eventArgs.getSrcRowVal().get(wsRow.getSId()));
            }
        }
    }


    // Remaining amount per control field and source row, keyed by "field,sTableId,sId"
    private Map<String, BigDecimal> sRowLeavingAmount = new HashMap<String, BigDecimal>();

    /**
     * ctrlField is read from the target entry row, and ctrlField_new and ctrlField_old from link
     * entry rows. A single link row simply receives the entry row's whole amount, and several link
     * rows are rebalanced by reDistributeAmountField.
     */
    private void reDistributeAmountFields(CtLinkItemContext linkItemContext, DynamicObject entityRow, DynamicObjectCollection linkEntryRows) {
        for (Map.Entry<String, DynamicProperty> entry : linkItemContext.getLinkEntryType().getCtrlFieldProps().entrySet()) {
            String ctrlFieldKey = entry.getKey();

            DynamicProperty ctrlField = (DynamicProperty) linkItemContext.getEntityType().findProperty(ctrlFieldKey);
            DynamicProperty ctrlField_new = entry.getValue();
            DynamicProperty ctrlField_old = linkItemContext.getLinkEntryType().getOldCtrlFieldProps().get(ctrlFieldKey);

            if (linkEntryRows.size() == 1) {
                ctrlField_new.setValueFast(linkEntryRows.get(0), ctrlField.getValueFast(entityRow));
                continue;
            }

            reDistributeAmountField(linkItemContext, ctrlField, ctrlField_old, ctrlField_new, entityRow, linkEntryRows);
        }
    }

    private void reDistributeAmountField(CtLinkItemContext linkItemContext,
                                         DynamicProperty ctrlField, DynamicProperty ctrlField_old, DynamicProperty ctrlField_new,
                                         DynamicObject entityRow, DynamicObjectCollection linkEntryRows) {
        DynamicProperty sTableIdProp = linkItemContext.getLinkEntryType().getSTableIdProp();
        DynamicProperty sIdProp = linkItemContext.getLinkEntryType().getSIdProp();

        // Becomes true when an earlier link row in this sheet already drew on the same source row
        // for the same control field.
        boolean isHasLinkCopy = false;
        BigDecimal entityRowAmount = (BigDecimal) ctrlField.getValue(entityRow);
        BigDecimal linkRowsAmount = new BigDecimal(0);

        ICtDistributeLogic distributeLogic = new CtTopDownLogic();
        for (DynamicObject linkEntryRow : linkEntryRows) {
            BigDecimal oldAmount = (BigDecimal) ctrlField_old.getValue(linkEntryRow);
            BigDecimal distributeAmount = (BigDecimal) ctrlField_new.getValue(linkEntryRow);
            linkRowsAmount = linkRowsAmount.add(distributeAmount);

            String cid = String.format("%s,%d,%d", ctrlField.getName(),
                    (Long) sTableIdProp.getValueFast(linkEntryRow), (Long) sIdProp.getValueFast(linkEntryRow));

            // Each link row's capacity is what is still left on its source row. That is the
            // remainder recorded by an earlier link row, or this row's old amount the first time
            // the source is seen. The remainder is then reduced by the amount currently on this
            // link row.
            BigDecimal leafAmount = sRowLeavingAmount.get(cid);
            if (leafAmount != null) {
                isHasLinkCopy = true;
            } else {
                leafAmount = oldAmount;
            }
            distributeLogic.getCtDistributeRows().add(new CtDistributeRow(leafAmount));
            sRowLeavingAmount.put(cid, leafAmount.subtract(distributeAmount));
        }

        distributeLogic.setTotalAmount(entityRowAmount);

        // Nothing is redistributed when no source row is shared and the link rows already sum to
        // the entry row's amount; for example, link rows of 30 and 70 under an entry amount of 100
        // are kept.
        if (!isHasLinkCopy && entityRowAmount.compareTo(linkRowsAmount) == 0) {
            return;
        }

        // The distribution rows were added in link row order, so index i pairs each result with
        // its link row.
        distributeLogic.Distribute();
        int i = 0;
        for (DynamicObject linkEntryRow : linkEntryRows) {
            BigDecimal distributeAmount = (BigDecimal) ctrlField_new.getValueFast(linkEntryRow);
            BigDecimal reDistributeAmount = distributeLogic.getCtDistributeRows().get(i).getDistAmount();

            String cid = String.format("%s,%d,%d", ctrlField.getName(),
                    (Long) sTableIdProp.getValueFast(linkEntryRow), (Long) sIdProp.getValueFast(linkEntryRow));
            ctrlField_new.setValueFast(linkEntryRow, reDistributeAmount);


            BigDecimal leafAmount = sRowLeavingAmount.get(cid);
            if (leafAmount != null) {
                // Replaces the provisional deduction with the final one: remainder minus the new
                // amount plus the amount subtracted in the first loop, floored at zero. Example: a
                // source with old amount 100 is first given 60, leaving 40; this link row holds
                // 50, so the first loop stores -10. If it is given 40, the remainder becomes -10 -
                // 40 + 50 = 0.
                leafAmount = leafAmount.subtract(reDistributeAmount).add(distributeAmount);
                if (leafAmount.compareTo(new BigDecimal(0)) < 0) {
                    leafAmount = new BigDecimal(0);
                }
                sRowLeavingAmount.put(cid, leafAmount);
            }

            i++;
        }
    }

    /**
     * Treats the link rows as pushed only when there is at least one and the first row's source id
     * is non-null and non-zero; later rows are not checked.
     */
    private static boolean isPush(CtLinkEntryType linkEntryType, DynamicObjectCollection linkEntryRows) {
        if (linkEntryRows.size() == 0) {
            return false;
        }

        Long sid = getLongValue(linkEntryRows.get(0), linkEntryType.getSIdProp());
        if (sid == null || Long.compare(sid, 0l) == 0) {
            return false;
        }

        return true;
    }


    private boolean isValidRuleItem(CtLinkItemContext linkItemContext, RowDataModel rowDataModel, CtWRuleItemCompiler itemCompiler) {
        if (itemCompiler.getItem().isDisabled() || !linkItemContext.getTargetEntityKeys().contains(itemCompiler.getTargetEntityKey())) {
            return false;
        }
        return itemCompiler.checkWriteCondition(rowDataModel);

    }


    private boolean isCommitEntity(CtBFRowId sRowId, CtWRuleCompiler ruleCompiler, CtWRuleItemCompiler itemCompiler) {
        Set<String> entityKeys = getSourceEntitys(ruleCompiler.getSourceMainType(), sRowId.getTableId());
        return entityKeys.contains(itemCompiler.getSourceEntityKey());
    }

    /**
     * Collects the name of the entity owning the given source table and of each parent entity
     * above it. The result is cached per table id for the builder's lifetime, and an entity key
     * not found in srcMainType yields an empty set.
     */
    private Set<String> getSourceEntitys(BillEntityType srcMainType, Long sTableId) {
        return sourceEntityKeys.computeIfAbsent(sTableId, key -> {
            Set<String> newEntitys = new HashSet<>();
            CtConvertDataService reader = new CtConvertDataService();
            TableDefine tableDefine = reader.loadTableDefine(key);
            EntityType entityType = srcMainType.getAllEntities().get(tableDefine.getEntityKey());
            while (entityType != null) {
                newEntitys.add(entityType.getName());
                entityType = (EntityType) entityType.getParent();
            }
            return newEntitys;
        });
    }

    /**
     * Cache keyed only by source table id and filled by getSourceEntitys.
     */
    protected Map<Long, Set<String>> sourceEntityKeys = new HashMap<>();


    /**
     * A null or zero primary key is replaced by a newly generated global id written onto the
     * entity, so later calls on the same object return the same id.
     */
    private Long getPKValue(DynamicObject dataEntity) {
        Long id = (Long) dataEntity.getPkValue();
        if (id == null || Long.compare(id, 0l) == 0) {
            id = DBServiceHelper.genGlobalLongId();
            dataEntity.set(dataEntity.getDataEntityType().getPrimaryKey(), id);
        }
        return id;
    }

    /**
     * Returns null for a null object or value; non-Long values are parsed from their string form,
     * which throws NumberFormatException if that text is not a whole number.
     */
    private static Long getLongValue(DynamicObject obj, IDataEntityProperty prop) {
        if (obj == null) {
            return null;
        } else {
            Object value = prop.getValueFast(obj);
            if (value == null) {
                return null;
            } else {
                if (value instanceof Long) {
                    return (Long) value;
                } else {
                    return Long.valueOf(value.toString());
                }
            }
        }
    }
}
