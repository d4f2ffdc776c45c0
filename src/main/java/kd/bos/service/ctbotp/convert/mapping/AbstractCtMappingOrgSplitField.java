/*
 * Sets up how the org of a source row is read for a mapped field. A named source field is kept
 * only if it resolves to an org property on the source main type; otherwise the source header's
 * main org is used. The source-field variables of the resulting handler are added to this
 * mapping's variables.
 */
package kd.bos.service.ctbotp.convert.mapping;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.OrgProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * 营业组织字段映射
 */
public class AbstractCtMappingOrgSplitField extends CtMappingField {

	ICtGetValueMode srcOrgFld_GetHandler = null;//源单物料的业务单元取值方式, 根据选择的源单字段计算

	/**
	 * 初始化源单物料的业务单元取值方式
	 */
	void initializeOrgReference(CtSingleRuleContext ruleContext, String srcOrgFld) {

		if (StringUtils.isNotBlank(srcOrgFld)) {
			IDataEntityProperty orgProp = ruleContext.getContext().getSourceMainType().findProperty(srcOrgFld);
			//检查下是不是org字段
			if (!(orgProp instanceof OrgProp)) {
				srcOrgFld = null;
			}
		}

		//源单业务组织字段为空时，取单据头主业务组织
		if (StringUtils.isBlank(srcOrgFld)) {
			srcOrgFld = ruleContext.getContext().getSourceMainType().getMainOrg();
		}

		if (StringUtils.isNotBlank(srcOrgFld)) {
			srcOrgFld_GetHandler = new CtGetSourceFieldValue(ruleContext, srcOrgFld);
			// Only source-field variables are merged into vars, so other variable kinds the
			// handler reports are not registered with this mapping.
			for (ICtVariableMode var : srcOrgFld_GetHandler.getVars()) {
				if (var instanceof CtSourceFieldVariable) {
					this.vars.add(var);
				}
			}
		}
	}


}
