/*
 * Turns a dotted source-field path into one variable and reads the field's value through it.
 * setFullPropName splits the path and looks up the first segment on the source main entity type.
 * If found, it builds a CtSourceFieldVariable; otherwise it builds a CtUnknowVariable, which
 * stands in for a missing field. Both getValue overloads hand off to that single variable, so the
 * constructor must set context before it calls setFullPropName.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.CtUnknowVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class CtGetSourceFieldValue extends AbstractCtGetValueMode {

	protected String fullPropName;
	protected CtConvertContext context;
	protected CtSingleRuleContext ruleContext;
	/**
	 * setFullPropName appends to this list on every call, so calling it twice leaves two entries,
	 * while var keeps only the latest.
	 */
	protected List<ICtVariableMode> vars = new ArrayList<>();
	protected ICtVariableMode var;

	public CtGetSourceFieldValue(CtSingleRuleContext ruleContext, String fullPropName) {
		// Assigned before setFullPropName because the lookup there reads the source main type from
		// context.
		this.context = ruleContext.getContext();
		this.ruleContext = ruleContext;
		setFullPropName(fullPropName);
	}

	public String getFullPropName() {
		return fullPropName;
	}

	public void setFullPropName(String fullPropName) {
		this.fullPropName = fullPropName;
		String[] keyItems = StringUtils.split(fullPropName, "\\.");
		BillEntityType mainEntityType = context.getSourceMainType();
		IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
		// A first segment "id" or "ID" that is not a declared property falls back to the primary
		// key, so a path such as "id" still resolves.
		if (property == null && "id".equalsIgnoreCase(keyItems[0])) {
			property = mainEntityType.getPrimaryKey();
		}
		if (property != null) {
			var = new CtSourceFieldVariable(fullPropName, keyItems, property);
		} else {
			// 找不到字段时，传空值
			var = new CtUnknowVariable(fullPropName, keyItems);
		}
		this.vars.add(var);
	}

	@Override
	public List<ICtVariableMode> getVars() {
		return vars;
	}

	@Override
	public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow) {
		return var.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
	}

	@Override
	public Object getValue(Map<String, String> fldAlias, Row row) {
		return var.getValue(fldAlias, row);
	}

}
