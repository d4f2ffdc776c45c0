/*
 * Picks a value by walking ordered condition/value handler pairs and returning the value of the
 * first pair whose condition is true. The constructor calls compile, which sorts the configured
 * items by seq and builds the pairs through the overridable buildConditionHandler and
 * buildValueHandler. It then appends a final pair of constant TRUE and defValue. Both getValue
 * overloads use the same first-match scan. batchPreCall forwards to every handler in every pair.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtCRValByCondition;
import kd.bos.entity.ctbotp.CtCRValByConditionType;
import kd.bos.entity.ctbotp.CtCRValByConditions;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class CtGetValueByCondition extends AbstractCtGetValueMode {

	protected CtSingleRuleContext ruleContext;
	private CtCRValByConditions valByConditions;
	private Object defValue;
	protected List<ICtVariableMode> vars = new ArrayList<>();
	/**
	 * Pairs of (condition handler, value handler), in evaluation order; each condition handler
	 * must yield a Boolean.
	 */
	protected List<Tuple<ICtGetValueMode, ICtGetValueMode>> getValueHandlers = new ArrayList<>();

	public CtGetValueByCondition(CtSingleRuleContext ruleContext, CtCRValByConditions valByConditions,
			Object defValue) {
		this.ruleContext = ruleContext;
		this.valByConditions = valByConditions;
		this.defValue = defValue;
		compile();
	}

	public CtCRValByConditions getValByConditions() {
		return valByConditions;
	}

	@Override
	public List<ICtVariableMode> getVars() {
		return vars;
	}

	public List<Tuple<ICtGetValueMode, ICtGetValueMode>> getValueHandlers() {
		return getValueHandlers;
	}

	public Object getDefValue() {
		return defValue;
	}

	@Override
	public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow) {
		// Starts from defValue, though the trailing always-true pair from compile also supplies
		// defValue when nothing earlier matches.
		Object value = defValue;
		for (Tuple<ICtGetValueMode, ICtGetValueMode> tuple : getValueHandlers) {
			// The unboxing cast fails if a condition handler returns null or a non-Boolean.
			boolean bValid = (boolean) tuple.item1.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
			if (bValid) {
				value = tuple.item2.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
				break;
			}
		}
		return value;
	}

	@Override
	public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// Every pair's condition and value handlers get the pre-call, with no short-circuit, so
		// all are prepared even after one reports true. The result is true if any handler returned
		// true.
		boolean preCall = false;
		for (Tuple<ICtGetValueMode, ICtGetValueMode> tuple : getValueHandlers) {
			boolean preCallL = tuple.item1.batchPreCall(fldProperties, sourceRow);
			boolean preCallF = tuple.item2.batchPreCall(fldProperties, sourceRow);
			if (preCallL || preCallF) {
				preCall = true;
			}
		}
		return preCall;
	}

	@Override
	public Object getValue(Map<String, String> fldAlias, Row row) {
		Object value = defValue;
		for (Tuple<ICtGetValueMode, ICtGetValueMode> tuple : getValueHandlers) {
			boolean bValid = (boolean) tuple.item1.getValue(fldAlias, row);
			if (bValid) {
				value = tuple.item2.getValue(fldAlias, row);
				break;
			}
		}
		return value;
	}

	private void compile() {
		ICtGetValueMode valueHandler;
		ICtGetValueMode conditionHandler;
		getValueHandlers.clear();
		// With no items, the only pair is the default one, so getValue always returns defValue.
		if (valByConditions == null || valByConditions.getItems().isEmpty()) {
			// 单值
			getValueHandlers.add(buildGetDefValueTuple());
			return;
		}
		List<CtCRValByCondition> items = new ArrayList<>();
		items.addAll(valByConditions.getItems());
		// Ascending seq order fixes the priority; for example, items with seq 3, 1, 2 are tested
		// as 1, 2, 3.
		items.sort((o1, o2) -> o1.getSeq() - o2.getSeq());
		for (CtCRValByCondition item : items) {
			conditionHandler = null;
			valueHandler = null;
			conditionHandler = buildConditionHandler(item);
			valueHandler = buildValueHandler(item);
			// Collects the variables of every handler so callers of getVars know which fields all
			// branches read.
			vars.addAll(conditionHandler.getVars());
			vars.addAll(valueHandler.getVars());
			getValueHandlers.add(new Tuple<>(conditionHandler, valueHandler));
		}
		// The catch-all pair goes last so any specific condition that matches wins before it.
		getValueHandlers.add(buildGetDefValueTuple());
	}

	protected ICtGetValueMode buildConditionHandler(CtCRValByCondition item) {
		ICtGetValueMode valueMode;
		// A missing condition or an Others item always matches, so its value is taken as soon as
		// the scan reaches it.
		if (item.getCtCRCondition() == null || item.getSelectType() == CtCRValByConditionType.Others) {
			valueMode = new CtGetConstValue(Boolean.TRUE);
		} else {
			String condition = item.getCtCRCondition().buildFullFormula(ruleContext.getContext().getSourceMainType());
			// A condition that builds to a blank formula also counts as always true.
			if (StringUtils.isBlank(condition)) {
				valueMode = new CtGetConstValue(Boolean.TRUE);
			} else {
				valueMode = new CtGetConditionValue(ruleContext, condition);
			}
		}
		return valueMode;
	}

	protected ICtGetValueMode buildValueHandler(CtCRValByCondition item) {
		ICtGetValueMode valueMode;
		// A missing or blank formula yields defValue rather than failing.
		if (item.getFormula() == null) {
			valueMode = new CtGetConstValue(defValue);
		} else {
			String formula = item.getFormula().getExpression();
			if (StringUtils.isBlank(formula)) {
				valueMode = new CtGetConstValue(defValue);
			} else {
				valueMode = new CtGetFormulaValue(ruleContext, formula);
			}
		}
		return valueMode;
	}

	private Tuple<ICtGetValueMode, ICtGetValueMode> buildGetDefValueTuple() {
		ICtGetValueMode condition = new CtGetConstValue(Boolean.TRUE);
		ICtGetValueMode value = new CtGetConstValue(defValue);
		return new Tuple<>(condition, value);
	}

}
