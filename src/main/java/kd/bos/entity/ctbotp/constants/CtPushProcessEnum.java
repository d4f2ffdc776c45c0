package kd.bos.entity.ctbotp.constants;

/**
 * The step a push has reached (one per convert action), kept for the push report.
 */
public enum CtPushProcessEnum {
    Init,
    CtInitializeAction,
    CtDataMutexAction,
    CtCompileRuleAction,
    CtCreateConvertPlugAction,
    CtLoadFunctionTypesAction,
    CtBuildQueryParameterAction,
    CtLoadSourceDataAction,
    CtPushAgainCheckAction,
    CtFilterCoverBillAction,
    CtSortSourceRowsAction,
    CtGroupSourceRowsAction,
    CtLoadDependEntityRowsAction,
    CtCreateTargetBillAction,
    CtCreateLinkEntityRowsAction,
    CtCreateDependEntityRowsAction,
    CtMappingFieldAction,
    CtMappingDependFieldAction,
    CtFillLinkInfoAction,
    CtAttachmentPanelPushAction,
    CtCreateSyncLogAction,
    CtMergePushResultAction
}
