/*
 * Holds the state of one main-org calculation, shared by the main-org strategies: the rule
 * context, result manager, main-org property, data model proxy, cached default org and report
 * builder. The constructor derives the convert context, convert result manager, link entity map,
 * main-org mapping and target bill type from the rule context and result manager. The default org
 * is the only value that can change after construction; CtGetMainOrgForDefaul fills it once and
 * reuses it.
 */
package kd.bos.service.ctbotp.convert.org;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;

class CtMainOrgContext {

	private CtSingleRuleContext ruleContext;
	private CtSingleRuleResultManager ruleResultManager;
	private MainOrgProp mainOrgProp;
	private CtDrawDataModel modelProxy;
	/**
	 * Cached default org; null means not yet computed.
	 */
	private Long defOrgId;
	private ICtBuildDetailReport buildReport;

	private CtConvertContext convertContext;
	private CtConvertResultManager resultManager;
	private CtLinkEntityMap linkEntityMap;
	/**
	 * Null means the rule has no main-org mapping, which makes CtGetMainOrgForMapping return null.
	 */
	private ICtMappingField mappingMainOrg;
	private BillEntityType targetMainType;

	/**
	 * Leaves every field null.
	 */
	public CtMainOrgContext() {
	}

	/**
	 * ruleContext and ruleResultManager must be non-null since both are dereferenced here; the
	 * link map, mapping and target type stay null when whatever they are derived from is missing.
	 */
	public CtMainOrgContext(CtSingleRuleContext ruleContext, CtSingleRuleResultManager ruleResultManager,
							MainOrgProp mainOrgProp, CtDrawDataModel modelProxy, Long defOrgId, ICtBuildDetailReport buildReport) {
		this.ruleContext = ruleContext;
		this.ruleResultManager = ruleResultManager;
		this.mainOrgProp = mainOrgProp;
		this.modelProxy = modelProxy;
		this.defOrgId = defOrgId;
		this.buildReport = buildReport;

		this.convertContext = this.ruleContext.getContext();
		this.resultManager = this.ruleResultManager.getConvertResultManager();

		if (this.ruleContext.getRuleCompiler() != null) {
			this.linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
		}
		if (this.linkEntityMap != null) {
			this.mappingMainOrg = this.linkEntityMap.getMappingMainOrg();
		}
		if (this.convertContext != null) {
			this.targetMainType = this.convertContext.getTargetMainType();
		}

	}

	public CtSingleRuleContext getRuleContext() {
		return ruleContext;
	}

	public CtSingleRuleResultManager getRuleResultManager() {
		return ruleResultManager;
	}

	public MainOrgProp getMainOrgProp() {
		return mainOrgProp;
	}

	public CtDrawDataModel getModelProxy() {
		return modelProxy;
	}

	public Long getDefOrgId() {
		return defOrgId;
	}

	public ICtBuildDetailReport getBuildReport() {
		return buildReport;
	}

	public CtConvertContext getConvertContext() {
		return convertContext;
	}

	public CtConvertResultManager getResultManager() {
		return resultManager;
	}

	public CtLinkEntityMap getLinkEntityMap() {
		return linkEntityMap;
	}

	public ICtMappingField getMappingMainOrg() {
		return mappingMainOrg;
	}

	public BillEntityType getTargetMainType() {
		return targetMainType;
	}

	/**
	 * Used to cache the computed default org.
	 */
	public void setDefOrgId(Long defOrgId) {
		this.defOrgId = defOrgId;
	}

}
