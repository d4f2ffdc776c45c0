/*
 * Warms up the rule items' condition and formula getters over a batch of link rows before the
 * per-row evaluation. For each row it sets the row context and asks every applicable item's
 * getters to batch-prepare. It then records under a source/target id key whether any item did so,
 * and later rows whose key was recorded false are skipped. Any exception is only logged.
 */
package kd.bos.service.ctbotp.track.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.getvaluemode.CtReplaceVerValue;

public class CtWRuleItemFunBatchPreCall {
    private static Log log = LogFactory.getLog(CtWRuleItemFunBatchPreCall.class);

	/**
	 * 预热判断是否生成反写规则预热缓存
	 * @Param rows 行
	 * @Param rowDataModel 行数据对象
	 * @Param currRuleVers 反写规则
	 * @Param linkItemContext 条目配置参数
	 */
	public static void createWRulePreCall(List<CtRow> rows, RowDataModel rowDataModel,Map<Long,CtWRuleCompiler> currRuleVers,CtLinkItemContext linkItemContext){
        try {
            Map<String,Boolean> preCallMap = new HashMap<>(16);
            for(CtRow row : rows){
                String key = getKey(row);
                // Only a key already recorded as false is skipped; a key recorded as true is
                // processed again for every row that shares it.
                if(preCallMap.get(key) != null && !preCallMap.get(key)){
                    continue;
                }
                rowDataModel.setRowContext(row.getLinkEntryRow());
                boolean isCreateWRulePreCall = false;
                for(CtWRuleCompiler ruleCompiler : currRuleVers.values()){
                    for(CtWRuleItemCompiler itemCompiler : ruleCompiler.getItems().values()){
                        if(createWRulePreCall(linkItemContext,rowDataModel,itemCompiler)){
                            isCreateWRulePreCall = true;
                        }
                    }
                }
                preCallMap.put(key,isCreateWRulePreCall);
            }
        }catch (Exception e){
            // Errors are swallowed after logging, so a failed warm-up does not stop the caller.
            log.error(e);
        }

	}

    /**
     * The key joins the source main-table and table ids and the target main-table and table ids
     * with the | character.
     */
    private static String getKey(CtRow row){
	    StringBuilder stringBuilder = new StringBuilder();
	    stringBuilder.append(row.getSId().getMainTableId()).append('|');
        stringBuilder.append(row.getSId().getTableId()).append('|');
        stringBuilder.append(row.getId().getMainTableId()).append('|');
        stringBuilder.append(row.getId().getTableId());
	    return stringBuilder.toString();
    }

	private static boolean createWRulePreCall(CtLinkItemContext linkItemContext, RowDataModel rowDataModel, CtWRuleItemCompiler itemCompiler){
        // Items cancelled by a plug-in, disabled items, and items whose target entity is outside
        // this link context are never warmed up.
        if(itemCompiler.isCancelByPlug()
                || itemCompiler.getItem().isDisabled()
                || !linkItemContext.getTargetEntityKeys().contains(itemCompiler.getTargetEntityKey())){
            return false;
        }
        // Because || short-circuits, the formula pre-call runs only when the condition pre-calls
        // both return false.
        return checkWriteConditionPreCall(itemCompiler,rowDataModel) || calcFormulaPreCall(itemCompiler,rowDataModel);
    }
    private static boolean calcFormulaPreCall(CtWRuleItemCompiler itemCompiler,RowDataModel rowDataModel){
	    CtReplaceVerValue replaceVerValue = itemCompiler.getReplaceVerValue();
        boolean isBatchPreCall = itemCompiler.getFormulaExecuter().batchPreCall(rowDataModel, replaceVerValue);
        return isBatchPreCall;
    }

    private static boolean checkWriteConditionPreCall(CtWRuleItemCompiler itemCompiler,RowDataModel rowDataModel){
        // The expression pre-call is skipped once the grid filter pre-call returns true.
        if(itemCompiler.getGridFilterExecuter().batchPreCall(rowDataModel)
                || itemCompiler.getExpressionExecuter().batchPreCall(rowDataModel)){
            return true;
        }
        return false;
    }
}
