/*
 * Holds the shared state for running one conversion rule over its source rows: the parent
 * CtConvertContext, the rule element, the auto-save flag, the compiled rule, the plug-in proxy,
 * the draw model and the selected rows. It also holds helpers used during field mapping: a lazily
 * built function library, an expression cache, base-data version and multi-base-data managers, and
 * a cache of detail-report builders keyed by source entity name. Every method is unsynchronized,
 * including the lazy initializers.
 */
package kd.bos.service.ctbotp.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.plugin.convert.CtConvertPlugInProxy;
import kd.bos.entity.ctbotp.runtime.CtCRExpressionLocalCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.baseversion.CtBasedataVersionManager;
import kd.bos.service.ctbotp.convert.compiler.CtConvertRuleCompiler;
import kd.bos.service.ctbotp.convert.mulbasefunpara.CtMulbasedataParaManager;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;

/**
 * 一条转换规则处理N个分录行
 *
 */
public class CtSingleRuleContext {
	
	private CtConvertContext context;

	private CtConvertRuleElement rule;

	private boolean autoSave;

	private CtConvertRuleCompiler ruleCompiler;

	private CtConvertPlugInProxy plugInProxy;

	private CtDrawDataModel modelProxy;

	/**
	 * Has no setter; selected rows are added through the list that getSelectedRows returns.
	 */
	private List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
	
	//源实体分录明细行的报表构造器缓存，按实体名称
	private Map<String, ICtBuildDetailReport> srcRowReportBuilders = new HashMap<>();

	public boolean isAutoSave() {
		return autoSave;
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	public CtConvertRuleElement getRule() {
		return rule;
	}

	public void setRule(CtConvertRuleElement rule) {
		this.rule = rule;
	}

	public CtConvertRuleCompiler getRuleCompiler() {
		return ruleCompiler;
	}

	public void setRuleCompiler(CtConvertRuleCompiler ruleCompiler) {
		this.ruleCompiler = ruleCompiler;
	}

	public CtConvertPlugInProxy getPlugInProxy() {
		return plugInProxy;
	}

	public void setPlugInProxy(CtConvertPlugInProxy plugInProxy) {
		this.plugInProxy = plugInProxy;
	}

	public CtDrawDataModel getModelProxy() {
		return modelProxy;
	}

	public void setModelProxy(CtDrawDataModel modelProxy) {
		this.modelProxy = modelProxy;
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}
	
	/**
	 * 转换过程中可能用到的基础函数库，首次使用时初始化
	 */
	private FunctionManage funcLib;
	/**
	 * 服务器用于转换的表达式缓存（推式转换规则，字段明细默认值）。
	 */
	private CtCRExpressionLocalCache expLocalCache = new CtCRExpressionLocalCache();
	/**
	 * 基础数据版本转换管理
	 */
	private CtBasedataVersionManager basedataVersionManager = new CtBasedataVersionManager();
	/**
	 * 多基础数据属性转换管理
	 */
	private CtMulbasedataParaManager mulbasedataParaManager = new CtMulbasedataParaManager();
	
	
	/**
	 * Built on first use from the common function types and then reused. Two threads calling this
	 * at once could each build a library, and the last write would win.
	 */
	public FunctionManage getFuncLib() {
		if (this.funcLib == null) {
			FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
			this.funcLib = FunctionManage.get(functionTypes);
		}
		return this.funcLib;
	}

	/**
	 * Setting null makes the next getFuncLib call rebuild the library.
	 */
	public void setFuncLib(FunctionManage funcLib) {
		this.funcLib = funcLib;
	}

	public CtCRExpressionLocalCache getExpLocalCache() {
		return expLocalCache;
	}

	public void setExpLocalCache(CtCRExpressionLocalCache expLocalCache) {
		this.expLocalCache = expLocalCache;
	}

	/**
	 * Has no setter, so the manager created with this context lasts as long as the context does.
	 */
	public CtBasedataVersionManager getBasedataVersionManager() {
		return basedataVersionManager;
	}
	
	/**
	 * 多基础数据字段转换管理
	 */
	
	public CtMulbasedataParaManager getMulbasedataParaManager() {
		return mulbasedataParaManager;
	}

	public CtConvertContext getContext() {
		return context;
	}

	public void setContext(CtConvertContext context) {
		this.context = context;
	}

	/**
	 * Builders are cached by entity name, so two EntityType objects with the same name share one
	 * builder. For example, a first call for entity "x" creates a builder bound to this context
	 * and stores it; any later call for "x" returns that same builder.
	 */
	public ICtBuildDetailReport getSrcRowReportBuilder(EntityType srcLinkEntity) {
		ICtBuildDetailReport srcRowReportBuilder = srcRowReportBuilders.get(srcLinkEntity.getName());
		if (srcRowReportBuilder == null) {
			srcRowReportBuilder = ICtBuildDetailReport.create(this, srcLinkEntity);
			srcRowReportBuilders.put(srcLinkEntity.getName(), srcRowReportBuilder);
		}
		return srcRowReportBuilder;
	}

}
