/*
 * Evaluates a conversion-rule formula whose variables name source-entity fields. The constructor
 * builds a runtime expression context from the rule context: source and target types, rule, input
 * args, option and local cache. It then compiles the formula into an Expr, the user-defined
 * function names it uses, and one variable mode per variable. For a DynamicObject row, getValue
 * binds the row and field properties to the context, runs the collected batch function calls once
 * per instance, and reads variables through the context. It then creates function instances, lets
 * the multi-base-data parameter manager adjust the value map, and runs the Excel formula. The
 * streaming Row path reads variables through aliases and supplies no user-defined functions.
 * batchPreCall must be called for the rows before the first getValue, or its parameters are never
 * run.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.CtUnknowVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * 安公式（{}内为一个变量）取值
 *
 */
public class CtGetFormulaValue extends AbstractCtGetValueMode {

	private static Log log = LogFactory.getLog(CtGetFormulaValue.class);
    /**
     * 公式原始文本
     */
    protected String formula;
    /**
     * 绑定的规则上下文
     */
    protected CtSingleRuleContext ruleContext;
    /**
     * 函数库
     */
    protected FunctionManage funcLib;
    /**
     * 表达式引擎上下文（公式动态取数组件）
     */
    protected kd.bos.entity.ctbotp.runtime.CtCRExpressionContext expContext;
    /**
     * 获取变量值得方式
     */
    protected List<ICtVariableMode> vars = new ArrayList<>();
    /**
     * 动态文本的函数集合
     */
    protected Set<String> funcs = new HashSet<>();
    /**
     * Parsed form of the formula, set by compileFormula and shared by both evaluation paths.
     */
    protected Expr expr;
    
    /**
     * Batch function parameters gathered by batchPreCall over many rows; being a set, equal
     * parameters are kept once.
     */
    protected Set<BatchFuncRunParam> batchFuncRunParams =new HashSet<BatchFuncRunParam>(8);
    /**
     * Becomes true after the first batch run or a failed attempt, and blocks any later batch run
     * on this instance.
     */
    protected boolean isFunBatchCall ;

    public CtGetFormulaValue(CtSingleRuleContext ruleContext, String formula) {
        this.ruleContext = ruleContext;
        this.funcLib = ruleContext.getFuncLib();
        // Uses the runtime CtCRExpressionContext from kd.bos.entity.ctbotp.runtime, not the
        // deprecated class of the same name in this package.
        this.expContext = new kd.bos.entity.ctbotp.runtime.CtCRExpressionContext(ruleContext.getContext().getSourceMainType(),ruleContext.getContext().getTargetMainType(),ruleContext.getRule());
        this.expContext.setConvertServiceArgs(ruleContext.getContext().getInputArgs());
        this.expContext.setOption(ruleContext.getContext().getOption());
        this.expContext.setLocalCache(ruleContext.getExpLocalCache());
        // Compiling comes last because it reads ruleContext; a subclass override of compileFormula
        // also runs here.
        compileFormula(formula);
    }

    public void setFormula(String formula) {
        // Clearing first stops the old formula's variables and function names from piling up with
        // the new ones.
        vars.clear();
        funcs.clear();
        compileFormula(formula);
    }

    public String getFormula() {
        return formula;
    }

    @Override
    public List<ICtVariableMode> getVars() {
        // Returns the live list, so CtGetDynamicTextValue's additions and any caller changes
        // affect this instance.
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }

    @Override
    public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // The row and properties must be bound before the batch call and variable reads, since
        // both read through this context.
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);
        //先做批量调用（表达式批量调用函数参数值）
        funBatchCall();
        //获取表达式引擎上下文
        Map<String, Object> ctx = getVarValues(expContext);
        //获取该上下文绑定的自定义函数集合
        BOSUDFunction[] funcInstances = createUDFunctions(expContext);
        //表达式中基础资料相关多预处理
        ruleContext.getMulbasedataParaManager().getCollection(ctx, vars, sourceRow.get("id"),expr);
        // funcInstances is null when the formula uses no user-defined functions.
        return FormulaEngine.execExcelFormula(expr, ctx, funcInstances);
    }
    
    /**
     * 对表达式执行批量调用函数
     *
     */
     private void funBatchCall() {
         try {
             //已经执行过函数批量调用不再执行
        	 if(isFunBatchCall) {
                 // This check runs inside the try, so the batch call happens at most once per
                 // instance.
                 return;
             }
             BatchFuncParser batchFuncParser = new BatchFuncParser();
             // With no collected parameters nothing runs and the flag stays false, so the check
             // repeats on the next row.
             if(batchFuncRunParams!=null&&batchFuncRunParams.size()>0) {
                 Map<BatchFuncRunParam, Object> batchCallResult = batchFuncParser.batchCall(batchFuncRunParams, expContext, funcLib);
                 // Results are stored on the context, where function instances created later in
                 // getValue can use them.
                 expContext.setBatchRunResult(batchCallResult);
                 isFunBatchCall = true;
             }
         } catch (Exception e) {
        	 // Failure is logged, and the flag still stops retries; evaluation then goes on
        	 // without batch results.
        	 log.error(e);
             isFunBatchCall = true;
         }
    }
    
    @Override
    public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        //设置当前的行几个字段属性
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);
        BatchFuncParser batchFuncParser = new BatchFuncParser();
        // The raw formula text is parsed again as a BOSExpression for preCall, separate from the
        // engine's Expr.
        BOSExpression expression = new BOSExpression(formula);
        Set<BatchFuncRunParam> batchFuncRunParamsSet =batchFuncParser.preCall(expression, expContext, funcLib);
        // False means this row added no batch function parameters.
        if(batchFuncRunParamsSet==null||batchFuncRunParamsSet.size()==0) {
            return false;
        }else {
            // Parameters build up across rows until funBatchCall runs them all in one batch.
            batchFuncRunParams.addAll(batchFuncRunParamsSet);
            return true;
        }
    }

    /**
     * 下方为流式计算所用的取值函数
     */
    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        Map<String, Object> ctx = getVarValues(fldAlias, row);
        // No user-defined function instances are supplied on the streaming path.
        return FormulaEngine.execExcelFormula(expr, ctx, new BOSUDFunction[0]);
    }

    /**
     * 根据变量，获取单个字段的值
     *
     * @param baseDataPropInfoMap BOS中基础资料字段信息集合
     * @param fldProperties       字段属性集合
     * @param sourceRow           当前取值的行
     * @param var                 当前取值行的变量
     * @return 取到的字段值
     */
    protected Object getSingleFieldValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, ICtVariableMode var) {
        // Hook used by CtGetDynamicTextValue to read each template variable straight from the row.
        return var.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
    }

    /**
     * 流式计算所用的取值函数
     */
    protected Object getSingleFieldValue(Map<String, String> fldAlias, Row row, ICtVariableMode var) {
        // Streaming variant of the hook, which reads through field aliases.
        return var.getValue(fldAlias, row);
    }

    /**
     * 编译表达式内容（转为表达式引擎可以接受的类型：Expr）
     * 同时建立该表达式内的变量与资料模型中属性的映射关系
     *
     * @param formula 表达式文本
     */
    protected void compileFormula(String formula) {
        this.formula = formula;
        // Starts as an empty array; a parse failure below throws before it is used.
        String[] varStrings = new String[0];
        try {
            //获取表达式内的变量
            varStrings = FormulaEngine.extractVariables(this.formula);
            //解析公式
            expr = FormulaEngine.parseFormula(this.formula);
            //获取公式内的自定义函数信息
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            // The visitor walks the parsed expression and records the names of the user-defined
            // functions it calls.
            expr.accept(funVisitor);
            funcs.addAll(funVisitor.getFuncNames());
        } catch (Throwable exp) {
            // Any parse failure is turned into a KDBizException carrying the formula text and the
            // cause's message, so construction or setFormula fails with it.
            StringBuilder sb=new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("%1$s 表达式解析出错：%2$s", "GetFormulaValue_0", "bos-mservice-botp", new Object[0]), this.formula, exp.getMessage()));
            throw new KDBizException(exp, BosErrorCode.expressionParseFailed, new Object[]{sb.toString()});
        }
        //获取源单的实体模型
        BillEntityType mainEntityType = ruleContext.getContext().getSourceMainType();
        
        //根据变量字符串，获取对应的变量模式
        for (String varString : varStrings) {
            // Example: "billno" gives ["billno"], and "customer.name" gives ["customer", "name"].
            String[] keyItems = StringUtils.split(varString, ".");
            ICtVariableMode var = buildVarMode(mainEntityType, varString, keyItems);
            vars.add(var);
        }
    }

    /**
     * 根据变量字符串，获取对应的变量模式
     *
     * @param mainEntityType 字段所在的主实体
     * @param varString      变量字符串全称
     * @param keyItems       变量分隔子项，如对于变量[{key1.key2.key3}]，其key1、key2、key3分别为keyItems的第一、第二、第三元素
     * @return 字段模式定义接口
     */
    protected ICtVariableMode buildVarMode(BillEntityType mainEntityType, String varString, String[] keyItems) {
        ICtVariableMode var = null;
        //判断字段是否为单据头获取实体模型对象内是否存在字段，如存在说明是单据头，否则为未找到
        IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
        // When findProperty misses, the entity's own property collection is tried by the same key.
        if (property == null && mainEntityType.getProperties().containsKey(keyItems[0])) {
            property = mainEntityType.getProperties().get(keyItems[0]);
        }
        // A property found for the first key item gives a source-field variable; otherwise the
        // variable is kept as unknown.
        if (property != null) {
            var = new CtSourceFieldVariable(varString, keyItems, property);
        } else {
            var = new CtUnknowVariable(varString, keyItems);
        }
        return var;
    }

    /**
     * 获取公式内变量的实际值，并形成该公式对应的上下文（被表达式引擎解析时使用）
     *
     * @param expContext 公式动态取数的上下文
     * @return 参数名与参数值的映射
     */
    protected Map<String, Object> getVarValues(kd.bos.entity.ctbotp.runtime.CtCRExpressionContext expContext) {
        Map<String, Object> ctx = new HashMap<>();

        //获取变量值并形成对应的上下文对象
        for (ICtVariableMode var : getVars()) {
            OutValue<Object> value = new OutValue<>();
            // A name the context cannot resolve is still put in the map with a null value, so
            // every variable has an entry.
            if (!expContext.tryGetValue(var.getVar(), value)) {
                ctx.put(var.getVar(), null);
            } else {
                Object item = value.get();
                ctx.put(var.getVar(), item);
            }
        }
        return ctx;
    }

    /**
     * 获取流式取数时变量值并形成对应的上下文对象
     *
     * @param fldAlias 字段值投影集合
     * @param row      根据上游查询条件，依据规则从原料集合中取出的一条欲转换数据
     * @return 变量的值映射
     */
    protected Map<String, Object> getVarValues(Map<String, String> fldAlias, Row row) {
        // Sized to the variable count, since every variable gets exactly one entry.
        Map<String, Object> ctx = new HashMap<>(getVars().size());
        //获取变量的值
        for (ICtVariableMode var : getVars()) {
            Object varValue = var.getValue(fldAlias, row);
            ctx.put(var.getVar(), varValue);
        }
        return ctx;
    }

    /**
     * 根据公式内的函数名，从函数库创建自定义函数实例；公式内无函数时返回null
     *
     * @param expContext 函数集合所需的公式动态取数的上下文
     * @return 公式内部出现的自定义函数
     */
    private BOSUDFunction[] createUDFunctions(kd.bos.entity.ctbotp.runtime.CtCRExpressionContext expContext) {
        if (getFuncs().isEmpty()) {
            // Returns null rather than an empty array when the formula calls no functions.
            return null;
        }
        List<BOSUDFunction> instances = new ArrayList<>();
        for (String funcName : getFuncs()) {
            // Names missing from the function library are skipped, so the array can be shorter
            // than funcs.
            if (funcLib.getFuncMap().containsKey(funcName)) {
                // Each instance is bound to the given context, which holds the current row and any
                // batch results.
                BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                instances.add(instance);
            }
        }
        return instances.toArray(new BOSUDFunction[0]);
    }

}
