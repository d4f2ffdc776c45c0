// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.formula.excel;

import java.util.List;

import kd.bos.entity.function.UDFunctionVisitor;

/** A function call in a formula: NAME(arg, ...). */
public class FunCall extends Expr {

    private final String name;
    private final List<Expr> params;

    public FunCall(String name, List<Expr> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public List<Expr> getParams() {
        return params;
    }

    @Override
    public void accept(UDFunctionVisitor visitor) {
        visitor.visit(this);
        super.accept(visitor);
    }

    @Override
    protected List<Expr> children() {
        return params;
    }
}
