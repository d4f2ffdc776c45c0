/*
 * No-op report builder that create returns when the input arguments turn off convert-report
 * building. initialize ignores its arguments, so the builder holds no state, and every add method
 * does nothing. Both buildRowInfo overloads return null, so any caller that uses the row id
 * directly, rather than through this builder, must allow for null.
 */
package kd.bos.service.ctbotp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.service.ctbotp.convert.CtConvertReportManager;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

class CtBuildNullReport implements ICtBuildDetailReport {

    @Override
    public void initialize(CtSingleRuleContext ruleContext, EntityType entityType) {

    }

    @Override
    public void addLinkRow(CtConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
        DynamicObject sourceRow) {

    }

    @Override
    public void addLinkRow(CtConvertReportManager reportManager, Map<String, String> fldAlias, Row row) {

    }

    @Override
    public void addErrorReport(CtReportManager reportManager, Map<String, DynamicProperty> fldProperties,
        DynamicObject sourceRow, String failMessage) {

    }

    @Override
    public void addErrorReport(CtConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
        DynamicObject sourceRow, String failMessage) {

    }

    @Override
    public void addErrorReport(CtConvertReportManager reportManager, CtSourceRowId rowId, String failMessage) {

    }

    @Override
    public CtSourceRowId buildRowInfo(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Returns null rather than an empty row id; nothing is recorded, so no id is needed.
        return null;
    }

    @Override
    public CtSourceRowId buildRowInfo(Map<String, String> fldAlias, Row row) {
        return null;
    }
}
