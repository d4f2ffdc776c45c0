/*
 * Holds the per-batch state for one conversion rule: the rule context, the root of the grouped
 * source rows, the draw data model, and a cache of related source rows loaded for each entity map.
 * Only the cache methods and clearMemory are synchronized on the instance; the plain getters and
 * setters are not. clearMemory drops every reference once a batch is done, so the object must be
 * filled again through the setters before reuse.
 */
package kd.bos.service.ctbotp.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.compiler.AbstractCtEntityMap;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;

/**
 * 批次的上下文类，一条转换规则处理N个单据，N个单据各有M个分录行
 * 批次级别：以单据为 批次单位 一个单据一个批次，直接导航到分录上，每个批次对象，有N个分录行，按单据区分
 *
 */
public class CtSingleBatchContext {
	
	private CtSingleRuleContext ruleContext;

	private CtSourceRowsGroup sourceRowsGroupRoot;

	private CtDrawDataModel modelProxy;
	
	//服务器载入源单分录数据缓存，作为推式转换规则，的源实体关联实体对象
	private Map<AbstractCtEntityMap, List<DynamicObject>> dependEntitySourceRows = new HashMap<>(0);
	
	public CtSingleRuleContext getRuleContext() {
		return this.ruleContext;
	}

	public void setRuleContext(CtSingleRuleContext ruleContext) {
		this.ruleContext = ruleContext;
	}

	public CtSourceRowsGroup getSourceRowsGroupRoot() {
		return this.sourceRowsGroupRoot;
	}

	public void setSourceRowsGroupRoot(CtSourceRowsGroup sourceRowsGroupRoot) {
		this.sourceRowsGroupRoot = sourceRowsGroupRoot;
	}

	public CtDrawDataModel getModelProxy() {
		return modelProxy;
	}

	public void setModelProxy(CtDrawDataModel modelProxy) {
		this.modelProxy = modelProxy;
	}

	/**
	 * 获取当前规则转换用到的源实体，表体源实体关联的父表（例如：销售订单表头）。
	 * 未缓存时返回空列表。
	 * 
	 * @param entityMap
	 */
	public synchronized List<DynamicObject> getDependEntitySourceRows(AbstractCtEntityMap entityMap) {
		// The lookup relies on how AbstractCtEntityMap implements equals and hashCode.
		List<DynamicObject> sourceRows = dependEntitySourceRows.get(entityMap);
		if (sourceRows == null) {
			// The empty list is new on each miss and is not stored, so adding to it caches
			// nothing.
			return new ArrayList<>(0);
		}
		// Returns the cached list itself, so changes made by a caller affect later readers.
		return sourceRows;
	}

	public synchronized void addDependEntitySourceRows(AbstractCtEntityMap entityMap, List<DynamicObject> sourceRows) {
		// A second put for the same entity map replaces the earlier rows.
		dependEntitySourceRows.put(entityMap, sourceRows);
	}
	
	/**
	 * After this call the getters return null and every cache lookup yields an empty list.
	 */
	public synchronized void clearMemory() {
		ruleContext = null;
		sourceRowsGroupRoot = null;
		modelProxy = null;
		dependEntitySourceRows.clear();
	}

}
