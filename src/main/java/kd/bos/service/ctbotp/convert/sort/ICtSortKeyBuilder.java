/*
 * Declares how sort keys are built for source rows, and picks a builder from the level the first
 * selected row is fetched at.
 */
package kd.bos.service.ctbotp.convert.sort;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

public interface ICtSortKeyBuilder {
	public void initialize(CtSingleRuleContext ruleContext, CtLinkEntityMap linkEntityMap,
			ListSelectedRow firstSelectedRow);

	public CtSourceRowSortKey buildSortKey(ListSelectedRow selectedRow);

	public CtSourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);
	
	public CtSourceRowSortKey buildSortKey(CtSourceRowId sourceRowId);

	/**
	 * Sub-entry level is checked before entry level, so a selection that qualifies for both gets
	 * the three-part key. If neither holds, the head builder keys by bill id only. The builder is
	 * returned already initialized, so callers can use every overload right away.
	 */
	public static ICtSortKeyBuilder create(CtSingleRuleContext ruleContext, CtLinkEntityMap linkEntityMap,
			ListSelectedRow firstSelectedRow) {
		ICtSortKeyBuilder sortKeyBuilder;
		if (linkEntityMap.isGetRowBySubEntryId(firstSelectedRow)) {
			sortKeyBuilder = new CtSubEntrySortKeyBuilder();
		} else if (linkEntityMap.isGetRowByEntryId(firstSelectedRow)) {
			sortKeyBuilder = new CtEntrySortKeyBuilder();
		} else {
			sortKeyBuilder = new CtHeadSortKeyBuilder();
		}
		sortKeyBuilder.initialize(ruleContext, linkEntityMap, firstSelectedRow);
		return sortKeyBuilder;
	}
}
