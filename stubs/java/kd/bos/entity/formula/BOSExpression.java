// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.formula;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

/** A formula text and its parsed form. */
public class BOSExpression {

    private final String expression;
    private final Expr expr;

    public BOSExpression(String expression) {
        this.expression = expression;
        this.expr = FormulaEngine.parseFormula(expression);
    }

    public String getExpression() {
        return expression;
    }

    public Expr getExpr() {
        return expr;
    }
}
