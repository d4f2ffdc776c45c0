// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;

/**
 * Batch calls of library functions: preCall gathers, for the current row of the context, the
 * calls of functions that run in batches (with their argument values); batchCall runs them
 * together. Functions that do not batch are left to the normal run.
 */
public class BatchFuncParser {

    public Set<BatchFuncRunParam> preCall(BOSExpression expression, ExpressionContext context, FunctionManage funcLib) {
        Set<BatchFuncRunParam> params = new LinkedHashSet<>();
        if (expression == null || funcLib == null) {
            return params;
        }
        collect(expression.getExpr(), context, funcLib, params);
        return params;
    }

    private void collect(Expr expr, ExpressionContext context, FunctionManage funcLib, Set<BatchFuncRunParam> params) {
        if (expr instanceof Expr.Op) {
            Expr.Op op = (Expr.Op) expr;
            if (op.getLeft() != null) {
                collect(op.getLeft(), context, funcLib, params);
            }
            collect(op.getRight(), context, funcLib, params);
        } else if (expr instanceof FunCall) {
            FunCall call = (FunCall) expr;
            BOSUDFunction func = funcLib.getFuncMap().get(call.getName());
            if (func != null && func.isBatchCall()) {
                Object[] args = new Object[call.getParams().size()];
                for (int i = 0; i < args.length; i++) {
                    Expr arg = call.getParams().get(i);
                    Map<String, Object> vars = new HashMap<>();
                    fillVars(arg, context, vars);
                    args[i] = FormulaEngine.execExcelFormula(arg, vars, null);
                }
                params.add(new BatchFuncRunParam(func.getName(), args));
            }
            for (Expr arg : call.getParams()) {
                collect(arg, context, funcLib, params);
            }
        }
    }

    private void fillVars(Expr expr, ExpressionContext context, Map<String, Object> vars) {
        if (expr instanceof Expr.Var) {
            String var = ((Expr.Var) expr).getName();
            OutValue<Object> value = new OutValue<>();
            vars.put(var, context != null && Boolean.TRUE.equals(context.tryGetValue(var, value)) ? value.get() : null);
        } else if (expr instanceof Expr.Op) {
            Expr.Op op = (Expr.Op) expr;
            if (op.getLeft() != null) {
                fillVars(op.getLeft(), context, vars);
            }
            fillVars(op.getRight(), context, vars);
        } else if (expr instanceof FunCall) {
            for (Expr arg : ((FunCall) expr).getParams()) {
                fillVars(arg, context, vars);
            }
        }
    }

    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, ExpressionContext context, FunctionManage funcLib) {
        Map<String, List<BatchFuncRunParam>> byFunc = new HashMap<>();
        for (BatchFuncRunParam param : params) {
            byFunc.computeIfAbsent(param.getFuncName(), k -> new ArrayList<>()).add(param);
        }
        Map<BatchFuncRunParam, Object> result = new HashMap<>();
        for (Map.Entry<String, List<BatchFuncRunParam>> entry : byFunc.entrySet()) {
            BOSUDFunction func = funcLib.getFuncMap().get(entry.getKey());
            if (func != null) {
                result.putAll(func.getInstance(context).batchCall(entry.getValue()));
            }
        }
        return result;
    }
}
