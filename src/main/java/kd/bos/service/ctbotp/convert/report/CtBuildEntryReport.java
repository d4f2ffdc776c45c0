/*
 * Builds convert-report row identities at entry (detail row) level, adding the entry row id and
 * row sequence to the head-level bill id. initialize first sets up the head part against the
 * source main type, then overwrites entityType and entityName with the entry type, so link rows
 * and errors are filed under the entry. Both buildRowInfo overloads take the head row id from the
 * superclass and fill in the entry fields. The getEntrySeq overloads are also used by the subentry
 * subclass with its own sequence handler.
 */
package kd.bos.service.ctbotp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

class CtBuildEntryReport extends CtBuildHeadReport {

    /**
     * Name of the entry type, returned by getEntryKey so the inherited addLinkRow passes it to the
     * report manager.
     */
    protected String entryKey;
    /* 明细单据体标识名称 */
    protected String entryName;
    /**
     * Reads the source field "<entry name>.id", the primary key of the entry row.
     */
    protected ICtGetValueMode entryPKValHandler;
    /* 明细行号取值器 */
    protected ICtGetValueMode entrySeqValHandler;

    @Override
    protected String getEntryKey() {
        return entryKey;
    }

    @Override
    protected String getEntryName() {
        return entryName;
    }

    @Override
    public void initialize(CtSingleRuleContext ruleContext, EntityType entityType) {
        // Must run first: the superclass sets entityType and entityName from the main type and
        // builds the head id and bill-number getters, and the next two lines overwrite only
        // entityType and entityName.
        super.initialize(ruleContext, ruleContext.getContext().getSourceMainType());
        this.entityType = entityType;
        // entityName and entryName end up holding the same display name.
        entityName = entityType.getDisplayName().toString();
        entryKey = entityType.getName();
        entryName = entityType.getDisplayName().toString();
        entryPKValHandler = new CtGetSourceFieldValue(ruleContext, entityType.getName() + ".id");
        String seq = entityType.getName() + ".seq";
        // 判断明细行号字段是否存在
        if (entityType.findProperty(seq) != null) {
            entrySeqValHandler = new CtGetSourceFieldValue(ruleContext, seq);
        } else {
            entrySeqValHandler = new CtGetConstValue(0);
        }
    }

    @Override
    public CtSourceRowId buildRowInfo(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        CtSourceRowId rowId = super.buildRowInfo(fldProperties, sourceRow);
        // The entry id is added on top of the bill id already set by the superclass.
        rowId.setEntryId(entryPKValHandler.getValue(null, fldProperties, sourceRow));
        rowId.setEntrySeq(getEntrySeq(entrySeqValHandler, fldProperties, sourceRow));
        return rowId;
    }

    @Override
    public CtSourceRowId buildRowInfo(Map<String, String> fldAlias, Row row) {
        CtSourceRowId rowId = super.buildRowInfo(fldAlias, row);
        rowId.setEntryId(entryPKValHandler.getValue(fldAlias, row));
        rowId.setEntrySeq(getEntrySeq(entrySeqValHandler, fldAlias, row));
        return rowId;
    }

    /**
     * 获取明细行号
     *
     * @return int
     */
    protected int getEntrySeq(ICtGetValueMode seqGetHandler,
        Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // A null value from the getter gives 0; a non-null value is cast to Integer, so the getter
        // must yield an Integer.
        int entrySeq = 0;
        Object srcRowSeq = seqGetHandler.getValue(null, fldProperties, sourceRow);
        if (srcRowSeq != null) {
            entrySeq = (Integer) srcRowSeq;
        }
        return entrySeq;
    }

    /**
     * 获取明细行号
     *
     * @return int
     */
    protected int getEntrySeq(ICtGetValueMode seqGetHandler, Map<String, String> fldAlias, Row row) {
        // Same rule as the DynamicObject overload: null gives 0, otherwise the value must be an
        // Integer.
        int entrySeq = 0;
        Object srcRowSeq = seqGetHandler.getValue(fldAlias, row);
        if (srcRowSeq != null) {
            entrySeq = (Integer) srcRowSeq;
        }
        return entrySeq;
    }
}
