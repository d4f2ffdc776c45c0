// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.formula.excel;

/** A function a formula may call by name; handed to FormulaEngine.execExcelFormula. */
public abstract class UDFunction {

    public abstract String getName();

    public abstract Object call(Object... params);
}
