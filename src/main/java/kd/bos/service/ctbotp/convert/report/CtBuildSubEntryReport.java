/*
 * Extends the entry report builder to the subentry level, whose rows sit under an entry row. The
 * row id carries the head bill id, the parent entry id and sequence, and the subentry id and
 * sequence. initialize first runs the entry-level setup for the parent entry type, so the
 * inherited entry key, name and getters describe the parent, then overwrites entityType and
 * entityName with the subentry so link rows and errors are filed under it.
 */
package kd.bos.service.ctbotp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

class CtBuildSubEntryReport extends CtBuildEntryReport{
	
	protected String subEntryKey;

    protected String subEntryName;

    protected ICtGetValueMode subEntryPKValHandler;

    protected ICtGetValueMode subEntrySeqValHandler;
	
	@Override
    protected String getSubEntryKey() {
        return subEntryKey;
    }

    @Override
    protected String getSubEntryName() {
        return subEntryName;
    }
	
    @Override
    public void initialize(CtSingleRuleContext ruleContext, EntityType entityType) {

        // The parent must be an entry type, given the cast; through the entry setup this also
        // initializes the head part against the source main type.
        super.initialize(ruleContext, ((EntryType) entityType.getParent()));
        this.entityType = entityType;
        entityName = entityType.getDisplayName().toString();
        subEntryKey = entityType.getName();
        subEntryName = entityType.getDisplayName().toString();
        // Subentry fields are addressed through the parent: an entry "e" with subentry "s" gives
        // "e.s.id" and "e.s.seq".
        String fullEntityKey = entityType.getParent().getName() + "." + entityType.getName();
        subEntryPKValHandler = new CtGetSourceFieldValue(ruleContext, fullEntityKey + ".id");
        // The sequence getter always reads the source field here; getEntrySeq still turns a null
        // value into 0.
        subEntrySeqValHandler = new CtGetSourceFieldValue(ruleContext, fullEntityKey + ".seq");
    }
	    @Override
    public CtSourceRowId buildRowInfo(Map<String, DynamicProperty> fldProperties,
        DynamicObject sourceRow) {
        CtSourceRowId rowId = super.buildRowInfo(fldProperties, sourceRow);
        rowId.setSubEntryId(subEntryPKValHandler.getValue(null, fldProperties, sourceRow));
        // Reuses the inherited getEntrySeq with the subentry getter, so the same null-to-0 rule
        // holds.
        rowId.setSubEntrySeq(getEntrySeq(subEntrySeqValHandler, fldProperties, sourceRow));
        return rowId;
    }

    @Override
    public CtSourceRowId buildRowInfo(Map<String, String> fldAlias, Row row) {
        CtSourceRowId rowId = super.buildRowInfo(fldAlias, row);
        rowId.setSubEntryId(subEntryPKValHandler.getValue(fldAlias, row));
        rowId.setSubEntrySeq(getEntrySeq(subEntrySeqValHandler, fldAlias, row));
        return rowId;
    }

}
