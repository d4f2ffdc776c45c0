/*
 * Exposes the cross-tenant conversion-rule endpoints under /ctbotp. Each method logs its input and
 * hands it to one of the service objects held in the fields, or to a static helper, then wraps the
 * answer in a CustomApiResult. For most endpoints a null result, or a blank string for the two
 * String endpoints, becomes a failure with a fixed numeric code and a message loaded through
 * ResManager. The delete, attachment-panel and sync-status endpoints instead turn any exception
 * into a failure. syncRule, getSyncRec and updateSyncStatus all go through the same
 * SyncCtConvertRule instance.
 */
package kd.bos.service.ctbotp.controller;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.apiparam.CtAutoMatchFieldsReq;
import kd.bos.entity.ctbotp.apiparam.CtFieldCaptionReq;
import kd.bos.entity.ctbotp.apiparam.CtMainEntityTypeReq;
import kd.bos.entity.ctbotp.apiparam.TreeNodeParam;
import kd.bos.entity.ctbotp.dto.CtAttachmentPanelApDto;
import kd.bos.entity.ctbotp.dto.DeleteRuleDto;
import kd.bos.entity.ctbotp.dto.DynamicPropertyDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.ctbotp.dto.TargetFieldPropInfo;
import kd.bos.entity.ctbotp.syncdata.SyncRuleRecord;
import kd.bos.entity.ctbotp.syncdata.SyncRuleResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.ctbotp.CtGetMainEntityTypeInfo;
import kd.bos.service.ctbotp.GetSourceFieldInfo;
import kd.bos.service.ctbotp.GetTargetFieldInfo;
import kd.bos.service.ctbotp.SyncCtConvertRule;
import kd.bos.service.ctbotp.helper.CtAttachmentConvertHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/**
 *
 * 跨租户BOTP
 *
 */
@ApiController(value = "bos", desc = "跨租户BOTP")
@ApiMapping(value = "/ctbotp")
public class CtBotpController {

    /**
     * Resource project key passed to every ResManager.loadKDString call, which pairs it with a
     * per-message key such as CtBotpController_0 to look up the localized failure text.
     */
    private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";

    private Log log = LogFactory.getLog(CtBotpController.class);
    /**
     * Each service object is created once with the controller and reused by all of its requests;
     * this one backs getMainEntityInfo and buildEntityKeys.
     */
    private CtGetMainEntityTypeInfo getMainEntityTypeInfo = new CtGetMainEntityTypeInfo();
    /**
     * Backs four endpoints: auto-match fields, source field tree, bill tree and field caption.
     */
    private GetSourceFieldInfo getSourceFieldInfo = new GetSourceFieldInfo();
    private GetTargetFieldInfo getTargetFieldInfo  = new GetTargetFieldInfo();
    /**
     * Shared by syncRule, getSyncRec and updateSyncStatus.
     */
    private SyncCtConvertRule syncCtConvertRule  = new SyncCtConvertRule();


    /**
     *
     * 获取主实体信息
     * */
    @ApiPostMapping(value = "/getMainEntityInfo", desc = "获取主实体信息")
    public CustomApiResult<@ApiResponseBody("MainEntityTypeDto") MainEntityTypeDto> getMainEntityInfo(@Valid @ApiRequestBody(value = "获取主实体信息参数对象",
            required = true) CtMainEntityTypeReq mainEntityTypeReq){
        // The whole request is serialized to JSON for the log before the lookup, so the input
        // appears in the log even when the lookup fails.
        log.info("mainEntityTypeReq:"+ SerializationUtils.toJsonString(mainEntityTypeReq));
        MainEntityTypeDto dto = getMainEntityTypeInfo.getEntityInfo(mainEntityTypeReq);
        // Only a null DTO maps to code 1000; any non-null DTO is returned as is.
        if(dto != null){
            return CustomApiResult.success(dto);
        }
        return CustomApiResult.fail("1000", ResManager.loadKDString("获取主实体信息失败。", "CtBotpController_0", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     *
     * 构建实体信息
     * */
    @ApiGetMapping(value="/buildEntityKeys",desc = "构建实体信息")
    public CustomApiResult<String> buildEntityKeys(@NotNull @ApiParam(value = "单据标识", required = true) String entityNumber,
                                         @NotNull @ApiParam(value = "单据体名", required = true) String entryEntity){

        log.info("entityNumber:" + entityNumber);
        log.info("entryEntity:" + entryEntity);
        String keys = getMainEntityTypeInfo.buildEntityKeys(entityNumber,entryEntity);
        // A null, empty or whitespace-only key string is treated as failure 1001, so a caller
        // never receives a blank success.
        if(StringUtils.isNotBlank(keys)){
            return CustomApiResult.success(keys);
        }
        return CustomApiResult.fail("1001", ResManager.loadKDString("构建实体信息失败。", "CtBotpController_1", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     *
     * 获取自动匹配字段属性
     * */
    @ApiPostMapping(value="/getAutoMatchFields",desc = "获取自动匹配字段属性")
    public CustomApiResult<@ApiResponseBody Map<String,DynamicPropertyDto>> getAutoMatchFields(@Valid @ApiRequestBody(value = "获取自动匹配字段属性入参",
            required = true) CtAutoMatchFieldsReq autoMatchFieldsReq){

        log.info("autoMatchFieldsReq:{}", SerializationUtils.toJsonString(autoMatchFieldsReq));
        Map<String,DynamicPropertyDto> fields = getSourceFieldInfo.getAutoMatchFields(autoMatchFieldsReq);
        // An empty map is still non-null and is therefore returned as success; only null becomes
        // 1002.
        if(null != fields){
            return CustomApiResult.success(fields);
        }

        return CustomApiResult.fail("1002", ResManager.loadKDString("获取自动匹配字段属性失败。",
                "CtBotpController_2", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     *
     * 获取源单字段树节点
     * */
    @ApiPostMapping(value="/getSourceTreeNode",desc = "获取源单字段节点")
    public CustomApiResult<TreeNode> getSourceTreeNode(@Valid @ApiRequestBody(value = "源单字段节点参数信息",
            required = true) TreeNodeParam treeNodeParam){
        log.info("treeNodeParam:" + SerializationUtils.toJsonString(treeNodeParam));
        TreeNode node = getSourceFieldInfo.getSourceTreeNode(treeNodeParam);
        if(node != null){
            return CustomApiResult.success(node);
        }
        return CustomApiResult.fail("1003", ResManager.loadKDString("获取源单字段节点失败。",
                "CtBotpController_3", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     * 获取单据节点
     * */
    @ApiGetMapping(value = "/getBillTreeNode",desc = "获取单据节点")
    public CustomApiResult<TreeNode> getBillTreeNode(@NotNull @ApiParam(value = "单据标识",
            required = true) String entityNumber, @NotNull @ApiParam(value = "单据体名",
            required = false) String selectEntitys){

        log.info("entityNumber:" + entityNumber);
        // selectEntitys is passed through unchanged and is not logged; only a null tree yields
        // 1004.
        TreeNode treeNode = getSourceFieldInfo.getSourceBillTreeNode(entityNumber, selectEntitys);
        if (treeNode != null) {
            return CustomApiResult.success(treeNode);
        }
        return CustomApiResult.fail("1004", ResManager.loadKDString("获取主实体信息失败。",
                "CtBotpController_4", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     *
     * 获取源单字段描述
     * */
    @ApiPostMapping(value = "/getFieldCaption",desc = "获取源单字段描述")
    public CustomApiResult<String> getFieldCaption(@NotNull @ApiRequestBody(value =
            "单据标识",required = true) CtFieldCaptionReq fieldCaptionReq){

        log.info("sourceEntityNumber:" + SerializationUtils.toJsonString(fieldCaptionReq));
        // The request is marked @NotNull rather than @Valid, so only its own presence is checked.
        // Its entity number, field property name and locale id are unpacked here because the
        // service takes them as separate arguments.
        String fieldCaption = getSourceFieldInfo.getFieldCaption(fieldCaptionReq.getSourceEntityNumber(),fieldCaptionReq.getFieldPropName(),fieldCaptionReq.getLocalId());
        if(StringUtils.isNotBlank(fieldCaption)){
            return CustomApiResult.success(fieldCaption);
        }
        return CustomApiResult.fail("1005", ResManager.loadKDString("获取源单字段描述失败。",
                "CtBotpController_5", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     * Both query parameters are logged separately and passed to the target-side service in the
     * order entity number, then field.
     */
    @ApiGetMapping(value = "/findProperty", desc = "查找目标单字段属性")
    public CustomApiResult<@ApiResponseBody("TargetFieldPropInfo") TargetFieldPropInfo> findProperty(
            @NotNull @ApiParam(value = "单据标识",required = true) String targetNumber,
            @NotNull @ApiParam(value = "单据标识",required = true) String targetField){
        log.info("targetNumber:" + targetNumber);
        log.info("targetField:" + targetField);
        TargetFieldPropInfo targetFieldPropInfo = getTargetFieldInfo.findProperty(targetNumber,targetField);
        // An unknown entity or field (null info), or a blank or null property name, yields 1007.
        if(targetFieldPropInfo != null && StringUtils.isNotBlank(targetFieldPropInfo.getTargetProperty())){
            return CustomApiResult.success(targetFieldPropInfo);
        }
        return CustomApiResult.fail("1007", ResManager.loadKDString("获取主实体信息失败。",
                "CtBotpController_7", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    /**
     * Sends the posted rule tree to syncCtConvertRule. A null SyncRuleResult becomes 1009; any
     * other result is returned as success, whatever it reports inside.
     */
    @ApiPostMapping(value = "/syncRule", desc = "同步转换规则")
    public CustomApiResult<@ApiResponseBody("SyncRuleResult")SyncRuleResult> syncRule(@Valid @ApiRequestBody(value = "源单字段节点参数信息",
            required = true) CtRuleTreeNode ctRuleTreeNode){
        log.info("param:" + SerializationUtils.toJsonString(ctRuleTreeNode));
        SyncRuleResult result = syncCtConvertRule.syncRule(ctRuleTreeNode);
        if(result != null){
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("1009", ResManager.loadKDString("同步转换规则失败。", "CtBotpController_9", BOS_MSERVICE_CTBOTP, new Object[0]));
    }

    @ApiPostMapping(value = "/deleteRules", desc = "删除跨租户转换规则")
    public CustomApiResult<Boolean> deleteRules(@Valid @ApiRequestBody(value = "删除跨租户转换规则",
            required = true) DeleteRuleDto deleteRuleDto){
        log.info("ruleIds:" + SerializationUtils.toJsonString(deleteRuleDto.getDelRuleIds()));
        try {
            // The id list is copied into a String array for the static delete helper, so an empty
            // list becomes an empty array. Any exception thrown here, including one raised by a
            // null id list, is logged and mapped to 1012.
            CtConvertMetaServiceHelper.delete(deleteRuleDto.getDelRuleIds().toArray(new String[0]));
            return CustomApiResult.success(true);
        } catch (Exception e) {
            log.error(e);
            return CustomApiResult.fail("1012", ResManager.loadKDString("删除转换规则失败。", "CtBotpController_12", BOS_MSERVICE_CTBOTP, new Object[0]));
        }
    }

    /**
     *
     * 获取附件面板控件集合
     * */
    @ApiGetMapping(value = "/getAttPanelApList",desc = "获取附件面板控件集合")
    public CustomApiResult<List<CtAttachmentPanelApDto>> getAttPanelApList(@NotNull @ApiParam(value = "实体标识",
            required = true) String entityNumber, @NotNull @ApiParam(value = "语言",
            required = true) String localId) {
        log.info("getAttPanelApList entityNumber:" + entityNumber);
        try {
            // The static helper receives the entity number and the locale id. Its list is returned
            // as is, even when empty, and any exception is logged and becomes 1013.
            List<CtAttachmentPanelApDto> attPanelApList = CtAttachmentConvertHelper.getAttachmentPanelApForApi(entityNumber,localId);
            return CustomApiResult.success(attPanelApList);
        } catch (Exception e) {
            log.error(e);
            return CustomApiResult.fail("1013", ResManager.loadKDString("获取附件面板控件集合失败。", "CtBotpController_13", BOS_MSERVICE_CTBOTP, new Object[0]));
        }
    }

    @ApiGetMapping(value = "/getSyncRec",desc = "获取同步记录")
    public CustomApiResult<@ApiResponseBody("同步记录") SyncRuleRecord> getSyncRec(@NotNull @ApiParam(value = "规则版本ID",
            required = true) Long verId){
        log.info("verId:" + verId);
        SyncRuleRecord record = syncCtConvertRule.getSyncRec(verId);
        // This endpoint has no failure branch: whatever record comes back, including null, is
        // wrapped as success.
        return CustomApiResult.success(record);
    }

    @ApiPostMapping(value = "/updateSyncStatus",desc = "更新源租户同步记录状态")
    public CustomApiResult<Boolean> updateSyncStatus(@NotNull @ApiParam(value = "规则版本ID",
            required = true) Long verId){
        log.info("verId:" + verId);
        try {
            // Any exception from the status update becomes 1015 without being logged; only a
            // normal return reaches the success result of true.
            syncCtConvertRule.updateSyncStatus(verId);
        } catch (Exception e) {
            return CustomApiResult.fail("1015", ResManager.loadKDString("更新源租户同步记录状态失败。",
                    "CtBotpController_15", BOS_MSERVICE_CTBOTP, new Object[0]));
        }
        return CustomApiResult.success(true);
    }
}
