/*
 * Maps the source bill id into a link field. It reads the source "id" property through a union
 * mode created for First, and it takes no configured field map item.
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
 * 转换源单据ID
 */
public class CtMappingSBillId extends CtMappingField implements ICtMappingLinkField{

    public CtMappingSBillId(CtSingleRuleContext ruleContext, CtDataEntityField targetFieldProp){
        this.targetFieldProp = targetFieldProp;
        // The union mode is fixed to First here rather than taken from a configured sum type.
        this.unionMode = ICtUnionMode.create(CtFieldSumType.First);
        //源获取模式，默认根据汇总方式即first，后面可根据配置调整
        ICtGetValueMode valueMode = new CtGetSourceFieldValue(ruleContext, "id");
        this.unionMode.setValueMode(valueMode);
        vars = new ArrayList<>();
        // vars are rebuilt from the value mode so they hold only the variables of the "id" reader.
        vars.addAll(this.unionMode.getValueMode().getVars());
    }
}
