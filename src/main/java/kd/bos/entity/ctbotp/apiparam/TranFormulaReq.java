package kd.bos.entity.ctbotp.apiparam;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of tranFormula: a filter condition as JSON and the text to join its description to.
 */
@Getter
@Setter
public class TranFormulaReq {

    private String entityNumber;
    private String conditionStr;
    private String tranExpr;
}
