/*
 * Checks write-back rules for excess once the source rows have been written back. doWriteBack
 * groups the executing source rows of all rules by source row id and sets the row context to each
 * source row. It then checks each rule version at most once per source row through
 * excessCheckForWSRow. That method fires the plug-in before event, which can cancel the check. It
 * evaluates the compiled rule, re-evaluates through doCheckAgain for rules that may exceed once,
 * and fires the after event carrying a message built from the target rows and the source row.
 * Messages are either collected and thrown together or thrown one at a time, depending on a system
 * property.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.plugin.tracker.CtExcessCheckType;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterExcessCheckEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeExcessCheckEventArgs;
import kd.bos.entity.ctbotp.runtime.CtWriteBackType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;

/*级联更新逻辑单元: 超标检查(每写回规则行检查1次)
 *                 如果多行源单行同时写回同规则, 则写回源单行后再检查
 */
class CtExcessCheckLogic extends AbstractCtCtWriteBackLogicUnit{ 

    public CtExcessCheckLogic(CtWriteBackContext writeBackContext) {
		super(writeBackContext);
	}

	/**
	 * Works in two passes: first it merges the source rows of all rules by source row id, then it
	 * checks each merged group in the context of its source row, throwing a KDBizException when
	 * any check reports excess.
	 */
	@Override
	public void doWriteBack(RowDataModel rowDataModel, List<CtWRule> wRules) { 
		
		//缓存已编译的规则
		Map<Long, CtWRuleCompiler> rules = this.writeBackContext.getRules(); 
		
		//如果单据多源单行写回, 则合并源单行只检查一次
		Map<CtRowId, List<CtWSRow>> dctByRowId = new LinkedHashMap<CtRowId, List<CtWSRow>>(wRules.size());
		// The LinkedHashMap keeps source rows in first-seen order, so messages follow that order,
		// and a source row written by several rules or rule items ends up in one list.
		for (CtWRule wRule : wRules) {
			// isCheck returns true for every rule, so every rule's executing source rows are
			// grouped.
			if (!this.isCheck(wRule)) continue; 
			for (CtWSRow wsRow : wRule.getExecuteSourceRows().values()) {
				List<CtWSRow> list = dctByRowId.get(wsRow.getSId());
				if (list == null) {
					list = new ArrayList<CtWSRow>();
					dctByRowId.put(wsRow.getSId(), list);
				}
				list.add(wsRow);
			}
		} 
		
		List<String> checkErrorMessages = new ArrayList<String>(8);
        // Holds each source row id already found excess. Such a row is skipped for its remaining
        // entries, so it yields at most one message.
        List<CtRowId> checkExcessSids = new ArrayList<CtRowId>(10);
		// Rule version ids already checked for the current source row; excessCheckForWSRow fills
		// it, so several items of one rule version on the same source row trigger only one check.
		HashSet<Long> ruleVerIds = new HashSet<Long>();
		for (Map.Entry<CtRowId, List<CtWSRow>> entry : dctByRowId.entrySet()) {
		    List<CtWSRow> list = entry.getValue();
		    
		    //在行上下文中检查 
		    rowDataModel.setRowContext(list.get(0).getSrcActiveRow());
		    
		    // The list holds the rows of every rule and item that wrote to this source row; the
		    // row context was set from its first element.
		    for(CtWSRow wsRow : list) { 
		        //如果源单行已超标, 直接跳过
		        if (checkExcessSids.contains(wsRow.getSId())) continue;
		        
		        // An empty result means this rule version was already checked for this source row,
		        // or a plug-in cancelled the check.
		        Optional<CtAfterExcessCheckEventArgs> checkEventArgs = this.excessCheckForWSRow(rowDataModel, rules, ruleVerIds, list, wsRow);
		        // isExcess and getMessage are read from the args after the after event fires, so
		        // any change a plug-in makes to them decides the outcome.
		        if (checkEventArgs.isPresent() && checkEventArgs.get().isExcess()) {
		            //记录已超标的源单行, 后续不再检查
		            checkExcessSids.add(wsRow.getSId());
		            
                    // The property defaults to "true", which collects every message and throws
                    // once at the end; any other value, such as "false", throws on the first
                    // excess row and skips the remaining rows.
                    String excesscheckMsgLot = System.getProperty("botp_excesscheck_msg_lot", String.valueOf(true));
                    if (String.valueOf(true).equals(excesscheckMsgLot)) {
		                checkErrorMessages.add(checkEventArgs.get().getMessage()); 
		            } else {
		                throw new KDBizException(checkEventArgs.get().getMessage());
		            }
		        }  
		    } 
		    // Cleared per source row, so the same rule version is checked again for the next
		    // source row.
		    ruleVerIds.clear();
		}
		// Reached only after all source rows are checked, so the exception lists every excess row.
		if (!checkErrorMessages.isEmpty()) {
            throw new KDBizException(this.getExcessCheckMessage(checkErrorMessages)); 
		} 
	}
	
    /**
     * 获取多个错误消息连接的格式化消息
     * @param checkErrorMessages
     * @return
     */
    private String getExcessCheckMessage(List<String> checkErrorMessages) {
        // Joins messages with CRLF; with 250 messages the first 200 are joined and then "......"
        // is appended, while 200 or fewer get no ellipsis.
        final int maxShowLine = 200;//最多显示200个错误
        StringBuilder stb = new StringBuilder();
        for(int i = 0; i < checkErrorMessages.size(); i++) {
            if (i >= maxShowLine) { 
                stb.append("......");
                break;
            }
            stb.append(checkErrorMessages.get(i)).append("\r\n");
        }
        return stb.toString();
    }
    
    /**
     * Checks one rule version against the current row context and returns the after-event args;
     * the shared ruleVerIds set both marks and filters versions, so the caller must clear it
     * between source rows.
     */
    private Optional<CtAfterExcessCheckEventArgs> excessCheckForWSRow(RowDataModel rowDataModel, Map<Long, CtWRuleCompiler> rules, 
            HashSet<Long> ruleVerIds, List<CtWSRow> list, CtWSRow wsRow) {
        Long ruleVerId = wsRow.getParent().getRuleVerId();
        if (ruleVerIds.contains(ruleVerId)){
            return Optional.empty();
        }
        
        ruleVerIds.add(ruleVerId);
        // Compiled rules are cached by rule version id in the context, and the rule for this id is
        // expected to be present.
        CtWRuleCompiler rule = rules.get(ruleVerId);
        CtBeforeExcessCheckEventArgs beforeEventArgs = this.firePlugBeforeEvent(rule, wsRow);
        if (beforeEventArgs.isCancel()){
            return Optional.empty();
        }
        
        // The first evaluation runs with an empty override map, so it sees only the values already
        // written into the row model.
        boolean excess = rule.checkExcess(rowDataModel, new HashMap<String, BigDecimal>());
        
        //如果超标, 则需要再查询1次: 
        //     检查上游如果回退了数量, 当前这一次, 就会被找出出来作为待执行规则
        //     回改后查看是否超标了
        excess = excess && this.doCheckAgain(rowDataModel, rules, rule, list);
        
        // For an excess result, collects the distinct target entity rows of every item in the list
        // with the same rule version; the set drops duplicates while the list keeps first-seen
        // order for the message.
        Set<DynamicObject> activeRowSet = new HashSet<DynamicObject>(1);
        List<DynamicObject> activeRowList = new ArrayList<DynamicObject>(1);
        if (excess) {
            for(CtWSRow wsRow2 : list){
                if (Long.compare(ruleVerId, wsRow2.getParent().getRuleVerId()) == 0) {
                    DynamicObject activeRow = wsRow2.getParent().getParent().getEntityRow();
                    if (activeRow != null && activeRowSet.add(activeRow)){
                        activeRowList.add(activeRow);
                    }
                }
            }
        }
        // The target rows are non-empty only when excess is true, and the message is built only in
        // that case.
        CtAfterExcessCheckEventArgs afterEventArgs = this.firePlugAfterEvent(rule, wsRow, activeRowList.toArray(new DynamicObject[0]), excess);
        return Optional.of(afterEventArgs);
    }
	
	/**
	 * Always true, so no rule is filtered out of the check.
	 */
	private boolean isCheck(CtWRule wRule) { 
		return true;
	}
	
	/**
	 * 对有可能超标的规则, 进行二次计算校验: 
	 *     1) 检查上游是不是回退了数量, 保证真的超标
	 *     2) 所有规则校验后, 当前设置仍超标时, 在物化行上提示
	 * @param rowDataModel
	 * @param rules
	 * @param rule
	 * @param wsRows
	 * @return true-超标 false-回退不超标
	 */
	private boolean doCheckAgain(RowDataModel rowDataModel, Map<Long, CtWRuleCompiler> rules, CtWRuleCompiler rule, 
	        List<CtWSRow> wsRows) {
	    // Starts true, so a rule that needs no second check keeps the first result, which the
	    // caller has already found to be excess.
	    boolean excess = true;
	    if (this.checkAgain(rule)) {
    	    // Stays true only if every non-Cover item moves its field back: an Add with value ≤ 0
    	    // or a Lessen with value ≥ 0. An Add of -5 together with a Lessen of 3 still counts as
    	    // rollback, but an Add of 2 makes it false.
    	    boolean isRollback = true; //是否是回退数量
    	    Map<String, BigDecimal> writeValues = new HashMap<String, BigDecimal>();
    	    for (CtWSRow wsRow : wsRows) {
    	        // The rows come from every rule that wrote to this source row, so the lookup uses
    	        // each row's own rule version and item, not the rule being checked.
    	        CtWRuleCompiler currRule = rules.get(wsRow.getParent().getRuleVerId());
    	        CtWRuleItemCompiler currRuleItem = currRule.getItems().get(wsRow.getParent().getRuleItemId());
    	        String srcField = currRuleItem.getSourceField().getName();
    	        // Cover items neither affect the rollback decision nor contribute write values.
    	        if (currRuleItem.getItem().getWriteBackType() == CtWriteBackType.Cover) continue;
    	        
    	        if (currRuleItem.getItem().getWriteBackType() == CtWriteBackType.Add) {
    	               isRollback = isRollback && wsRow.getVal().compareTo(BigDecimal.ZERO) <= 0;
    	        } else if (currRuleItem.getItem().getWriteBackType() == CtWriteBackType.Lessen) {
    	               isRollback = isRollback && wsRow.getVal().compareTo(BigDecimal.ZERO) >= 0;
    	        } 
    	        
    	        // Sums the result values per source field name; two items on field qty with
    	        // results 4 and 6 give qty = 10 in writeValues.
    	        CtWSRow resultRow = wsRow.getParent().getResultSourceRows().get(wsRow.getSId());
    	        if (resultRow != null) {
    	            BigDecimal bigDecimal = writeValues.get(srcField);
    	            if (bigDecimal == null) {
    	                bigDecimal = resultRow.getVal();
    	            } else {
    	                bigDecimal = bigDecimal.add(resultRow.getVal());
    	            }
    	            writeValues.put(srcField, bigDecimal);
    	        }
    	    } 
    	    // A pure rollback is not treated as excess even though the first check said so; an
    	    // empty row list also ends here, because isRollback stays true.
    	    if (isRollback) { 
    	        return false;
    	    } else { 
                // Re-evaluates the rule with the summed result values supplied as overrides for
                // their source fields.
                excess = rule.checkExcess(rowDataModel, writeValues); 
    	    }
	    }
	    return excess;
	}
	
	/**
	 * 回退可以超标次数的情况才需要再进行检查
	 * @param rule
	 * @return
	 */
	private boolean checkAgain(CtWRuleCompiler rule) {
	    // True for CanExcessOneTime, or for SelectByFormula when either its true or false branch
	    // is CanExcessOneTime; every other type is not rechecked.
	    if (rule.getRule().getExcessCheckType() == CtExcessCheckType.CanExcessOneTime) {
	        return true;
	    } else if (rule.getRule().getExcessCheckType() == CtExcessCheckType.SelectByFormula){
	        if (rule.getRule().getExcessSelectTrue() == CtExcessCheckType.CanExcessOneTime
	                || rule.getRule().getExcessSelectFalse() == CtExcessCheckType.CanExcessOneTime) {
	            return true;
	        }
	    }
	    return false;
	}
	
    /**
     * 触发级联插件的前置事件: 超标检查
     * @param rule
     * @param wsRow
     * @return
     */
    private CtBeforeExcessCheckEventArgs  firePlugBeforeEvent(CtWRuleCompiler rule, CtWSRow wsRow){
        // The args carry the rule, the source sub main type, the row's source entity type and
        // active row, and the target entity type and row; plug-ins may mark them cancelled.
        CtBeforeExcessCheckEventArgs eventArgs = new CtBeforeExcessCheckEventArgs(rule.getRule(), 
                writeBackContext.getSrcSubMainType(), this.getSrcEntityType(wsRow), wsRow.getSrcActiveRow(),
                writeBackContext.getCtLinkItemContext().getEntityType(), wsRow.getParent().getParent().getEntityRow());
        writeBackContext.getTrackerContext().getPlugInProxy().fireBeforeExcessCheck(eventArgs);
        return eventArgs;
    }
    
    /**
     * 触发级联插件的后置事件: 超标检查
     * @param rule
     * @param wsRow
     * @param activeRows
     * @param excess
     * @return
     */
    private CtAfterExcessCheckEventArgs  firePlugAfterEvent(CtWRuleCompiler rule, CtWSRow wsRow, DynamicObject[] activeRows, boolean excess){
        // The after-event args take the same rule, source and target data as the before event.
        CtAfterExcessCheckEventArgs eventArgs = new CtAfterExcessCheckEventArgs(rule.getRule(), 
                writeBackContext.getSrcSubMainType(), this.getSrcEntityType(wsRow), wsRow.getSrcActiveRow(), 
                writeBackContext.getCtLinkItemContext().getEntityType(), wsRow.getParent().getParent().getEntityRow());
        eventArgs.setExcess(excess);
        if (excess) {
            // The message is set before the event fires, so plug-ins see the default text and can
            // replace it.
            eventArgs.setMessage(this.buildExcessMessage(rule, wsRow, activeRows));
        }
        writeBackContext.getTrackerContext().getPlugInProxy().fireAfterExcessCheck(eventArgs);
        return eventArgs;
    }
    
    /**
     * 拼装提示消息
     * @param rule
     * @param wsRow
     * @param activeRows
     * @return
     */
    private String buildExcessMessage(CtWRuleCompiler rule, CtWSRow wsRow, DynamicObject[] activeRows) {
        String targetRowInfo = "";
        // Without target rows, the target is shown as the target bill's display name plus its bill
        // number, looked up by the bill id of the target row.
        if (activeRows == null || activeRows.length == 0) {
            //没有目标行对象时, 按目标单据名称和单据编号显示
            targetRowInfo = String.format("%s (%s)"
                    , this.writeBackContext.getTrackerContext().getTargetMainType().getDisplayName().toString()
                    , this.writeBackContext.getCtLinkItemContext().getTrackerOpContext().getBillNo(wsRow.getParent().getParent().getId().getBillId())
                    );
        } else {
            targetRowInfo = this.buildDataInfo(activeRows);
        }

        // Target info fills the first placeholder and the source row's info fills the second; the
        // text comes from the resource "ExcessCheckLogic_0".
        String message = String.format(ResManager.loadKDString("[%1$s] 反写 [%2$s]", "ExcessCheckLogic_0", "bos-mservice-botp", new Object[0])
                    , targetRowInfo
                    , this.buildDataInfo(new DynamicObject[] {wsRow.getSrcActiveRow()})
                    );
        
        // The rule's custom excess message, when set, follows after ": ".
        if (rule.getRule().getExcessCheckMessage() != null) {
            message += ": " + rule.getRule().getExcessCheckMessage();
        }
        return message;
    }
    
    /**
     * 根据动态对象创建消息说明
     * @param activeRows
     * @return
     */
    private String buildDataInfo(DynamicObject[] activeRows) {
        // Info is collected innermost first (sub-entry, entry, then bill) and reversed at the end.
        // Sub-entry row 2 under entry row 3 of bill X gives "Bill (X),Entry第3行,Sub第2行".
        List<String> rowInfos = new ArrayList<String>(); 
        if (activeRows == null || activeRows.length == 0) {
            return "";
        }
        DynamicObject billObj = null;
        if (activeRows[0].getDataEntityType() instanceof SubEntryType) {
            List<DynamicObject> subEntryRows = new ArrayList<DynamicObject>(activeRows.length);
            DynamicObject entryRow = null;
            //单独处理子分录: 只有同一父分录下的子分录才多个一起显示
            for(DynamicObject activeRow: activeRows) { 
                // Only rows sharing the first row's parent entry are kept; rows under another
                // entry are left out of the message.
                if (entryRow == null || entryRow.equals(activeRow.getParent())){
                    entryRow = (DynamicObject)activeRow.getParent(); 
                    subEntryRows.add(activeRow);
                }
            } 
            String rowInfo =  this.buildRowInfo(subEntryRows.toArray(new DynamicObject[0]));
            rowInfos.add(rowInfo);
            if (entryRow != null) {
                rowInfo = this.buildRowInfo(new DynamicObject[] {entryRow});
                rowInfos.add(rowInfo);
                // The bill is the parent of that entry row.
                billObj = (DynamicObject)entryRow.getParent();
            }
        } else if (activeRows[0].getDataEntityType() instanceof EntryType){
            List<DynamicObject> entryRows = new ArrayList<DynamicObject>(activeRows.length);
            for(DynamicObject activeRow: activeRows) {
                //只有同一单据下的分录行才多个一起显示
                if (billObj == null || billObj.equals(activeRow.getParent())){
                    billObj = (DynamicObject)activeRow.getParent(); 
                    entryRows.add(activeRow);
                }
            }
            String rowInfo = this.buildRowInfo(entryRows.toArray(new DynamicObject[0]));
            rowInfos.add(rowInfo);
        } else if (activeRows[0].getDataEntityType() instanceof MainEntityType){
            billObj = activeRows[0];
        }
        
        if (billObj != null) {
            BillEntityType mainType = (BillEntityType)billObj.getDataEntityType();
            String billName = mainType.getDisplayName().toString();
            IDataEntityProperty billNoProp = null;
            // The bill number property is used only when the type names a non-blank bill number
            // key that resolves to a property; otherwise the primary key string is shown.
            if (StringUtils.isNotBlank(mainType.getBillNo())){
                billNoProp = mainType.getProperties().get(mainType.getBillNo());
            }
            String billNo;
            if (billNoProp != null) {
                billNo = (String)billNoProp.getValueFast(billObj);
            } else {
                billNo = billObj.getPkValue().toString();
            }
            String billInfo = String.format("%s (%s)", billName, billNo);
            rowInfos.add(billInfo);
        }
        
        Collections.reverse(rowInfos);
        return StringUtils.join(rowInfos.toArray(), ",");
    }

    /**
     * 获取分录行信息
     * @param activeRows
     * @return
     */
    private String buildRowInfo(DynamicObject[] activeRows){
        // The first row's type is cast to EntryType, and its display name labels all the given
        // rows.
        EntryType entryType = (EntryType)activeRows[0].getDataEntityType();
        String entryName = entryType.getDisplayName().toString();
        if (activeRows.length == 1) {
            int seq = this.getRowSeq(activeRows[0]);
            String seqStr = String.valueOf(seq);
            String rowInfo = String.format(ResManager.loadKDString("%1$s第%2$s行", "ExcessCheckLogic_3", "bos-mservice-botp", new Object[0]), entryName, seqStr);
            return rowInfo;
        } else {
            List<Integer> seqs = new ArrayList<Integer>(activeRows.length);
            for(DynamicObject activeRow: activeRows) {
                seqs.add(this.getRowSeq(activeRow));
            }
            // Sequence numbers are sorted in ascending order so the list reads in row order.
            seqs.sort(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1 - o2;
                }
            });
            
            // Up to five rows are listed in full; seqs 7,1,3,9,2,5 sort to 1,2,3,5,7,9 and give
            // "Name第1,2,3,5,7...(共6行)".
            final int showCount = 5; 
            if (seqs.size() <= showCount){
                String seqStr = StringUtils.join(seqs.toArray(), ",");
                String rowInfo = String.format(ResManager.loadKDString("%1$s第%2$s行", "ExcessCheckLogic_3", "bos-mservice-botp", new Object[0]), entryName, seqStr);
                return rowInfo;
            } else {
                StringBuilder seqStrBuf = new StringBuilder();
                for(int i = 0; i < showCount && i < seqs.size(); i++) {
                    if (i > 0) seqStrBuf.append(',');
                    seqStrBuf.append(String.valueOf(seqs.get(i)));
                }
                // MessageFormat formats the count argument as a number, so a large count may show
                // grouping separators.
                String rowInfo = MessageFormat.format(ResManager.loadKDString("{0}第{1}...(共{2}行)", "ExcessCheckLogic_2", "bos-mservice-botp", new Object[0]), entryName, seqStrBuf.toString(), seqs.size());
                return rowInfo; 
            }
        }
    }
    
    /**
     * 获取分录行序
     * @param activeRow
     * @return
     */
    private int getRowSeq(DynamicObject activeRow) {
        // Uses the row's "seq" property when its type has one; otherwise it takes the 1-based
        // position in the parent's collection named after the row's type, so a third row gives 3,
        // and a row not found gives 0.
        int seq = 0;
        IDataEntityProperty seqProp = activeRow.getDataEntityType().getProperties().get("seq");
        if (seqProp != null) {
            seq = (int)seqProp.getValueFast(activeRow);
        } else {
            DynamicObject parent = (DynamicObject)activeRow.getParent();
            DynamicObjectCollection rows = parent.getDynamicObjectCollection(activeRow.getDataEntityType().getName());
            seq = rows.indexOf(activeRow) + 1;
        }
        return seq;
    }

}
