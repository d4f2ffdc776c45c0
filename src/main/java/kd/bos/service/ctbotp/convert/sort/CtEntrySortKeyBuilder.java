/*
 * Builds sort keys of bill id then entry id for source rows picked at entry level. A key can come
 * from a list selection, from a loaded source row or from a source row id. Each source fills the
 * slots in the same order. initialize must run before the DynamicObject overload, because that
 * overload reads the two value handlers made there. The other two overloads read the ids straight
 * from their argument.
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

class CtEntrySortKeyBuilder implements ICtSortKeyBuilder {
	protected ICtGetValueMode pkValHandler;
	protected ICtGetValueMode entryPKValHandler;

	@Override
	public void initialize(CtSingleRuleContext ruleContext, CtLinkEntityMap linkEntityMap,
			ListSelectedRow firstSelectedRow) {
		// 构造获取笔PK值对应的值处理器
		pkValHandler = new CtGetSourceFieldValue(ruleContext, "id"); //$NON-NLS-1$
		// The bill id is read from the fixed field id, while the entry primary key is read by the
		// full name that the link map supplies.
		entryPKValHandler = new CtGetSourceFieldValue(ruleContext, linkEntityMap.getSourceEntryPKFullName());

	}

	@Override
	public CtSourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
		Object[] fldValues = new Object[] { selectedRow.getPrimaryKeyValue(), selectedRow.getEntryPrimaryKeyValue() };
		return new CtSourceRowSortKey(fldValues);

	}

	@Override
	public CtSourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		Object[] fldValues = new Object[2];
		// The slots are filled in the same order as the other two overloads: bill id first, entry
		// id second. null is passed as the first getValue argument.
		fldValues[0] = this.pkValHandler.getValue(null, fldProperties, sourceRow);
		fldValues[1] = this.entryPKValHandler.getValue(null, fldProperties, sourceRow);
		return new CtSourceRowSortKey(fldValues);
	}

	@Override
	public CtSourceRowSortKey buildSortKey(CtSourceRowId sourceRowId) {
		Object[] fldValues = new Object[] { sourceRowId.getBillId(), sourceRowId.getEntryId() };
		return new CtSourceRowSortKey(fldValues);
	}
}
