// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.FunCall;

/** Collects the names of the functions a formula calls. */
public class UDFunctionVisitor {

    private final Set<String> funcNames = new LinkedHashSet<>();

    public void visit(FunCall call) {
        funcNames.add(call.getName());
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
