/*
 * Evaluates a condition formula like CtGetConditionValue, but can fetch each variable through an
 * injected per-variable lookup instead. The lookup is a function from a variable to a row reader
 * that returns an Optional value. Until setGetValueFunctionForBasedataVersion is called,
 * getVarValues defers fully to the superclass.
 */
package kd.bos.service.ctbotp.convert.getvaluemode.basedataver;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.runtime.CtCRExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConditionValue;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class CtGetConditionValueBasedataVer extends CtGetConditionValue {
	private Function<ICtVariableMode, Function<DynamicObject, Optional<Object>>> getValueFunctionForBasedataVersion;

	public CtGetConditionValueBasedataVer(CtSingleRuleContext ruleContext, String condition) {
		super(ruleContext, condition);
	}

	@Override
	protected Map<String, Object> getVarValues(CtCRExpressionContext expContext) {
		// With no lookup set, the superclass way of fetching variable values is kept unchanged.
		if (getValueFunctionForBasedataVersion == null) {
			return super.getVarValues(expContext);
		}

		Map<String, Object> ctx = new HashMap<>();
		for (ICtVariableMode var : getVars()) {
			OutValue<Object> value = new OutValue<>();
			// Each variable name gets an entry, and a failed lookup stores null. The formula
			// therefore always sees every variable, for example "a" mapped to null instead of a
			// missing key.
			if (!expContext.tryGetValue(var.getVar(), value, getValueFunctionForBasedataVersion.apply(var))) {
				ctx.put(var.getVar(), null);
			} else {
				Object item = value.get();
				ctx.put(var.getVar(), item);
			}
		}
		return ctx;
	}

	public void setGetValueFunctionForBasedataVersion(
			Function<ICtVariableMode, Function<DynamicObject, Optional<Object>>> getValueFunctionForBasedataVersion) {
		this.getValueFunctionForBasedataVersion = getValueFunctionForBasedataVersion;
	}
}
