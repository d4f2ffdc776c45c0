/*
 * Orders loaded source rows by entry sequence, then by sub-entry sequence, reading each one
 * through a value handler chosen once in the constructor. When the entity map names no source
 * entry, both handlers return the constant 0, so every pair compares equal and a stable sort keeps
 * the input order. With an entry but no sub-entry, only the entry seq decides the order.
 */
package kd.bos.service.ctbotp.convert.sort;

import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.compiler.AbstractCtEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;

public class CtSourceRowComparator implements Comparator<DynamicObject> {
	
	private AbstractCtEntityMap entityMap;
	private Map<String, DynamicProperty> fldProperties;
	private ICtGetValueMode entrySeqValHandler;
	private ICtGetValueMode subEntrySeqValHandler;
	
	public CtSourceRowComparator(CtSingleRuleContext ruleContext, AbstractCtEntityMap entityMap) {
		this.entityMap = entityMap;
		this.fldProperties = entityMap.getSrcFldPropertys();
		if(StringUtils.isBlank(this.entityMap.getSourceEntryKey())) {
			this.entrySeqValHandler = new CtGetConstValue(0);
			this.subEntrySeqValHandler = new CtGetConstValue(0);
		}else {
			// Builds the path entryKey.seq, so an entry key of entries gives entries.seq.
			this.entrySeqValHandler = new CtGetSourceFieldValue(ruleContext,entityMap.getSourceEntryKey()+".seq"); //$NON-NLS-1$
			if(StringUtils.isNotBlank(this.entityMap.getSourceSubEntryKey())){
				// The sub-entry seq path nests under the entry key, so the path becomes
				// entries.subentries.seq.
				this.subEntrySeqValHandler = new CtGetSourceFieldValue(ruleContext,entityMap.getSourceEntryKey()+"."+entityMap.getSourceSubEntryKey()+".seq");	 //$NON-NLS-1$ //$NON-NLS-2$
			}else {
				this.subEntrySeqValHandler = new CtGetConstValue(0);
			}
		}
	}
	
	@Override
	public int compare(DynamicObject row1, DynamicObject row2) {
		// Each value is cast to Integer and unboxed. A handler that returns null or a non-Integer
		// therefore throws here instead of ordering the row.
		int entrySeq1 = (Integer)this.entrySeqValHandler.getValue(this.entityMap.getBaseDataPropInfoMap(), this.fldProperties, row1);
		int entrySeq2 = (Integer)this.entrySeqValHandler.getValue(this.entityMap.getBaseDataPropInfoMap(), this.fldProperties, row2);
		if(entrySeq1 < entrySeq2) return -1;
		if(entrySeq1 > entrySeq2) return 1;
		
		// Sub-entry seq is read only when the entry seqs tie. Rows (2,5) and (2,3) give 1, while
		// (1,9) and (2,0) already returned -1 above.
		int subEntrySeq1 = (Integer)this.subEntrySeqValHandler.getValue(this.entityMap.getBaseDataPropInfoMap(), this.fldProperties, row1);
		int subEntrySeq2 = (Integer)this.subEntrySeqValHandler.getValue(this.entityMap.getBaseDataPropInfoMap(), this.fldProperties, row2);
		if(subEntrySeq1 < subEntrySeq2) return -1;
		if(subEntrySeq1 > subEntrySeq2) return 1;
		
		return 0;
	}
	

	
}
