/*
 * Contract for builders that record convert-report link rows and errors for each source row. The
 * static create picks the builder by whether report building is on and by entity level, then
 * initializes it before returning it. Each operation comes in two input shapes: a DynamicObject
 * with its property map, and a Row with field aliases.
 */
package kd.bos.service.ctbotp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.service.ctbotp.convert.CtConvertReportManager;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

public interface ICtBuildDetailReport {

    void initialize(CtSingleRuleContext ruleContext, EntityType entityType);

    void addLinkRow(CtConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
        DynamicObject sourceRow);

    void addLinkRow(CtConvertReportManager reportManager, Map<String, String> fldAlias, Row row);

    void addErrorReport(CtReportManager reportManager, Map<String, DynamicProperty> fldProperties,
                        DynamicObject sourceRow, String failMessage);

    void addErrorReport(CtConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
        DynamicObject sourceRow, String failMessage);

    void addErrorReport(CtConvertReportManager reportManager, CtSourceRowId rowId, String failMessage);

    CtSourceRowId buildRowInfo(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    /**
     * The default gives no row id; the head and null builders override it.
     */
    default CtSourceRowId buildRowInfo(Map<String, String> fldAlias, Row row) {
        return null;
    }

    static ICtBuildDetailReport create(CtSingleRuleContext ruleContext, EntityType entityType) {

        ICtBuildDetailReport reportBuilder;
        // 判断是否还需要构建报告信息
        if (!ruleContext.getContext().getInputArgs().isBuildConvReport()) {
            reportBuilder = new CtBuildNullReport();
        } else if (entityType instanceof SubEntryType) {
            reportBuilder = new CtBuildSubEntryReport();
        } else if (entityType instanceof EntryType) {
            // 按单据体构建转换报告，以单据体为最小的行
            reportBuilder = new CtBuildEntryReport();
        } else {
            // Any other type, such as the bill header, gets the head-level builder.
            reportBuilder = new CtBuildHeadReport();
        }
        // Initialized here, so callers get a builder ready for use.
        reportBuilder.initialize(ruleContext, entityType);

        return reportBuilder;
    }
}
