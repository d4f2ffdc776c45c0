// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.formula;

/** Gives formula variables their values. */
public interface ExpressionContext {

    /** Puts the value of var into value; false when the context does not know var. */
    Boolean tryGetValue(String var, OutValue<Object> value);
}
