/*
 * Compiles a conversion rule's condition into three boolean executors (filter rows, formula
 * expression and custom-rule header formula) and evaluates them against a source row, given either
 * as a DynamicObject or as a dataset Row with field aliases. compile must run before
 * executeCondition or buildFailMessage, because the executors stay null until then.
 * compileSubCondition splits the condition into independent sub-compilers: filter rows are split
 * into top-level bracket groups unless those groups are linked by OR, and the expression and
 * custom parts each get their own compiler. buildFailMessage then reports the first failing part.
 * vars collects the variables of the executors, and getDependEntityType reads them to choose the
 * entity the condition depends on.
 */
package kd.bos.service.ctbotp.convert.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetConditionValueBasedataVer;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;
import kd.bos.servicehelper.user.UserService;

/**
 * 规则条件编译
 *
 */
public class CtCRConditionCompiler {

	/**
	 * 规则条件
	 */
	private CtCRCondition crCondition;
	/**
	 * 转换规则过滤条件查询条件
	 */
	private List<QFilter> gridQFilters = new ArrayList<>();
	/**
	 * Evaluates the script built from the filter rows; it is a constant true when there are no
	 * rows or the script is blank.
	 */
	private ICtGetValueMode gridFilterExecuter;
	/**
	 * 表达式执行器
	 */
	private ICtGetValueMode expressionExecuter;

	/**
	 * 定制规则-表头查询条件；外界传来
	 */
	private List<QFilter> custQFilters = new ArrayList<>();
	/**
	 * 定制规则-表头公式条件；外界传来
	 */
	private String custFilterExpression;
	/**
	 * 定制规则-表头公式条件，执行器
	 */
	private ICtGetValueMode custExpressionExecuter;
	/**
	 * 定制规则-表头过滤条件描述
	 */
	private String custFilterDesc;

	/**
	 * 多组条件
	 */
	private List<CtCRConditionCompiler> subCondCompilers = new ArrayList<>();

	/**
	 * 公式描述
	 */
	private String description;

	/**
	 * 公式全名称
	 */
	private String fullExpression;

	/**
	 * 公式中用到的变量
	 */
	private List<ICtVariableMode> vars = new ArrayList<ICtVariableMode>();

	/**
	 * Custom parts stay empty here, so compile turns custExpressionExecuter into a constant true.
	 */
	public CtCRConditionCompiler(CtCRCondition crCondition) {
		this.crCondition = crCondition;
	}

	/**
	 * 保存定制规则查询条件，以免丢失
	 * 
	 * @param custQFilters
	 * @param custFilterExpression
	 * @param custFilterDesc
	 */
	public CtCRConditionCompiler(List<QFilter> custQFilters, String custFilterExpression, String custFilterDesc) {
		// A null list leaves custQFilters empty; otherwise the elements are added to this
		// compiler's own list. crCondition stays null, so compile makes the grid and expression
		// executors constant true, and only the custom formula decides.
		if (custQFilters != null)
			this.custQFilters.addAll(custQFilters);
		this.custFilterExpression = custFilterExpression;
		this.custFilterDesc = custFilterDesc;
	}

	/**
	 * 保存定制规则查询条件，以免丢失
	 * 
	 * @param crCondition
	 * @param custQFilters
	 * @param custFilterExpression
	 * @param custFilterDesc
	 */
	public CtCRConditionCompiler(CtCRCondition crCondition, List<QFilter> custQFilters, String custFilterExpression,
			String custFilterDesc) {
		// Same as the previous constructor, but the rule condition is kept as well, so all three
		// executors can be compiled.
		this.crCondition = crCondition;
		if (custQFilters != null)
			this.custQFilters.addAll(custQFilters);
		this.custFilterExpression = custFilterExpression;
		this.custFilterDesc = custFilterDesc;
	}

	public CtCRCondition getCRCondition() {
		return crCondition;
	}

	public String getDescription() {
		return description;
	}

	public String getFullExpression() {
		return fullExpression;
	}

	public List<QFilter> getGridQFilters() {
		return gridQFilters;
	}

	public ICtGetValueMode getGridFilterExecuter() {
		return gridFilterExecuter;
	}

	public ICtGetValueMode getExpressionExecuter() {
		return expressionExecuter;
	}

	public List<QFilter> getCustQFilters() {
		return custQFilters;
	}

	public String getCustFilterDesc() {
		return custFilterDesc;
	}

	public void setCustFilterDesc(String custFilterDesc) {
		this.custFilterDesc = custFilterDesc;
	}

	public String getCustFilterExpression() {
		return custFilterExpression;
	}

	public ICtGetValueMode getCustExpressionExecuter() {
		return custExpressionExecuter;
	}

	public List<CtCRConditionCompiler> getSubCondCompilers() {
		return subCondCompilers;
	}

	public List<ICtVariableMode> getVars() {
		return vars;
	}

	/**
	 * 获取条件中依赖的实体类型；
	 * 
	 * @param ruleContext
	 * @return
	 */
	public EntityType getDependEntityType(CtSingleRuleContext ruleContext) {
		// Starts from the source main type. Each source-field variable whose field sits in a
		// SubEntryType replaces the choice. A field in an EntryType replaces it only while the
		// current choice is still a BillEntityType. Before compile, vars is empty and the main
		// type is returned.
		Object sourceMainType = ruleContext.getContext().getSourceMainType();
		for (ICtVariableMode var : vars) {
			if ((var instanceof CtSourceFieldVariable)) {
				IDataEntityType fldParentType = ((CtSourceFieldVariable) var).getSourceField().getParent();
				if ((fldParentType instanceof SubEntryType))
					sourceMainType = ((SubEntryType) fldParentType);
				else if ((fldParentType instanceof EntryType) && (sourceMainType instanceof BillEntityType)) {
					sourceMainType = ((EntryType) fldParentType);
				}
			}
		}
		return ((EntityType) sourceMainType);
	}

	/**
	 * 编译条件
	 * 
	 * @param ruleContext
	 */
	public void compile(CtSingleRuleContext ruleContext) {
		// Stays null unless the condition has filter rows; it is the fallback for description.
		String gridFilterDesc = null;
		// Collects every non-blank script; they are joined into fullExpression.
		List<String> exps = new ArrayList<>();

		// With no rule condition, both the grid part and the expression part pass every row.
		if (crCondition == null) {
			gridFilterExecuter = new CtGetConstValue(true);
			expressionExecuter = new CtGetConstValue(true);
		} else {
			// 转换规则过滤条件查询条件
			FilterCondition filterCondition = crCondition.getFilterCondition();
			// A filter with no rows is handled the same as no filter.
			if ((filterCondition != null) && (!CollectionUtils.isEmpty(filterCondition.getFilterRow()))) {

				FilterBuilder filterBuilder = new FilterBuilder(ruleContext.getContext().getSourceMainType(),
						filterCondition);
				TimeService timeService = new TimeService();
				filterBuilder.setTimeService(timeService);
				UserService userService = new UserService();
				filterBuilder.setUserService(userService);

				filterBuilder.buildFilter(false);
				// Cleared so that a repeated compile keeps a single QFilter for the current
				// filter.
				gridQFilters.clear();
				gridQFilters.add(filterBuilder.getQFilter());

				// Element 0 is the script evaluated per row, and element 1 is its readable text,
				// used as the fallback description.
				String[] filterScripts = filterBuilder.buildFilterScript();
				String gridFilterString = filterScripts[0];
				
				if (StringUtils.isNotBlank(gridFilterString)) {
					gridFilterExecuter = new CtGetConditionValueBasedataVer(ruleContext, gridFilterString);
					exps.add(gridFilterString);
				} else {
					gridFilterExecuter = new CtGetConstValue(true);
				}

				gridFilterDesc = filterScripts[1];
			} else {
				gridFilterExecuter = new CtGetConstValue(true);
			}

			if (StringUtils.isBlank(crCondition.getExpression())) {
				expressionExecuter = new CtGetConstValue(true);
			} else {
				expressionExecuter = new CtGetConditionValueBasedataVer(ruleContext, crCondition.getExpression());
				exps.add(crCondition.getExpression());
			}
		}
		// 定制规则表头条件
		if (StringUtils.isNotBlank(custFilterExpression)) {
			// Compiled whether or not crCondition is null, so a custom-only compiler is still
			// decided by this formula.
			custExpressionExecuter = new CtGetConditionValueBasedataVer(ruleContext, custFilterExpression);
			exps.add(custFilterExpression);
		} else {
			custExpressionExecuter = new CtGetConstValue(true);
		}
		
		// Prefers the condition's own description and otherwise uses the filter text, which is
		// null when there are no filter rows.
		if ((crCondition != null) && (StringUtils.isNotBlank(this.crCondition.getDescription().toString())))
			description = crCondition.getDescription().toString();
		else
			description = gridFilterDesc;

		// For example, scripts "a>1" and "b=2" give "a>1 and b=2"; this string is the last-resort
		// text in failure messages.
		fullExpression = StringUtils.join(exps.toArray(), " and ");

		// Adds whatever each executor reports, so getDependEntityType can see every source field
		// used.
		vars.addAll(gridFilterExecuter.getVars());
		vars.addAll(expressionExecuter.getVars());
		vars.addAll(custExpressionExecuter.getVars());
	}

	/**
	 * 将规则条件拆成多个独立条件；分组信息就不处理了； 值执行器已经创建好了，用到的变量就不重复添加了
	 * 
	 * @param ruleContext
	 */
	public void compileSubCondition(CtSingleRuleContext ruleContext) {
		// Returns before the custom part too, so a compiler built only from custom filters gets no
		// sub-compilers, and buildFailMessage evaluates it as a whole.
		if (crCondition == null) {
			return;
		}

		// 要拆分表头查询条件：
		if ((crCondition.getFilterCondition() != null) && (!crCondition.getFilterCondition().getFilterRow().isEmpty())) {

			// 按括号拆分，再按or拆分
			String filterJson = SerializationUtils.toJsonString(crCondition.getFilterCondition());

			// 拆分时会修改条件行，这里要深copy一份
			FilterCondition copyFilter = (FilterCondition) SerializationUtils.fromJsonString(filterJson,
					FilterCondition.class);
			// Works on the deep copy because splitting rewrites bracket strings in place.
			List<List<SimpleFilterRow>> rowGroups = splitFilterRows(copyFilter.getFilterRow());

			for (List<SimpleFilterRow> rows : rowGroups) {
				// Each group becomes a standalone condition without an expression, so its
				// expressionExecuter is a constant true and only that group's rows decide.
				FilterCondition filterCondition = new FilterCondition();
				filterCondition.setFilterRow(rows);

				// 组装定制规则条件
				CtCRCondition subCondition = new CtCRCondition();
				subCondition.setFilterCondition(filterCondition);

				// 生成编译类
				CtCRConditionCompiler subCondCompiler = new CtCRConditionCompiler(subCondition);
				subCondCompiler.compile(ruleContext);
				// 汇总子编译类
				subCondCompilers.add(subCondCompiler);
			}
		}

		// 要拆分表头公式条件：
		if (StringUtils.isNotBlank(crCondition.getExpression())) {
			CtCRCondition subCondition = new CtCRCondition();
			// The expression part keeps the rule description, so its own description field carries
			// that text.
			subCondition.setExpression(crCondition.getExpression());
			subCondition.setDescription(crCondition.getDescription());

			// 生成编译类
			CtCRConditionCompiler subCondCompiler = new CtCRConditionCompiler(subCondition);
			subCondCompiler.compile(ruleContext);
			// 汇总子编译类
			subCondCompilers.add(subCondCompiler);
		}

		// 要拆分定制规则表头条件：
		if ((!custQFilters.isEmpty()) || (StringUtils.isNotBlank(custFilterExpression))) {

			// 生成编译类
			CtCRConditionCompiler subCondCompiler = new CtCRConditionCompiler(custQFilters, custFilterExpression,
					custFilterDesc);
			// Built with no crCondition, so only the custom formula decides; its custFilterDesc is
			// the first message choice in buildFailMessage.
			subCondCompiler.compile(ruleContext);
			// 汇总子编译类
			subCondCompilers.add(subCondCompiler);
		}
	}

	/**
	 * 执行条件
	 * 
	 * @param baseDataPropInfoMap
	 * @param fldProperties
	 * @param sourceRow
	 * @return
	 */
	public boolean executeCondition(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {

		// Short-circuit AND in the order grid, expression, custom: once one returns false the
		// later ones are not run. Each getValue result is cast to boolean, so it must be a
		// Boolean.
		return (boolean) gridFilterExecuter.getValue(baseDataPropInfoMap, fldProperties, sourceRow)
				&& (boolean) expressionExecuter.getValue(baseDataPropInfoMap, fldProperties, sourceRow)
				&& (boolean) custExpressionExecuter.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
	}

	/**
	 * 执行条件（行转列）
	 * 
	 * @param fldAlias
	 * @param row
	 * @return
	 */
	public boolean executeCondition(Map<String, String> fldAlias, Row row) {
		// Same check as the other overload, evaluated on a dataset Row located through field
		// aliases.
		return (boolean) gridFilterExecuter.getValue(fldAlias, row) && (boolean) expressionExecuter.getValue(fldAlias, row)
				&& (boolean) custExpressionExecuter.getValue(fldAlias, row);
	}

	/**
	 * 构建错误详情
	 * 
	 * @param baseDataPropInfoMap
	 * @param fldProperties
	 * @param sourceRow
	 * @param outFormula 定制规则强制输出表头公式或定制规则表头条件
	 * @return
	 */
	public String buildFailMessage(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, boolean outFormula) {
		// Finds the first failing sub-compiler, in the order filter groups, expression, custom. If
		// outFormula is false, the text is the sub's custFilterDesc, else this condition's
		// description, else the sub's description. If outFormula is true, the sub's full
		// expression is used. Example: groups (A) and (B) with B failing and no descriptions give
		// the template filled with B's script. A null result means the row passed.
		String failMessage = null;

		// 计算错误详情
		CtCRConditionCompiler subCondition = null;
		for (CtCRConditionCompiler condition : getSubCondCompilers()) {
			if (!condition.executeCondition(baseDataPropInfoMap, fldProperties, sourceRow)) {
				subCondition = condition;
				break;
			}
		}
		if (subCondition != null) {
			if(!outFormula) {				
				if (StringUtils.isNotBlank(subCondition.getCustFilterDesc())) {
					failMessage = String.format(getMultiLMismatchCondition(), subCondition.getCustFilterDesc()); // 不符合条件：%s
				} else if ((crCondition != null) && (crCondition.getDescription() != null)
						&& StringUtils.isNotBlank(crCondition.getDescription().toString())) {
					// getDescription returns the field set by compile, which here is the rule's
					// own description.
					failMessage = String.format(getMultiLMismatchCondition(), getDescription()); // 不符合条件：%s
				} else {
					failMessage = String.format(getMultiLMismatchCondition(), subCondition.getDescription()); // 不符合条件：%s
				}				
			}
			// A formatted template is never blank, so this applies only when outFormula is true.
			if (StringUtils.isBlank(failMessage)) {
				failMessage = String.format(getMultiLMismatchCondition(), subCondition.getFullExpression()); // 不符合条件：%s
			}
		}
		// Reached when there are no sub-compilers or all of them pass; the whole condition is then
		// checked and reported by its full expression.
		if (failMessage == null) {
			if (!executeCondition(baseDataPropInfoMap, fldProperties, sourceRow)) {
				failMessage = String.format(getMultiLMismatchCondition(), getFullExpression()); // 不符合条件：%s
			}
		}

		return failMessage;
	}

	/**
	 * 构建错误详情（行转列）
	 * 
	 * @param fldAlias
	 * @param row
	 * @param outFormula 定制规则强制输出表头公式或定制规则表头条件
	 * @return
	 */
	public String buildFailMessage(Map<String, String> fldAlias, Row row, boolean outFormula) {
		// Same selection rules as the DynamicObject overload, with each check run against the Row.
		String failMessage = null;

		// 计算错误详情
		CtCRConditionCompiler subCondition = null;
		for (CtCRConditionCompiler condition : getSubCondCompilers()) {
			if (!condition.executeCondition(fldAlias, row)) {
				subCondition = condition;
				break;
			}
		}
		if (subCondition != null) {
			if(!outFormula) {				
				if (StringUtils.isNotBlank(subCondition.getCustFilterDesc())) {
					failMessage = String.format(getMultiLMismatchCondition(), subCondition.getCustFilterDesc()); // 不符合条件：%s
				} else if ((crCondition != null) && (crCondition.getDescription() != null)
						&& StringUtils.isNotBlank(crCondition.getDescription().toString())) {
					failMessage = String.format(getMultiLMismatchCondition(), getDescription()); // 不符合条件：%s
				} else {
					failMessage = String.format(getMultiLMismatchCondition(), subCondition.getDescription()); // 不符合条件：%s
				}				
			}
			
			if (StringUtils.isBlank(failMessage)) {
				failMessage = String.format(getMultiLMismatchCondition(), subCondition.getFullExpression()); // 不符合条件：%s
			}
		}
		if (failMessage == null) {
			if (!executeCondition(fldAlias, row)) {
				failMessage = String.format(getMultiLMismatchCondition(), getFullExpression()); // 不符合条件：%s
			}
		}

		return failMessage;
	}

	/**
	 * 拆分条件
	 * 
	 * @param rows
	 * @return
	 */
	private List<List<SimpleFilterRow>> splitFilterRows(List<SimpleFilterRow> rows) {
		// Recursively splits rows into groups that can each be checked on their own. Example: "(A
		// or B) and (C)" splits into [A,B] and [C]. [A,B] forms a single bracket group, so its
		// outer brackets are stripped and it splits into [A] and [B]. Because A links to B by OR,
		// that split is discarded and [A,B] stays whole. The result is [A,B] and [C].
		List<List<SimpleFilterRow>> lstGroup = new ArrayList<>();

		// Empty input gives no groups; a single row is returned as one group unchanged.
		if ((rows == null) || (rows.isEmpty())) {
			return lstGroup;
		} else if (rows.size() == 1) {
			lstGroup.add(rows);
			return lstGroup;
		}

		// 按括号拆分
		lstGroup = splitByBracket(rows);
		// 括号拆分失败，说明不复合拆分，直接返回，不在拆分
		if (lstGroup.isEmpty()) {
			return lstGroup;
		}

		// A single group means the brackets only balance at the last row. One character is removed
		// from the first row's left bracket and from the last row's right bracket (spaces removed
		// first), and the split is retried; this edits the rows in place.
		if (lstGroup.size() == 1) {
			// 拆分成一个表明有一层壳，壳内有括号，这时将壳去掉，在尝试拆分
			String leftBracket = rows.get(0).getLeftBracket().replace(" ", "");
			String rightBracket = rows.get(rows.size() - 1).getRightBracket().replace(" ", "");

			rows.get(0).setLeftBracket(leftBracket.substring(1));
			rows.get(rows.size() - 1).setRightBracket(rightBracket.substring(1));
			// 递归
			lstGroup = splitFilterRows(rows);
		}

		// 递归按or拆分
		if (lstGroup.size() > 1) {
			// 按or拆分前，要判断split后，是否复合按or拆分；如果是则放弃split;

			boolean hadOr = isJoinByOr(lstGroup);
			// An OR between top-level groups means no group is required on its own, so all rows
			// are kept as one group.
			if (hadOr) {
				lstGroup = new ArrayList<List<SimpleFilterRow>>();
				lstGroup.add(rows);
			} else {
				// Copied first because lstGroup is cleared and refilled with the recursive
				// results.
				List<List<SimpleFilterRow>> tmpGroup = new ArrayList<List<SimpleFilterRow>>();
				tmpGroup.addAll(lstGroup);

				lstGroup.clear();
				for (List<SimpleFilterRow> group : tmpGroup) {
					List<List<SimpleFilterRow>> subListGroup = splitFilterRows(group);

					lstGroup.addAll(subListGroup);
				}
			}
		}

		return lstGroup;
	}

	/**
	 * 按括号拆分
	 * 
	 * @param rows
	 * @return
	 */
	private List<List<SimpleFilterRow>> splitByBracket(List<SimpleFilterRow> rows) {
		List<List<SimpleFilterRow>> lstGroup = new ArrayList<>();

		// Running bracket depth. For example, rows with brackets "((", ")" and ")" give depths 2,
		// 1 and 0, so all three rows form one group.
		int totalLeftBracket = 0;
		List<SimpleFilterRow> groupDetail = new ArrayList<>();
		for (SimpleFilterRow row : rows) {
			// Each character of the bracket string, after spaces are removed, counts as one
			// bracket.
			int currLeftBracket = row.getLeftBracket().replace(" ", "").length();
			int currRightBracket = row.getRightBracket().replace(" ", "").length();

			totalLeftBracket = totalLeftBracket + currLeftBracket - currRightBracket;
			// A group closes when the depth returns to zero or below.
			if (totalLeftBracket > 0) {
				groupDetail.add(row);
			} else {
				groupDetail.add(row);
				lstGroup.add(groupDetail);

				groupDetail = new ArrayList<>();
			}
		}
		// Rows left open when the brackets do not balance at the end become the final group.
		if (!groupDetail.isEmpty()) {
			lstGroup.add(groupDetail);
		}

		return lstGroup;
	}

	/**
	 * 是否按or拼接
	 * 
	 * @param lstGroup
	 * @return
	 */
	private boolean isJoinByOr(List<List<SimpleFilterRow>> lstGroup) {
		boolean hadOr = false;
		// The last group is skipped, since no group follows its logic link.
		for (int i = 0; i < (lstGroup.size()) - 1; ++i) {
			List<SimpleFilterRow> group = lstGroup.get(i);

			String logic = group.get(group.size() - 1).getLogic();
			// The logic string matches OR either by its numeric value or by its name, ignoring
			// case.
			if ((StringUtils.equals(logic, String.valueOf(LogicOperate.OR.getValue())))
					|| (StringUtils.equalsIgnoreCase(logic, LogicOperate.OR.toString()))) {
				hadOr = true;
				break;
			}
		}
		return hadOr;
	}

	private String getMultiLMismatchCondition() { // 不符合条件：%s
		// Localized template with a single %s for the failing condition text.
		return ResManager.loadKDString("不符合条件： %s", "CRConditionCompiler_0", "bos-mservice-botp", new Object[0]);
	}

}
