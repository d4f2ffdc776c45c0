/*
 * Reads a source field like CtGetSourceFieldValue, then lets an injected per-variable lookup
 * override the result for the DynamicObject path. The lookup maps the variable to a reader
 * returning an Optional. The Row-based getValue is inherited unchanged. The override applies only
 * when the lookup is set and the path resolved to a real field.
 */
package kd.bos.service.ctbotp.convert.getvaluemode.basedataver;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class CtGetSourceFieldValueBasedataVer extends CtGetSourceFieldValue {
	private Function<ICtVariableMode, Function<DynamicObject, Optional<Object>>> getValueFunctionForBasedataVersion;

	public CtGetSourceFieldValueBasedataVer(CtSingleRuleContext ruleContext, String fullPropName) {
		super(ruleContext, fullPropName);
	}

	@Override
	public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow) {
		if (getValueFunctionForBasedataVersion == null) {
			return super.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
		}
		// The ordinary value is read first so that it is returned whenever the lookup gives an
		// empty Optional.
		Object value = super.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
		// A CtUnknowVariable, meaning an unresolved field, skips the lookup and keeps the
		// superclass value.
		if (var instanceof CtSourceFieldVariable) {
			Optional<Object> apply = getValueFunctionForBasedataVersion.apply(var).apply(sourceRow);
			value = apply.orElse(value);
		}
		return value;
	}

	public void setGetValueFunctionForBasedataVersion(
			Function<ICtVariableMode, Function<DynamicObject, Optional<Object>>> getValueFunctionForBasedataVersion) {
		this.getValueFunctionForBasedataVersion = getValueFunctionForBasedataVersion;
	}
}
