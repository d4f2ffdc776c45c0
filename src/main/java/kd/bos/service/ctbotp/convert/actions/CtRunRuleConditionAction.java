/*
 * Applies a conversion rule's enabling condition to the source bills of a push and narrows the run
 * to the bills that pass. doAction takes the source bill ids from the result manager. runCondition
 * queries the fields the condition needs and evaluates the condition row by row. The passing ids
 * then decide which input selected rows are copied into the rule context and which bills get the
 * rule's id and name in the report; the other ids are reported as failed. The result manager and
 * rule context are the state shared with later actions and rules, and both are written here.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertReportManager;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.baseversion.CtBasedataVersionManager;
import kd.bos.service.ctbotp.convert.compiler.CtCRConditionCompiler;
import kd.bos.service.ctbotp.convert.compiler.CtConvertRuleCompiler;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class CtRunRuleConditionAction extends AbstractCtConvertAction {
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    public CtRunRuleConditionAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
    }

    @Override
    protected void doAction() {
        super.doAction();
        Set<Object> srcBillIds = getSrcBillIds();
        // With no source bills there is nothing to test, so both the remaining rules and the
        // remaining actions of this rule are skipped.
        if(srcBillIds.isEmpty()){
            this.resultManager.setSkipNextRule(true);
            this.setSkipNextAction(true);
            return;
        }
        Set<Object> myBillIds = new HashSet<>(runCondition(srcBillIds));
        // myBillIds is a copy because runCondition can return srcBillIds itself, and removeAll
        // then empties that set.
        filterSelectedRows(myBillIds);
        // If no input row belongs to a passing bill, the later actions of this rule have nothing
        // to convert and are skipped, but the failures below are still reported.
        if(ruleContext.getSelectedRows().isEmpty()) this.setSkipNextAction(true);
        // After this removal srcBillIds holds only the bills that failed the condition, and each
        // of them gets a fail entry with the localized reason.
        srcBillIds.removeAll(myBillIds);
        for(Object srcBillId:srcBillIds){
            this.resultManager.getReporter().addFailId((Long) srcBillId, ResManager.loadKDString("不满足数据协同规则启用条件。", "CtRunRuleConditionAction_1", BOS_MSERVICE_BOTP,new Object[0]));
        }
        updateRuleId(myBillIds);
    }

    private Set<Object> getSrcBillIds(){
        return new HashSet<>(this.resultManager.getSbillIdSet());
    }

    /**
     * Returns the ids in srcBillIds whose source bill satisfies both the compiled run condition
     * and the grid filter executor of the rule-condition compiler. When no evaluation is needed,
     * the input set itself is returned, not a copy.
     */
    private Set<Object> runCondition(Set<Object> srcBillIds){
        CtBasedataVersionManager basedataVersionManagerForRunRule = new CtBasedataVersionManager();
        CtCRConditionCompiler runCondCompiler = null;
        CtConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        try {
            runCondCompiler = ruleCompiler.compileRunCondition();
        }catch (KDBizException exp){
            // A missing-field error is rethrown with the rule named in the message. Any other code
            // is rethrown as it is.
            if(exp.getErrorCode().getCode().equals("bos.fieldNotExist")){
                // The field name is taken from the second error argument, cut at the first
                // full-width comma; with fewer than two arguments an empty name is used.
                KDBizException e = new KDBizException(String.format(ResManager.loadKDString(
                        "实体[%1$s]转换规则[%2$s]配置有误：规则启用条件中的字段[%3$s]，在源单上已不存在，请修改转换规则",
                        "CtRunRuleConditionAction_0", BOS_MSERVICE_BOTP,new Object[0]),
                    this.ruleContext.getRule().getSourceEntityNumber(), this.ruleContext.getRule().getName(), exp.getArgs().length > 1 ? exp.getArgs()[1].toString().split("，")[0] : ""));
                throw e;
            }
            throw exp;
        }
        // Rows are queried only when there is something to evaluate: grid filters exist, or the
        // expression is not a constant, or it is the constant false. A null compiler, or a
        // constant true with no grid filters, lets every bill through the final return.
        if(runCondCompiler!=null&&(!runCondCompiler.getGridQFilters().isEmpty()||!( runCondCompiler.getExpressionExecuter() instanceof CtGetConstValue)|| !((boolean)((CtGetConstValue)runCondCompiler.getExpressionExecuter()).getConstValue()))){
            List<QFilter> qFilters = new ArrayList<>();
            BillEntityType srcMainType = this.context.getSourceMainType();
            final String entityNumber = srcMainType.getName();
            final String pkFieldName = srcMainType.getPrimaryKey().getName();
            //为查询源单字段准备别名和select
            Map<String, String> fieldAlias = new HashMap<>();
            List<String> selectFields = new ArrayList<>();
            // The primary key is selected under its own name, so fieldAlias starts with one entry
            // and the first condition field gets alias f1.
            fieldAlias.put(pkFieldName, pkFieldName);
            selectFields.add(pkFieldName);
            final ICtGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
            // The grid filter comes from the rule-condition compiler, not from runCondCompiler;
            // its fields are selected in the same way as the expression's.
            ICtGetValueMode gridFilterExecutor = ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
            this.addSourceFields(expressExecutor.getVars(),selectFields,fieldAlias);
            this.addSourceFields(gridFilterExecutor.getVars(),selectFields,fieldAlias);
            Map<String, CtSourceFieldVariable> fields = buildVarSourceFieldMap(expressExecutor, gridFilterExecutor);
            // Called before the select string is joined, so any field it adds to selectFields
            // becomes part of the query.
            basedataVersionManagerForRunRule.prepareBasedataPropForVersion(srcMainType, fields,fieldAlias,selectFields);
            final String selectString = StringUtils.join(selectFields.toArray(), ",");
            // Only the bills under test are loaded.
            QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
            qFilters.add(idFilter);
            QFilter[] arrQFilters = new QFilter[qFilters.size()];
            arrQFilters = qFilters.toArray(arrQFilters);
            ORM orm = ORM.create();
            DynamicObjectCollection rows = null;
            try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectString, arrQFilters)){
                rows = orm.toPlainDynamicObjectCollection(ds);
            }
            // Maps each variable key to the property of its alias column in the result, so the
            // executors can read values by variable key; the primary key maps to its own column.
            Map<String, DynamicProperty> fieldPropertys = new HashMap<>(fieldAlias.size());
            IDataEntityType dType = rows.getDynamicObjectType();
            for(Map.Entry<String, String> aliasItem:fieldAlias.entrySet()){
                String fldKey = aliasItem.getKey();
                String fldAlias = aliasItem.getValue();
                DynamicProperty property = (DynamicProperty) dType.getProperties().get(fldAlias);
                fieldPropertys.put(fldKey,property);
            };
            this.ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForRunRule(runCondCompiler, expressExecutor.getVars(), fieldPropertys, rows);
            basedataVersionManagerForRunRule.setGetValueFuncToValueModel(fieldPropertys, expressExecutor);
            basedataVersionManagerForRunRule.setGetValueFuncToValueModel(fieldPropertys, gridFilterExecutor);
           //逐行执行数据协同规则启用条件
            Map<String, Object> memIdSet = new HashMap(srcBillIds.size());
            for(Object id:srcBillIds){
                String idString = String.valueOf(id);
                memIdSet.put(idString,id);
            }
            Set<Object> myBillIds = new HashSet<>();
            for(DynamicObject row:rows){
                // A bill passes when the expression and the grid filter both return true for one
                // of its rows; the set absorbs repeats when a bill yields several rows.
                if((boolean)expressExecutor.getValue(null,fieldPropertys,row)&&(boolean)gridFilterExecutor.getValue(null,fieldPropertys,row)){
                    Object billId = row.get(pkFieldName);
                    String idString = String.valueOf(billId);
                    Object memBillId = memIdSet.get(idString);
                    myBillIds.add(memBillId);
                }
            }
           return myBillIds;
        }
        return srcBillIds;
    }
    /**
     * Collects the source field variables of both executors by variable key. The first one seen
     * wins, so an expression variable takes precedence over a grid filter variable with the same
     * key.
     */
    private Map<String, CtSourceFieldVariable> buildVarSourceFieldMap(ICtGetValueMode expressExecutor, ICtGetValueMode gridFilterExecutor) {
        Map<String, CtSourceFieldVariable> fields = new HashMap<>();
        if(expressExecutor != null){
            for(ICtVariableMode var : expressExecutor.getVars()){
                if(var instanceof CtSourceFieldVariable && !fields.containsKey(var.getVar()))
                    fields.put(var.getVar(), (CtSourceFieldVariable)var);
            }
        }
        if(gridFilterExecutor != null){
            for(ICtVariableMode var : gridFilterExecutor.getVars()){
                if(var instanceof CtSourceFieldVariable && !fields.containsKey(var.getVar()))
                    fields.put(var.getVar(), (CtSourceFieldVariable)var);
            }
        }
        return fields;
    }

    /**
     * Copies into the rule context, in input order, each selected row whose primary key belongs to
     * a passing bill; several rows of one bill are all kept.
     */
    private void filterSelectedRows(Set<Object> myBillIds){
        List<ListSelectedRow> selectedRows = null;
        selectedRows = ((CtPushArgs) this.context.getInputArgs()).getSelectedRows();
        for(ListSelectedRow selectedRow:selectedRows){
            Object billId = selectedRow.getPrimaryKeyValue();
            if(myBillIds.contains(billId)) ruleContext.getSelectedRows().add(selectedRow);
        }
    }

    /**
     * Records the rule's id and name against every passing bill in the convert report.
     */
    private void updateRuleId(Set<Object> myBillIds){
        String ruleId = this.ruleContext.getRule().getId();
        String ruleName = this.ruleContext.getRule().getName().toString();
        CtConvertReportManager reportManager = resultManager.getCtReporter();
        for(Object billId:myBillIds) reportManager.updateRuleId(billId,ruleId,ruleName);
    }

    //将条件中引用的源单字段加入到select中，并记录字段别名
    private void addSourceFields(List<ICtVariableMode> vars, List<String> selectFldStrings, Map<String, String> fieldAlias){
        // Aliases continue from the current map size, so a second call goes on numbering after the
        // first. Example: with only the key present, two new fields become f1 and f2, and the size
        // is then 3, so the next call starts at f3.
        int fieldIndex = fieldAlias.size();
        for(ICtVariableMode var:vars){
            if(var instanceof CtSourceFieldVariable && !fieldAlias.containsKey(var.getVar())){
                CtSourceFieldVariable srcField = (CtSourceFieldVariable)var;
                String fldAlias = "f" + Integer.toString(fieldIndex);
                String selectFldString = srcField.getFullPropName() + " " + fldAlias;
                selectFldStrings.add(selectFldString);
                fieldAlias.put(var.getVar(), fldAlias);
                fieldIndex++;
            }
        }
    }

}
