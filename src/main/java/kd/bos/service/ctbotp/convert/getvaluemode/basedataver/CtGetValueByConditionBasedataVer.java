/*
 * Builds the same condition/value pairs as CtGetValueByCondition, except that formula value
 * handlers become CtGetFormulaValueBasedataVer. These overrides run from the superclass
 * constructor's compile call, after ruleContext has been assigned there.
 */
package kd.bos.service.ctbotp.convert.getvaluemode.basedataver;

import kd.bos.entity.ctbotp.CtCRValByCondition;
import kd.bos.entity.ctbotp.CtCRValByConditions;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetFormulaValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetValueByCondition;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;

public class CtGetValueByConditionBasedataVer extends CtGetValueByCondition {

	public CtGetValueByConditionBasedataVer(CtSingleRuleContext ruleContext, CtCRValByConditions valByConditions,
			Object defValue) {
		super(ruleContext, valByConditions, defValue);
	}

	@Override
	protected ICtGetValueMode buildConditionHandler(CtCRValByCondition item) {
		// Condition handlers stay the superclass's, so conditions use the ordinary variable
		// lookup.
		ICtGetValueMode valueMode = super.buildConditionHandler(item);
		return valueMode;
	}

	@Override
	protected ICtGetValueMode buildValueHandler(CtCRValByCondition item) {
		ICtGetValueMode valueMode = super.buildValueHandler(item);
		// The superclass creates a CtGetFormulaValue only for a non-blank formula, so
		// item.getFormula() is non-null on the next line. The replacement has no lookup set here,
		// and until one is set it evaluates like the plain formula handler.
		if (valueMode instanceof CtGetFormulaValue) {
			String formula = item.getFormula().getExpression();
			valueMode = new CtGetFormulaValueBasedataVer(ruleContext, formula);
		}
		return valueMode;
	}

}
