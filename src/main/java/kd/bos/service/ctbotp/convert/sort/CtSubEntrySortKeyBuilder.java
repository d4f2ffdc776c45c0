/*
 * Builds three-part sort keys of bill id, entry id and sub-entry id for source rows picked at
 * sub-entry level. A key can come from a list selection, from a loaded source row or from a source
 * row id. Each source fills the slots in the same order. initialize must be called before the
 * DynamicObject overload, which reads the three handlers and the link map stored there.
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

class CtSubEntrySortKeyBuilder implements ICtSortKeyBuilder {
	protected ICtGetValueMode pkValHandler;
	protected ICtGetValueMode entryPKValHandler;
	protected ICtGetValueMode subEntryPKValHandler;
	/**
	 * Kept from initialize so that buildSortKey can pass its base data property map to each value
	 * handler.
	 */
	protected CtLinkEntityMap ctLinkEntityMap;

	@Override
	public void initialize(CtSingleRuleContext ruleContext, CtLinkEntityMap linkEntityMap,
			ListSelectedRow firstSelectedRow) {
		// 构造获取笔PK值对应的值处理器
		pkValHandler = new CtGetSourceFieldValue(ruleContext, "id"); //$NON-NLS-1$
		entryPKValHandler = new CtGetSourceFieldValue(ruleContext, linkEntityMap.getSourceEntryPKFullName());
		//构造获取子笔PK值对应的值处理器
		subEntryPKValHandler = new CtGetSourceFieldValue(ruleContext, linkEntityMap.getSourceSubEntryPKFullName());

		this.ctLinkEntityMap = linkEntityMap;
	}

	@Override
	public CtSourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
		Object[] fldValues = new Object[] { selectedRow.getPrimaryKeyValue(), selectedRow.getEntryPrimaryKeyValue(),
				selectedRow.getSubEntryPrimaryKeyValue() };
		return new CtSourceRowSortKey(fldValues);

	}

	@Override
	public CtSourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		Object[] fldValues = new Object[3];
		// Unlike the entry and head builders, this builder passes the base data property map here
		// rather than null.
		fldValues[0] = this.pkValHandler.getValue(this.ctLinkEntityMap.getBaseDataPropInfoMap(), fldProperties,
				sourceRow);
		fldValues[1] = this.entryPKValHandler.getValue(this.ctLinkEntityMap.getBaseDataPropInfoMap(), fldProperties,
				sourceRow);
		fldValues[2] = this.subEntryPKValHandler.getValue(this.ctLinkEntityMap.getBaseDataPropInfoMap(), fldProperties,
				sourceRow);
		return new CtSourceRowSortKey(fldValues);
	}

	@Override
	public CtSourceRowSortKey buildSortKey(CtSourceRowId sourceRowId) {
		Object[] fldValues = new Object[] { sourceRowId.getBillId(), sourceRowId.getEntryId(),
				sourceRowId.getSubEntryId() };
		return new CtSourceRowSortKey(fldValues);
	}

}
