/*
 * Records convert-report link rows and errors for source rows whose smallest unit is the bill
 * header. initialize resolves a getter for the primary key "id" and one for the bill number;
 * addLinkRow reads both from a source row, either a DynamicObject with its property map or a Row
 * with field aliases, builds a CtSourceRowId through buildRowInfo and passes all of it to the
 * report manager. The getEntry* and getSubEntry* hooks return null here and are overridden by the
 * entry and subentry subclasses, as is buildRowInfo, so one addLinkRow serves every level.
 * initialize must run before any other call, since it sets every field.
 */
package kd.bos.service.ctbotp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.property.TextProp;
import kd.bos.service.ctbotp.convert.CtConvertReportManager;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

class CtBuildHeadReport implements ICtBuildDetailReport {
    /* 表头数据实体实体 */
    protected EntityType entityType;
    /* 数据实体名称 */
    protected String entityName;
    protected ICtGetValueMode pkValHandler;
    protected ICtGetValueMode billNoHandler;

    /**
     * Null means the link row has no entry level; the entry subclass overrides this.
     */
    protected String getEntryKey() {
        return null;
    }

    protected String getEntryName() {
        return null;
    }

    protected String getSubEntryKey() {
        return null;
    }

    protected String getSubEntryName() {
        return null;
    }

    @Override
    public void initialize(CtSingleRuleContext ruleContext, EntityType entityType) {

        this.entityType = entityType;
        entityName = entityType.getDisplayName().toString();
        // Every level reads the bill primary key from the head field "id".
        pkValHandler = new CtGetSourceFieldValue(ruleContext, "id");
        if (entityType instanceof BillEntityType) {
            // The bill number is read from the source only for a bill type whose bill-number field
            // name is non-blank and whose property has a non-blank alias; the property is cast to
            // TextProp, so the bill-number field must be a text property. In every other case the
            // getter yields "", never null.
            if (StringUtils.isNotBlank(((BillEntityType) entityType).getBillNo()) && StringUtils.isNotBlank(
                (((TextProp) ((BillEntityType) entityType).findProperty(((BillEntityType) entityType).getBillNo())).getAlias()))) {
                billNoHandler =
                    new CtGetSourceFieldValue(ruleContext, ((BillEntityType) entityType).getBillNo());
            } else {
                billNoHandler = new CtGetConstValue("");
            }
        } else {
            billNoHandler = new CtGetConstValue("");
        }
    }

    @Override
    public void addLinkRow(CtConvertReportManager reportManager,
        Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // The DynamicObject getters take null as their first argument.
        Object billId = pkValHandler.getValue(null, fldProperties, sourceRow);
        // Cast to String; when the constant getter is in use this is "".
        String billNo = (String) billNoHandler.getValue(null, fldProperties, sourceRow);
        CtSourceRowId sourceRowId = buildRowInfo(fldProperties, sourceRow);
        // entityType here is whatever initialize left last, so entry and subentry builders report
        // their own entity name while the bill id still comes from the head.
        reportManager.addLinkRow(billId, billNo, entityType.getName(), entityName, getEntryKey(),
            getEntryName(), getSubEntryKey(), getSubEntryName(), sourceRowId);
    }

    @Override
    public void addLinkRow(CtConvertReportManager reportManager, Map<String, String> fldAlias,
        Row row) {
        Object billId = pkValHandler.getValue(fldAlias, row);
        String billNo = (String) billNoHandler.getValue(fldAlias, row);
        CtSourceRowId sourceRowId = buildRowInfo(fldAlias, row);
        reportManager.addLinkRow(billId, billNo, entityType.getName(), entityName, getEntryKey(),
            getEntryName(), getSubEntryKey(), getSubEntryName(), sourceRowId);
    }

    @Override
    public void addErrorReport(CtReportManager reportManager,
        Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, String failMessage) {
        buildRowInfo(fldProperties, sourceRow);
    }

    @Override
    public void addErrorReport(CtConvertReportManager reportManager,
        Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, String failMessage) {
        CtSourceRowId rowId = buildRowInfo(fldProperties, sourceRow);
        // The error is filed under the entity name, with the row id built for this row.
        reportManager.addErrorReport(entityType.getName(), rowId, failMessage);
    }

    @Override
    public void addErrorReport(CtConvertReportManager reportManager, CtSourceRowId rowId, String failMessage) {
        // Takes a row id the caller already has, for example from an earlier buildRowInfo call,
        // instead of reading the row again.
        reportManager.addErrorReport(entityType.getName(), rowId, failMessage);
    }

    @Override
    public CtSourceRowId buildRowInfo(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // A head-level row id carries only the bill id; subclasses add the entry and subentry
        // fields to it.
        CtSourceRowId rowId = new CtSourceRowId();
        rowId.setBillId(pkValHandler.getValue(null, fldProperties, sourceRow));
        return rowId;
    }

    @Override
    public CtSourceRowId buildRowInfo(Map<String, String> fldAlias, Row row) {
        CtSourceRowId rowId = new CtSourceRowId();
        rowId.setBillId(pkValHandler.getValue(fldAlias, row));
        return rowId;
    }

}
