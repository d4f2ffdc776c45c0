package kd.bos.entity.ctbotp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An expression of a rule: a formula, a constant or a condition value.
 */
@Data
@NoArgsConstructor
public class CtFormula {
    private String expression;
    private String description;

    public CtFormula(String expression) {
        this.expression = expression;
    }
}
