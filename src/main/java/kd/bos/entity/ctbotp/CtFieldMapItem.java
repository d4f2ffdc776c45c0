package kd.bos.entity.ctbotp;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * One field map of a rule: the target field and where its value comes from.
 */
@Data
public class CtFieldMapItem {
    private String targetFieldKey;
    /** Full name of the target property class, e.g. "kd.bos.entity.property.TextProp". */
    private String targetFieldType;
    /** Path of the target entity, e.g. "billhead|entryentity". */
    private String targetEntityKeys;
    private CtFieldConvertType ctFieldConvertType = CtFieldConvertType.SourceField;
    private CtFieldSumType ctFieldSumType = CtFieldSumType.First;
    private String sourceFieldKey;
    private CtFormula formula;
    private CtFormula constant;
    private CtCRValByConditions valByConditions = new CtCRValByConditions();

    /**
     * A map is usable when it names its target field and has a source for the value.
     */
    public boolean isValid() {
        if (StringUtils.isBlank(targetFieldKey) || ctFieldConvertType == null) {
            return false;
        }
        switch (ctFieldConvertType) {
            case SourceField:
                return StringUtils.isNotBlank(sourceFieldKey);
            case Formula:
                return formula != null && StringUtils.isNotBlank(formula.getExpression());
            case ByCondition:
                return valByConditions != null && !valByConditions.getItems().isEmpty();
            default:
                return true;
        }
    }
}
