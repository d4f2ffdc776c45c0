/*
 * Finds the upstream link node for the source row of every added and edited row in the batch, and
 * stores the map on the batch result for the write-rule step. Source bill ids are grouped by main
 * table id with duplicates removed, and one database read fetches the nodes for those bills. A
 * source row with no node read back gets a fresh node built from its id. Each main table id is
 * also added to the tracker context's shared entity set, which is then turned into source entity
 * numbers on the context.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.runtime.CtAllBusEntityCountInfo;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;

public class CtBuildLinkUpNodesAction extends AbstractCtTrackAction {
	private static final Log log = LogFactory.getLog(CtBuildLinkUpNodesAction.class);

	public CtBuildLinkUpNodesAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext,
			CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult,
			CtBillTrackerBuilder billTrackerBuilder) {
		super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
	}

	@Override
	protected void doAction() {
		// Uses the per-bill grouping. The per-entry variant below additionally groups entry ids
		// per table for the read.
		buildLinkUpNodesByHead();
	}

	// 按单据构建上游链接节点
	private void buildLinkUpNodesByHead() {
		CtAED<CtRow> aedRows = this.batchResult.getAEDRows();
		// Sized for one source id per added or edited row. Two rows with the same source row stay
		// as two list entries here and collapse to one key in the map built below.
		List<CtBFRowId> sRowIds = new ArrayList<>(aedRows.getAddList().size() + aedRows.getEditList().size());
		// 按主表收集去重后的来源单据id
		Map<Long, Set<Long>> mainTableInfo4SbillId = new HashMap<>();
		for (CtRow row : aedRows.getAddList()) {
			if (row.getSId() != null && row.getSId().getMainTableId() != null) {
				// The shared set lives on the tracker context, so it keeps growing across batches.
				// The same object is passed to readSourceRowIds below.
				this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo()
						.add(row.getSId().getMainTableId());
			}
			sRowIds.add(row.getSId());
			addSTableInfo(mainTableInfo4SbillId, row.getSId().getMainTableId(), row.getSId().getBillId());
		}
		for (Tuple<CtRow, CtRow> tuple : aedRows.getEditList()) {
			// item1 of each edit pair supplies the source row id; item2 is not read here.
			CtRow row = tuple.item1;
			sRowIds.add(row.getSId());
			if (row != null && row.getSId() != null && row.getSId().getMainTableId() != null) {
				this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo()
						.add(row.getSId().getMainTableId());
			}
			addSTableInfo(mainTableInfo4SbillId, row.getSId().getMainTableId(), row.getSId().getBillId());

		}

		// A single read covers every grouped bill. The returned map is keyed by source row id and
		// looked up below with the ids collected above.
		Map<CtBFRowId, CtBFRowLinkUpNode> allNodesByBill = this.trackerContext.getDbService()
				.readSourceRowIds(mainTableInfo4SbillId, this.trackerContext.getAllBusEntityCountInfo());

		Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes = new HashMap<>(sRowIds.size());
		for (CtBFRowId sRowId : sRowIds) {
			CtBFRowLinkUpNode sNode = allNodesByBill.get(sRowId);
			if (sNode == null) {
				// Guarantees that every source row id maps to a node, even when the read returned
				// nothing for it.
				sNode = new CtBFRowLinkUpNode(sRowId);
			}
			// Requires every source id to be a CtRowId. A repeated source id just puts the same
			// node again.
			rowLinkUpNodes.put((CtRowId) sRowId, sNode);
		}

		this.batchResult.setRowLinkUpNodes(rowLinkUpNodes);
		// Converts every id in the shared set into an entity number, including ids added by
		// earlier batches.
		collectSourceEntityNumbers();
	}

	// 按分录构建上游链接节点
	private void buildLinkUpNodesByEntry() {
		// Same flow as the per-bill method, except ids are grouped by the row's table id rather
		// than its main table id. Entry ids are collected alongside bill ids so the read can match
		// at entry level.
		CtAED<CtRow> aedRows = this.batchResult.getAEDRows();
		List<CtBFRowId> sRowIds = new ArrayList<>(aedRows.getAddList().size() + aedRows.getEditList().size());
		// 按表收集去重后的来源单据id及分录id
		Map<Long, Set<Long>> tableInfo4SbillId = new HashMap<>();
		Map<Long, Set<Long>> tableInfo4Sid = new HashMap<>();
		for (CtRow row : aedRows.getAddList()) {
			if (row.getSId() != null && row.getSId().getMainTableId() != null) {
				this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo()
						.add(row.getSId().getMainTableId());
			}
			sRowIds.add(row.getSId());
			addSTableInfo(tableInfo4SbillId, row.getSId().getTableId(), row.getSId().getBillId());
			addSTableInfo(tableInfo4Sid, row.getSId().getTableId(), row.getSId().getEntryId());
		}
		for (Tuple<CtRow, CtRow> tuple : aedRows.getEditList()) {
			CtRow row = tuple.item1;
			sRowIds.add(row.getSId());
			if (row != null && row.getSId() != null && row.getSId().getMainTableId() != null) {
				this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo()
						.add(row.getSId().getMainTableId());
			}
			addSTableInfo(tableInfo4SbillId, row.getSId().getTableId(), row.getSId().getBillId());
			addSTableInfo(tableInfo4Sid, row.getSId().getTableId(), row.getSId().getEntryId());

		}
		// Receives both groupings, entry ids first and bill ids second, plus the shared entity
		// set.
		Map<CtBFRowId, CtBFRowLinkUpNode> allNodesByEntry = this.trackerContext.getDbService().readSourceRowIds(
				tableInfo4Sid, tableInfo4SbillId, this.trackerContext.getAllBusEntityCountInfo());
		Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes = new HashMap<>(sRowIds.size());
		for (CtBFRowId sRowId : sRowIds) {
			CtBFRowLinkUpNode sNode = allNodesByEntry.get(sRowId);
			if (sNode == null) {
				sNode = new CtBFRowLinkUpNode(sRowId);
			}
			rowLinkUpNodes.put((CtRowId) sRowId, sNode);
		}

		this.batchResult.setRowLinkUpNodes(rowLinkUpNodes);
		collectSourceEntityNumbers();
	}

	/**
	 * Creates the set on first use of a table id, so repeated ids for one table are stored once.
	 */
	private void addSTableInfo(Map<Long, Set<Long>> tableInfo, Long tableId, Long sid) {
		if (!tableInfo.containsKey(tableId)) {
			tableInfo.put(tableId, new HashSet<Long>());
		}
		tableInfo.get(tableId).add(sid);
	}

	/**
	 * 收集本次批追溯涉及的来源实体编码
	 */
	private void collectSourceEntityNumbers() {
		// A failure while loading any table definition is logged and stops the remaining
		// conversions, but it does not fail the batch.
		try {
			CtAllBusEntityCountInfo allBusEntityCountInfo = this.trackerContext.getAllBusEntityCountInfo();
			for (Long id : allBusEntityCountInfo.getAllBusEntityCountInfo()) {
				TableDefine tableDefine = EntityMetadataCache.loadTableDefine(id);
				this.trackerContext.bfSourceEntityNumbers.add(tableDefine.getEntityNumber());
			}
		} catch (Exception e) {
			log.error(e);
		}

	}

}
