/*
 * Maps a target field from one source field and keeps only the first value when several source
 * rows supply one.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.ArrayList;

import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.ICtUnionMode;

/**
 * @说明: 单据id映射字段
 */
public class CtMappingSId extends CtMappingField implements ICtMappingLinkField {


    public CtMappingSId(CtSingleRuleContext ruleContext, CtDataEntityField targetFieldProp, String srcFieldKey) {

        this.targetFieldProp = targetFieldProp;
        // The sum type is fixed to First here and is not read from a field map item.
        this.unionMode = ICtUnionMode.create(CtFieldSumType.First);

        // 创建取值器
        ICtGetValueMode valueMode = new CtGetSourceFieldValue(ruleContext, srcFieldKey);
        unionMode.setValueMode(valueMode);
        vars = new ArrayList<>();
        // vars is filled after setValueMode so that it lists the variables the source-field getter
        // needs.
        vars.addAll(unionMode.getValueMode().getVars());

    }


}
