/*
 * Builds one-value sort keys that hold only the bill primary key, for source rows picked by bill
 * rather than by entry. A key can come from a list selection, from a loaded source row or from a
 * source row id. Only the DynamicObject overload needs initialize to have run first, because it
 * reads the handler made there.
 */
package kd.bos.service.ctbotp.convert.sort;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

class CtHeadSortKeyBuilder implements ICtSortKeyBuilder {
	/**
	 * Reads the source field id. It stays null until initialize runs.
	 */
	protected ICtGetValueMode pkValHandler;

	@Override
	public void initialize(CtSingleRuleContext ruleContext, CtLinkEntityMap linkEntityMap,
			ListSelectedRow firstSelectedRow) {
		// 构造获取笔PK值对应的值处理器
		pkValHandler = new CtGetSourceFieldValue(ruleContext, "id"); //$NON-NLS-1$

	}

	@Override
	public CtSourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
		Object[] fldValues = new Object[] { selectedRow.getPrimaryKeyValue() };
		return new CtSourceRowSortKey(fldValues);
	}

	@Override
	public CtSourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		Object[] fldValues = new Object[1];
		// null is passed as the first getValue argument, as the entry-level builder also does.
		fldValues[0] = this.pkValHandler.getValue(null, fldProperties, sourceRow);
		return new CtSourceRowSortKey(fldValues);
	}

	@Override
	public CtSourceRowSortKey buildSortKey(CtSourceRowId sourceRowId) {
		Object[] fldValues = new Object[] { sourceRowId.getBillId() };
		return new CtSourceRowSortKey(fldValues);
	}

}
