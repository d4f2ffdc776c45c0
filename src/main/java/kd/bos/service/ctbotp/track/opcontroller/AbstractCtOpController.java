/*
 * Base controller that the per-operation controllers in this package extend; it turns bill data
 * into CtSheets for one link item and reads the entry ids the tracker needs. A caller first gets
 * an instance, then calls setContext, which stores the tracker context and database service and
 * builds the two sheet builders from them. Every read, sheet and rule method here uses those
 * fields, so calling one before setContext fails on null. Current sheets come from the given
 * entities or from entry rows reloaded into the operation's head objects. Snapshot sheets come
 * from stored snapshot rows.
 */
package kd.bos.service.ctbotp.track.opcontroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtSheetBuilder;
import kd.bos.service.ctbotp.track.helper.CtSheetSnapBuilder;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

class AbstractCtOpController implements ICtOpController {
    /**
     * Operation this controller was created for; set through setOpType by ICtOpController.create
     * and returned by getOpType.
     */
    private BFTrackerOpType opType;
    protected CtBFTrackerContext trackerContext;
    protected CtBFTrackerDbService dbService;
    protected CtSheetBuilder sheetBuilder;
    protected CtSheetSnapBuilder sheetSnapBuilder;

    @Override
    public BFTrackerOpType getOpType() {
        return this.opType;
    }

    @Override
    public void setOpType(BFTrackerOpType opType) {
        this.opType = opType;
    }

    @Override
    public void setContext(CtBFTrackerContext trackerContext, CtBFTrackerDbService dbService) {
        this.trackerContext = trackerContext;
        this.dbService = dbService;
        // Both builders are built from the same context and database service, so a new context
        // needs another setContext call to rebuild them.
        this.sheetBuilder = new CtSheetBuilder(trackerContext, this.dbService);
        this.sheetSnapBuilder = new CtSheetSnapBuilder(this.trackerContext, this.dbService);
    }

    @Override
    public Set<Long> readOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        // The link item's entity type is cast to EntryType; a link item whose entity type is not
        // an EntryType fails here with ClassCastException.
        EntryType entryType = (EntryType)linkItemContext.getEntityType();
        return this.dbService.readEntryIds(billIds, entryType);
    }

    @Override
    public Set<Long> readSnapshotOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        // Snapshot ids are looked up by the link item's table id rather than by its entity type.
        return this.dbService.readSnapshotTIds(billIds, linkItemContext.getEntityTableId());
    }

    @Override
    public CtSheets createSheets(CtLinkItemContext linkItemContext, DynamicObject[] dataEntities) {
        // The collection is keyed by the link set item's parent and link entity keys, and each
        // sheet inside it is keyed by its bill id.
        CtSheets sheets = new CtSheets(linkItemContext.getLinkSetItem().getCtParentEntityKey(), 
            linkItemContext.getLinkSetItem().getCtLinkEntityKey());
        for (DynamicObject dataEntity : dataEntities) {
            CtSheet sheet = this.sheetBuilder.createSheet(linkItemContext, dataEntity);
            // Entities for which the builder returns no sheet are skipped, so the result may hold
            // fewer sheets than dataEntities, or none at all.
            if (sheet != null)
                sheets.put(sheet.getBillId(), sheet);
        }
        return sheets;
    }

    @Override
    public CtSheets createSubSheets(CtLinkItemContext linkItemContext, DynamicObject[]  dataEntities, 
        Long[] billIds, Set<Long> entryIds) {
        EntryType currEntryType = this.trackerContext.getLocalSubEntryTypes().get(linkItemContext.getEntryKey());

        // Only rows whose ids are in entryIds are read, and they are read from the link item's
        // table.
        DynamicObject[] entryRows = this.dbService.readEntryRows(currEntryType, linkItemContext.getEntityTableId(), entryIds);
        // 按单据id分组分录行
        Map<Long, List<DynamicObject>> billRows = new HashMap<>();
        // Each row's billid value tells which bill it belongs to; for example, rows r1 and r2 with
        // billid 1 and r3 with billid 2 give {1: [r1, r2], 2: [r3]}.
        IDataEntityProperty billProp = currEntryType.getProperty("billid");
        for (DynamicObject row : entryRows) {
            Long billId = (Long)billProp.getValueFast(row);
            if (!billRows.containsKey(billId))
                billRows.put(billId, new ArrayList<>());
            billRows.get(billId).add(row);
        }

        List<DynamicObject> billObjs = new ArrayList<>(billIds.length);
        for (Map.Entry<Long, List<DynamicObject>> billItem : billRows.entrySet()) {
            // Head objects come from the operation context, and the entry collection changes below
            // are made on the object it returns.
            DynamicObject headObj = linkItemContext.getTrackerOpContext().getHeadObj(billItem.getKey());
            DynamicObjectCollection rows = headObj.getDynamicObjectCollection(currEntryType.getName());
            // Clearing both the rows and the recorded delete rows leaves only the reloaded rows,
            // so each sheet reflects just the rows selected by entryIds; a bill with no matching
            // rows gets no head object and no sheet.
            rows.clear();
            rows.getDeleteRows().clear();

            for (DynamicObject row : billItem.getValue()) {
                rows.add(row);
            }
            billObjs.add(headObj);
        }
        
        CtSheets sheets = new CtSheets(linkItemContext.getLinkSetItem().getCtParentEntityKey(), 
            linkItemContext.getLinkSetItem().getCtLinkEntityKey());
        for (DynamicObject dataEntity : billObjs) {
            CtSheet sheet = this.sheetBuilder.createSheet(linkItemContext, dataEntity);
            if (sheet != null)
                sheets.put(sheet.getBillId(), sheet);
        }
        return sheets;
    }

    @Override
    public CtSheets createSubSnapshotSheets(CtLinkItemContext linkItemContext, Set<Long> entryIds) {
        Map<Long, List<DynamicObject>> snapshotObjs = this.dbService.readSnapshot(
            linkItemContext.getTrackerOpContext().getBillIds(), linkItemContext.getEntityTableId(), entryIds);
        return this.sheetSnapBuilder.createSheets(linkItemContext, snapshotObjs);
    }

    @Override
    public void createWRules(CtLinkItemContext linkItemContext, Map<Long, CtWRuleCompiler> currRuleVers,
        Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes, CtAED<CtRow> aedRows) {
        // Rule creation is left entirely to the sheet builder; the cancel, delete and draft
        // controllers override this with an empty body.
        this.sheetBuilder.createWRules(linkItemContext, currRuleVers, rowLinkUpNodes, aedRows);
    }

    @Override
    public boolean isOpValidRule(CtWriteBackRuleElement rule) {
        return true;
    }

    @Override
    public void checkCanWriteBack(CtWRule wrule) {
    }

    @Override
    public void calcRealAmount(CtWRule wrule) {
    }
}
