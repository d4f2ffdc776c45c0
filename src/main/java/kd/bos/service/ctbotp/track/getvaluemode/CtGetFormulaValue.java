/*
 * Evaluates an Excel-style formula against bill row data. Construction parses the formula once and
 * collects its variables as resolved field variables, along with the names of the user-defined
 * functions it calls; parse failures and unknown fields surface as business exceptions. Optional
 * batchPreCall calls gather batch parameters for those functions. The first getValue after
 * parameters exist runs them together and stores the results in the shared context, and each
 * getValue then binds the current row's variable values, builds function instances over that
 * context and lets the formula engine compute the result.
 */
package kd.bos.service.ctbotp.track.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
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

/**
 * 表达式取值
 */
public class CtGetFormulaValue implements ICtGetValueMode {
    private static Log log = LogFactory.getLog(CtGetFormulaValue.class);
    protected BillEntityType mainType; // 单据主实体类型
    protected String formula; // 公式
    protected Expr expr; // 表达式
    protected List<CtFieldVariable> vars = new ArrayList<>(); // 公式内变量数组
    protected FunctionManage funcLib;
    protected Set<String> funcs = new HashSet<>();
    /**
     * One context instance serves every call, and both getValue and batchPreCall overwrite its row
     * and callback, so it always reflects the most recent row.
     */
    protected CtWBExpressionContext expContext;
    /**
     * Becomes true once the batch has run or failed; while it is false, each getValue retries the
     * batch step.
     */
    protected boolean isFunBatchCall;
    protected boolean withoutTrim = false;
    /**
     * Filled by batchPreCall across rows; because this is a set, equal parameters gathered from
     * several rows are kept once.
     */
    protected Set<BatchFuncRunParam> batchFuncRunParams = new HashSet<BatchFuncRunParam>(8);

    public CtGetFormulaValue(BillEntityType mainType, String formula, FunctionManage funcLib) {
        this.mainType = mainType;
        this.formula = formula;
        this.funcLib = funcLib;
        this.expContext = new CtWBExpressionContext();
        compileFormula();
    }

    public CtGetFormulaValue(BillEntityType mainType, String formula, FunctionManage funcLib, boolean withoutTrim) {
        this.mainType = mainType;
        this.formula = formula;
        this.funcLib = funcLib;
        this.expContext = new CtWBExpressionContext();
        this.withoutTrim = withoutTrim;
        compileFormula();
    }

    public String getFormula() {
        return formula;
    }

    @Override
    public List<CtFieldVariable> getVars() {
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }

    @Override
    public Object getValue(RowDataModel rowDataModel) {
        return getValue(rowDataModel, new CtReplaceVerValue() {
        });
    }

    @Override
    public boolean batchPreCall(RowDataModel rowDataModel) {
        return batchPreCall(rowDataModel, new CtReplaceVerValue() {
        });
    }


    /**
     * 计算公式对应的值
     *
     * @param rowDataModel 单据包
     * @param replaceFunc 替换方法
     * @return 公式返回值
     */
    @Override
    public Object getValue(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc) {
        // 1、设置上下文
        expContext.setRowDataModel(rowDataModel);
        expContext.setReplaceFunc(replaceFunc);
        // This call has to come after the context setup because the batch step runs against
        // expContext, and its results are stored there before the function instances are created
        // below.
        this.funBatchCall();
        // 2、拼装变量初始值
        Map<String, Object> ctx = getVarValues(expContext);
        // 3、解析UDF类
        BOSUDFunction[] funcInstances = createUDFunctions(expContext);
        // 4、执行公式
        Object value = FormulaEngine.execExcelFormula(expr, ctx, funcInstances);
        return value;
    }

    /**
     * 批次执行计算结果
     */
    private void funBatchCall() {
        try {
            //已经批次处理过，跳出
            if (isFunBatchCall) {
                return;
            }
            //批次预执行方法处理
            BatchFuncParser batchFuncParser = new BatchFuncParser();  //批次解析器
            // When nothing has been collected the flag stays false, so a getValue issued before
            // any batchPreCall leaves the batch to a later call.
            if (batchFuncRunParams != null && batchFuncRunParams.size() > 0) {
                Map<BatchFuncRunParam, Object> batchCallResult = batchFuncParser.batchCall(batchFuncRunParams, expContext, funcLib);//批次预执行，计算
                expContext.setBatchRunResult(batchCallResult); //设置返回结果
                isFunBatchCall = true; // 设置状态，表示已经在计算前完成预编译
            }
        } catch (Exception e) {
            log.error(e);
            // The flag is set even on failure, so the batch is not retried and evaluation goes on
            // without batch results.
            isFunBatchCall = true; //批次计算处理失败，放弃这个功能
        }
    }

    /**
     * 批次预执行公式中的函数，收集批次执行参数
     *
     * @param rowDataModel 单据包
     * @param replaceFunc 替换方法
     * @return 是否收集到批次执行参数
     */
    @Override
    public boolean batchPreCall(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc) {
        // 1、设置上下文
        expContext.setRowDataModel(rowDataModel);
        expContext.setReplaceFunc(replaceFunc);
        // 2、批次预执行方法处理
        BatchFuncParser batchFuncParser = new BatchFuncParser(); //解析器
        BOSExpression expression = new BOSExpression(formula);
        Set<BatchFuncRunParam> batchFuncRunParamsSet = batchFuncParser.preCall(expression, expContext, funcLib);
        // Returns true whenever this row yields at least one parameter, even if all of them were
        // already collected.
        if (batchFuncRunParamsSet == null || batchFuncRunParamsSet.size() == 0)
            return false;
        else {
            batchFuncRunParams.addAll(batchFuncRunParamsSet);
            return true;
        }
    }

    /**
     * 公式解析，获得公式表达式对象；统计变量集合
     */
    protected final void compileFormula() {
        // Declared outside the try so the variable loop below can use the extracted names; that
        // loop runs only when parsing succeeds, because any failure throws.
        String[] varStrings = new String[0];
        try {
            // 1、获取变量集合
            varStrings = FormulaEngine.extractVariables(formula);
            // 2、获取表达式
            expr = FormulaEngine.parseFormula(formula);
            // 3、获取函数集合
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            expr.accept(funVisitor);
            funcs.addAll(funVisitor.getFuncNames());
        } catch (Throwable exp) {
            // Throwable is caught, so even engine errors are reported as an expression parse
            // failure that carries the formula text and the cause's message.
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(
                    ResManager.loadKDString("%1$s 表达式解析出错：%2$s", "GetFormulaValue_0", "bos-mservice-botp", new Object[0]),
                    formula, exp.getMessage()));
            throw new KDBizException(exp, BosErrorCode.expressionParseFailed, sb.toString());
        }
        // 4、遍历变量集合，构造变量组
        for (String varString : varStrings) {
            // Example: variable entryentity.qty is split into entryentity and qty, and the first
            // segment selects the property the variable is resolved from.
            String[] keyItems = StringUtils.split(varString, ".");
            CtFieldVariable var = buildVarMode(varString, keyItems);
            vars.add(var);
        }
    }

    /**
     * 构造变量对象
     * @param varString 变量
     * @param keyItems 变量分段
     */
    protected CtFieldVariable buildVarMode(String varString, String[] keyItems) {
        CtFieldVariable var = null;
        IDataEntityProperty property = mainType.findProperty(keyItems[0]);
        // When findProperty returns null, this second lookup reads the bill type's property
        // collection directly by the same key.
        if (property == null && mainType.getProperties().containsKey(keyItems[0])) {
            property = mainType.getProperties().get(keyItems[0]);
        }
        if (property != null) {
            var = new CtFieldVariable(varString, keyItems, property);
            return var;
        }
        throw new KDBizException(
                String.format(ResManager.loadKDString("在单据(%1$s)上找不到字段(%2$s)", "GetFormulaValue_1",
                        "bos-mservice-botp", new Object[0]), mainType.getDisplayName().toString(), varString));
    }

    /**
     * 获取变量初始值
     *
     * @param expContext 表达式上下文
     * @return 变量初始值
     */
    protected Map<String, Object> getVarValues(CtWBExpressionContext expContext) {
        Map<String, Object> ctx = new HashMap<>();
        for (CtFieldVariable var : getVars()) {
            OutValue<Object> value = new OutValue<>();
            // A variable that cannot be read is still bound, with null, so the formula engine
            // finds every extracted name in the map.
            if (!expContext.tryGetValue(var.getVar(), value)) {
                ctx.put(var.getVar(), null);
                continue;
            } else {
                Object item = value.get();
                if (item instanceof String) {
                    //换成无空格处理
                    if (!withoutTrim) {
                        // Example: " A01 " becomes "A01" unless the instance was built with
                        // withoutTrim set.
                        item = ((String) item).trim();
                    }
                } else if (item instanceof OrmLocaleValue) {
                    // A localized value is reduced to its default item so the formula sees a
                    // single value.
                    item = ((OrmLocaleValue) item).getDefaultItem();
                }
                ctx.put(var.getVar(), item);
            }
        }
        return ctx;
    }

    /**
     * 获取UDF类实例数组
     *
     * @param expContext 表达式上下文
     * @return UDF类实例数组
     */
    private BOSUDFunction[] createUDFunctions(CtWBExpressionContext expContext) {
        if (this.getFuncs().isEmpty()) {
            // When the formula calls no user-defined functions, the engine receives null rather
            // than an empty array.
            return null;
        } else {
            List<BOSUDFunction> instances = new ArrayList<>();
            for (String funcName : getFuncs()) {
                // Names not registered in funcLib are skipped, so the array can be shorter than
                // funcs.
                if (funcLib.getFuncMap().containsKey(funcName)) {
                    // Each instance is created over expContext, the same context that holds the
                    // current row and any batch results.
                    BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                    instances.add(instance);
                }
            }
            return instances.toArray(new BOSUDFunction[instances.size()]);
        }
    }

}
