/*
 * Defines how a target field's value is obtained, either from a source DynamicObject or from an
 * algo Row through field aliases. create is a factory that maps a field-map item's convert type to
 * its implementation. Any blank or missing configuration maps to a constant-null handler, so
 * callers never get null back.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public interface ICtGetValueMode {

	/**
	 * Reads from an in-memory source row, with base-data property info and field properties to
	 * resolve nested values.
	 */
	Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow);

	/**
	 * Returns whether the handler takes part in a batch step for this row; a composite handler
	 * reports true if any inner handler does.
	 */
	boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

	/**
	 * Reads from a query row, mapping field keys to column aliases through fldAlias.
	 */
	Object getValue(Map<String, String> fldAlias, Row row);

	/**
	 * Source variables this handler reads, used to know which fields to fetch.
	 */
	List<ICtVariableMode> getVars();

	/**
	 * Each branch checks its own setting for blankness, and an unknown convert type also falls to
	 * constant null.
	 */
	public static ICtGetValueMode create(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
		ICtGetValueMode valueMode = null;
		switch (fieldMapItem.getCtFieldConvertType()) {
		case SourceField:
			if (StringUtils.isBlank(fieldMapItem.getSourceFieldKey())) {
				valueMode = new CtGetConstValue(null);
			} else {
				valueMode = new CtGetSourceFieldValue(ruleContext, fieldMapItem.getSourceFieldKey());
			}
			break;
		case Formula:
			if (fieldMapItem.getFormula() == null || StringUtils.isBlank(fieldMapItem.getFormula().getExpression())) {
				valueMode = new CtGetConstValue(null);
			} else {
				valueMode = new CtGetFormulaValue(ruleContext, fieldMapItem.getFormula().getExpression());
			}
			break;
		case ByCondition:
			if (fieldMapItem.getValByConditions() == null
					|| fieldMapItem.getValByConditions().getItems().isEmpty()) {
				valueMode = new CtGetConstValue(null);
			} else {
				// Passes null as the default, so a row matching no condition converts to null.
				valueMode = new CtGetValueByCondition(ruleContext, fieldMapItem.getValByConditions(), null);
			}
			break;
		case CONSTANT:
			if (fieldMapItem.getConstant() == null
					|| StringUtils.isBlank(fieldMapItem.getConstant().getExpression())) {
				valueMode = new CtGetConstValue(null);
			} else {
				// The constant's expression text itself is the value; it is not evaluated.
				valueMode = new CtGetConstValue(fieldMapItem.getConstant().getExpression());
			}
			break;
		default:
			valueMode = new CtGetConstValue(null);
			break;
		}
		return valueMode;
	}

}
