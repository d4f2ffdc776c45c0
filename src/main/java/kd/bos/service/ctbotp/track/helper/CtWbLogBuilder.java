/*
 * Builds a tracking-table set for one target bill from a target-tracking log and a write-back log.
 * createSheets merges historical and added rows, drops the deleted ones, and groups the surviving
 * write-back rows by target-row id. createSnapshot does the same grouping but reads only
 * historical rows and never filters deletions. Both pass every target row through createRow, which
 * reuses one CtRow per link id, and pass every write-back row through createWRule, which reuses
 * one CtWRule per rule version and item and records the row as a source row.
 */
package kd.bos.service.ctbotp.track.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.entity.ctbotp.log.CtTCLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtTCLogRow;
import kd.bos.entity.ctbotp.log.CtWBLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtWBLogRow;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtRowLinkId;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWRuleItemId;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;

/**
 * 回写日志构造者。
 */
public class CtWbLogBuilder {

	/**
	 * 创建单据关联追踪表集合，包含上一次变更之后的集合集合变更。
	 * @param tcLog 目标单追踪日志
	 * @param wbLog 回写日志
	 * @return 单据关联追踪表集合
	 */
	public CtSheets createSheets(CtBOTPLog tcLog, CtBOTPLog wbLog) {
		
		// Either log missing or of the wrong detail type yields null rather than an empty set, so
		// callers must check for null.
		if (tcLog == null || wbLog == null) {
			return null;
		}
		
		if (!(tcLog.getDetailInfo() instanceof CtTCLogDetailInfo)) {
			return null;
		}
		if (!(wbLog.getDetailInfo() instanceof CtWBLogDetailInfo)) {
			return null;
		}
		
		CtTCLogDetailInfo tcDetails = (CtTCLogDetailInfo) tcLog.getDetailInfo();
		CtWBLogDetailInfo wbDetails = (CtWBLogDetailInfo) wbLog.getDetailInfo();
		
		// A single sheet keyed by the target bill id holds every row this method creates.
		CtSheets sheets = new CtSheets(tcDetails.getEntityKey(), tcDetails.getLinkEntryKey());
		CtSheet sheet = new CtSheet();
		sheet.setBillId(tcLog.getTBillId());
		sheets.put(tcLog.getTBillId(), sheet);
		
		// 目标单有效的分录列表
		List<CtTCLogRow> allTcRows = new ArrayList<>();
		// Historical rows go in first, so if an added row has the same id it replaces the
		// historical one in tcRows, because put overwrites.
		allTcRows.addAll(tcDetails.getHistRows());
		allTcRows.addAll(tcDetails.getAddRows());
		
		Map<Long, CtTCLogRow> tcRows = new HashMap<>();
		for (CtTCLogRow tcRow : allTcRows) {
			// 剔除删除的行
			if (tcDetails.getDelTcIds().contains(tcRow.getId())) {
				continue;
			}
			tcRows.put(tcRow.getId(), tcRow);
		}
		
		// 手工回写的日志包括历史的（通过自动回写单）和增量的（通过差异计算）
		List<CtWBLogRow> allWbRows = new ArrayList<>();
		allWbRows.addAll(wbDetails.getHistWBs());
		allWbRows.addAll(wbDetails.getAddWBs());
		
		// The historical row count is only a capacity hint; the map grows as needed.
		Map<Long, List<CtWBLogRow>> wbRowsByTcId = new HashMap<>(tcDetails.getHistRows().size());
		for (CtWBLogRow wbRow : allWbRows) {
			// 剔除删除的行
			if (wbDetails.getDelWbIds().contains(wbRow.getId())) {
				continue;
			}
			
			// getTc links a write-back row to its target row. Groups whose id matches no surviving
			// target row are built but never read, since the loop below looks up only ids from
			// tcRows.
			List<CtWBLogRow> list = wbRowsByTcId.get(wbRow.getTc());
			if (list == null) {
				list = new ArrayList<>();
				wbRowsByTcId.put(wbRow.getTc(), list);
			}
			list.add(wbRow);
		}
		
		// 以下得到的源单行，都将包含在规则溯源表集合之中，不论源单行的值是否有改变。
		for (Map.Entry<Long, CtTCLogRow> entry : tcRows.entrySet()) {
			CtTCLogRow tcRow = entry.getValue();
			// The row is created even when it has no write-back rows, so every surviving target
			// row appears in the sheet.
			CtRow row = createRow(sheet, tcLog, tcRow);
			
			List<CtWBLogRow> wbRows = wbRowsByTcId.get(tcRow.getId());
			if (wbRows == null) {
				continue;
			}
			
			for (CtWBLogRow wbRow : wbRows) {
				
				CtWRule wRule = createWRule(row, wbLog, wbRow);
				// createWRule records into history, and these two steps move that entry into
				// current and empty history. If two write-back rows hit the same rule with source
				// ids A and B, current ends with both A and B, and history ends empty.
				wRule.getCurrSourceRows().putAll(wRule.getHistorySourceRows());
				wRule.getHistorySourceRows().clear();
			}
		}
		
		return sheets;
	}
	
	/**
	 * 创建单据关联追踪表集合，不包含上一次变更，一般是写第一次变更之后的集合。
	 * @param tcLog 目标单追踪日志
	 * @param wbLog 回写日志
	 * @return 单据关联追踪表集合
	 */
	public CtSheets createSnapshot(CtBOTPLog tcLog, CtBOTPLog wbLog) {
		
		if (tcLog == null || wbLog == null) {
			return null;
		}
		
		if (!(tcLog.getDetailInfo() instanceof CtTCLogDetailInfo)) {
			return null;
		}
		if (!(wbLog.getDetailInfo() instanceof CtWBLogDetailInfo)) {
			return null;
		}
		
		CtTCLogDetailInfo tcDetails = (CtTCLogDetailInfo) tcLog.getDetailInfo();
		CtWBLogDetailInfo wbDetails = (CtWBLogDetailInfo) wbLog.getDetailInfo();
		
		CtSheets sheets = new CtSheets(tcDetails.getEntityKey(), tcDetails.getLinkEntryKey());
		CtSheet sheet = new CtSheet();
		sheet.setBillId(tcLog.getTBillId());
		sheets.put(tcLog.getTBillId(), sheet);
		
		// Unlike createSheets, added rows and deleted ids are ignored, so the result reflects only
		// the historical state.
		Map<Long, List<CtWBLogRow>> wbRowsByTcId = new HashMap<>(tcDetails.getHistRows().size());
		for (CtWBLogRow wbRow : wbDetails.getHistWBs()) {
			List<CtWBLogRow> list = wbRowsByTcId.get(wbRow.getTc());
			if (list == null) {
				list = new ArrayList<>();
				wbRowsByTcId.put(wbRow.getTc(), list);
			}
			list.add(wbRow);
		}
		
		// 以下得到的源单行，都将包含在规则溯源表集合之中，不论源单行的值是否有改变。
		for (CtTCLogRow tcRow : tcDetails.getHistRows()) {
			CtRow row = createRow(sheet, tcLog, tcRow);
			
			List<CtWBLogRow> wbRows = wbRowsByTcId.get(tcRow.getId());
			if (wbRows == null) {
				continue;
			}
			
			for (CtWBLogRow wbRow : wbRows) {
				// Source rows stay in the history maps here, whereas createSheets moves them to
				// current.
				createWRule(row, wbLog, wbRow);
			}
		}
		
		return sheets;
	}
	
	/**
	 * Rows are keyed by source table, source id, target table and target id. When two target rows
	 * share that link, the first one's entry tracker id is kept. Source and target main tables
	 * come from the log, the source bill from the row, and the target bill from the sheet.
	 */
	private CtRow createRow(CtSheet sheet, CtBOTPLog tcLog, CtTCLogRow tcRow) {
		Long 	sMainTableId 		= tcLog.getSTableId();
		Long 	sBillId 			= tcRow.getSb();
		Long	sTableId 			= tcRow.getSt();
		Long	sId 				= tcRow.getSi();
		
		Long 	mainTableId 		= tcLog.getTTableId();
		Long 	tableId 			= tcRow.getTt();
		Long	tId 				= tcRow.getTi();
		
		CtRowLinkId	linkId = new CtRowLinkId(sTableId, sId, tableId, tId);
		CtRow row = sheet.getCtRows().get(linkId);
		if (row == null) {
			row = new CtRow();
			row.setEntryTrackerId(tcRow.getId());
			
			CtRowId rowId = new CtRowId("", "", mainTableId, sheet.getBillId(), tableId, tId);
			row.setId(rowId );
			
			CtRowId sRowId = new CtRowId("", "", sMainTableId, sBillId, sTableId, sId);
			row.setSId(sRowId);
			
			sheet.getCtRows().put(linkId, row);
		}
		return row;
	}
	
	/**
	 * Reuses or creates the rule under (rule version, rule item), then adds the write-back row as
	 * a source row holding its entry id, source id and value.
	 */
	private CtWRule createWRule(CtRow row, CtBOTPLog wbLog, CtWBLogRow wbRow) {
		Long ruleVerId 	= wbRow.getRv();
		Long ruleItemId = wbRow.getRi();
		
		CtWRuleItemId itemId = new CtWRuleItemId(ruleVerId, ruleItemId);
		CtWRule wRule = row.getWrules().get(itemId);
		if (wRule == null) {
			wRule = new CtWRule();
			wRule.setRuleItemId(ruleItemId);
			wRule.setRuleVerId(ruleVerId);
			
			row.getWrules().put(itemId, wRule);
		}
		
		// 假定假设手工回写日志中包括历史的（通过自动回写单）和增量的（通过差异计算）
		Long	wb_SBillId			= wbRow.getSb();
		Long	wb_STableId			= wbRow.getSt();
		Long	wb_SId				= wbRow.getSi();
		BigDecimal wb_value			= wbRow.getV();
		Long 	wb_SMainTableId 	= wbLog.getSTableId();
		
		CtWSRow wsRow = new CtWSRow();
		wsRow.setWBEntryId(wbRow.getId());
		CtRowId sId = new CtRowId("", "", wb_SMainTableId, wb_SBillId, wb_STableId, wb_SId);
		wsRow.setSId(sId);
		wsRow.setVal(wb_value);
		
		// 手工回写的历史行，会覆盖自动回写的行
		wRule.getHistorySourceRows().put(sId, wsRow);
		
		return wRule;
	}
}
