/*
 * Holds the per-row value mode that every merge mode wraps, and works out the key of the row id
 * property used to skip repeated source rows. setValueMode must run before any getValue, because
 * only it fills entryPKPropName. As written here, getValue and batchPreCall read just the first
 * source row.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class AbstractCtUnionMode implements ICtUnionMode {
	/**
	 * Key into fldProperties for the source row id, such as 'id', 'entry.id' or
	 * 'entry.subentry.id'.
	 */
	protected String entryPKPropName;
	protected ICtGetValueMode valueMode;

	@Override
	public ICtGetValueMode getValueMode() {
		return valueMode;
	}
	
	@Override
	public void setValueMode(ICtGetValueMode valueMode) {
		this.valueMode = valueMode;
		findEntryPKPropName();
	}


	@Override
	public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
		// sourceRows must not be empty, since get(0) throws IndexOutOfBoundsException on an empty
		// list.
		return valueMode.getValue(baseDataPropInfoMap, fldProperties, sourceRows.get(0));
	}

	@Override
	public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
		return valueMode.batchPreCall(fldProperties, sourceRows.get(0));
	}
	
	/**
	 * The key starts as 'id'. Each source field on an entry sets 'entry.id', and a later entry
	 * field overwrites an earlier one. A field on a sub-entry sets 'parent.sub.id' and ends the
	 * loop, so it wins. For example, sub-entry s under entry e gives 'e.s.id'.
	 */
	private void findEntryPKPropName() {
		this.entryPKPropName = "id";
		for(ICtVariableMode var : valueMode.getVars()) {
			if(var instanceof CtSourceFieldVariable == false) {
				continue;
			}
			CtSourceFieldVariable fieldVariable = (CtSourceFieldVariable)var;
			EntityType entityType =(EntityType)fieldVariable.getSourceField().getParent();
			if(entityType instanceof SubEntryType) {
				this.entryPKPropName = entityType.getParent().getName() + "." + entityType.getName()
						+ ".id";
				break;
			}
			if(entityType instanceof EntryType) {
				this.entryPKPropName = entityType.getName()
						+ ".id";
			}
		}
	}

}
