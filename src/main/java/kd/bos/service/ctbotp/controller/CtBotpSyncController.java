/*
 * Exposes a set of POST endpoints under /ctbotp. They sync and save target bills, query bill links
 * up and down at bill and entry level, delete bills, add links and sync routes, and read entity
 * info and sync results. Every endpoint follows the same path: the framework validates the request
 * body, the method hands it to a static helper or a freshly built engine, and the outcome is
 * wrapped in CustomApiResult.success. Any Exception thrown on the way becomes CustomApiResult.fail
 * with code "500" and the exception's message. The controller holds no per-request state, so the
 * endpoints can be called in any order.
 */
package kd.bos.service.ctbotp.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.apiparam.CtDeleteBillsArgs;
import kd.bos.entity.ctbotp.apiparam.CtEntryLkDownReq;
import kd.bos.entity.ctbotp.apiparam.CtEntryLkUpReq;
import kd.bos.entity.ctbotp.apiparam.CtGetEntityInfoReq;
import kd.bos.entity.ctbotp.apiparam.CtLkDownQueryReq;
import kd.bos.entity.ctbotp.apiparam.CtQuerySyncResultReq;
import kd.bos.entity.ctbotp.apiparam.CtSyncRouteArgs;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkDownRes;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkUpRes;
import kd.bos.entity.ctbotp.apiresponse.CtEntryLkDownRes;
import kd.bos.entity.ctbotp.apiresponse.CtEntryLkUpRes;
import kd.bos.entity.ctbotp.apiresponse.CtGetEntityInfoRes;
import kd.bos.entity.ctbotp.apiresponse.CtQuerySyncResultRes;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.ctbotp.entity.CtEntityServiceHelper;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;
import kd.bos.service.ctbotp.service.CtBillLkQueryService;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.service.ctbotp.service.CtEntryLkQueryService;
import kd.bos.service.ctbotp.sync.CtSyncEngine;
import kd.bos.service.ctbotp.synclog.CtBotpQueryRstService;
import kd.bos.service.ctbotp.utils.BeanCopyUtils;
import kd.bos.servicehelper.CtSaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

@ApiController(value="bos", desc="跨租户BOTP")
@ApiMapping("/ctbotp")
public class CtBotpSyncController {
    private Log log = LogFactory.getLog(CtBotpSyncController.class);

    /**
     * 同步服务
     * @param ctSyncArgs CtSyncArgs 同步参数类
     * @return CustomApiResult<CtSaveOperationResult> 同步服务返回结果
     */
    @ApiPostMapping(value="/sync", desc="同步服务")
    public CustomApiResult<CtSaveOperationResult> sync(@Valid @ApiRequestBody(value = "同步服务参数信息", required = true) CtSyncArgs ctSyncArgs){
        // The catch takes every Exception, unchecked ones included, so callers always receive a
        // CustomApiResult rather than a raw error. Because getMessage() can return null, a failure
        // may carry code "500" with a null message.
        try {
            CtSaveOperationResult ctSyncResult = null; //构建返回值
            // A new engine is built for each request, so no engine state is carried from one sync
            // call to the next.
            CtSyncEngine ctSyncEngine = new CtSyncEngine();
            ctSyncResult = ctSyncEngine.ctSync(ctSyncArgs); //执行同步
            return CustomApiResult.success(ctSyncResult);  //返回结果
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg); //返回结果
        }
    }
    /**
     * 保存目标单
     * @param ctSaveArgs 保存目标单参数类
     * @return CustomApiResult<CtSaveOperationResult>
     */
    @ApiPostMapping(value="/ctSave", desc="保存目标单")
    public CustomApiResult<CtSaveOperationResult> ctSave(@Valid @ApiRequestBody(value = "保存目标单参数信息", required = true) CtSaveArgs ctSaveArgs) {
        try {
            // Saving is fully delegated to the static helper, and its result is returned unchanged
            // inside the success wrapper.
            CtSaveOperationResult ctSaveOperationResult = CtSaveServiceHelper.ctSave(ctSaveArgs);
            return CustomApiResult.success(ctSaveOperationResult);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }

    /**
     * 下查直接下级
     * @param ctLkDownQueryArgs 下查直接下级参数类
     * @return CustomApiResult<List<CtBillLkRes>>
     */
    @ApiPostMapping(value="/getCtDirtBillLkDown", desc="下查直接下级")
    public CustomApiResult<List<CtBillLkRes>> getCtDirtBillLkDown(@Valid @ApiRequestBody(value = "下查直接下级", required = true) CtLkDownQueryArgs ctLkDownQueryArgs){
        try {
            // The link service returns CtBillLk entities, which are converted one by one into
            // response beans. An empty result gives a successful empty list. A null result would
            // throw NullPointerException in the loop, which the catch below reports as a "500"
            // failure.
            List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
            // The 16 is only the initial capacity; the list grows past it when more links are
            // returned.
            List<CtBillLkRes> ctBillLkResList = new ArrayList<CtBillLkRes>(16);
            for (CtBillLk ctBillLk : ctBillLks) {
                CtBillLkRes ctBillLkRes = BeanCopyUtils.toCtBillLkRes(ctBillLk);
                ctBillLkResList.add(ctBillLkRes);
            }
            return CustomApiResult.success(ctBillLkResList);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }
    /**
     * 下查
     * @param ctLkDownQueryReq 下查参数类
     * @return CustomApiResult<CtBillLkDownRes>
     */
    @ApiPostMapping(value="/getCtBillLkDown", desc="下查")
    public CustomApiResult<CtBillLkDownRes> getCtBillLkDown(@Valid @ApiRequestBody(value = "下查", required = true) CtLkDownQueryReq ctLkDownQueryReq){
        try {
            // The source-side fields (s-prefixed) are unpacked and passed positionally to the
            // query service. A null sBillIds list throws NullPointerException at toArray and comes
            // back as a "500" failure. The Boolean onlyDirtTarget is passed through as is, null
            // included.
            String sTenantCode = ctLkDownQueryReq.getsTenantCode();
            String sAccountId = ctLkDownQueryReq.getsAccountId();
            String sEntityKey = ctLkDownQueryReq.getsEntityKey();
            List<Long> sBillIds = ctLkDownQueryReq.getsBillIds();
            Boolean onlyDirtTarget = ctLkDownQueryReq.getOnlyDirtTarget();
            return CustomApiResult.success(CtBillLkQueryService.loadBillLinkDownForApi(sTenantCode,sAccountId,sEntityKey, sBillIds.toArray(new Long[0]), onlyDirtTarget));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }

    /**
     * 下查分录
     * @param ctEntryLkDownReq 下查分录参数类
     * @return CustomApiResult<CtEntryLkDownRes>
     */
    @ApiPostMapping(value="/getCtEntryLkDown", desc="下查分录")
    public CustomApiResult<CtEntryLkDownRes> getCtEntryLkDown(@Valid @ApiRequestBody(value = "下查分录", required = true) CtEntryLkDownReq ctEntryLkDownReq){
        try {
            // The whole request object goes to the entry-level down query, and its result becomes
            // the response data without change.
            return CustomApiResult.success(CtEntryLkQueryService.loadEntryLinkDownRowsFullForApi(ctEntryLkDownReq));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }
    /**
     * 上查分录
     * @param ctEntryLkUpReq 上查分录参数类
     * @return CustomApiResult<CtEntryLkUpRes>
     */
    @ApiPostMapping(value="/getCtEntryLkUp", desc="上查分录")
    public CustomApiResult<CtEntryLkUpRes> getCtEntryLkUp(@Valid @ApiRequestBody(value = "上查分录", required = true) CtEntryLkUpReq ctEntryLkUpReq){
        try {
            // This mirrors the entry-level down query above, but through the up-query method of
            // the same service.
            return CustomApiResult.success(CtEntryLkQueryService.loadEntryLinkUpRowsFullForApi(ctEntryLkUpReq));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }
    /**
     * 上查
     * @param ctLkUpQueryArgs 上查参数类
     * @return CustomApiResult<CtBillLkUpRes>
     */
    @ApiPostMapping(value="/getCtBillLkUp", desc="上查")
    public CustomApiResult<CtBillLkUpRes> getCtBillLkUp(@Valid @ApiRequestBody(value = "上查", required = true) CtLkUpQueryArgs ctLkUpQueryArgs){
        try {
            // This mirrors the bill-level down query, but reads the target-side (t-prefixed)
            // fields and has no onlyDirtTarget flag. The id list is converted to Long[], and a
            // null list fails with "500" as above.
            String tTenantCode = ctLkUpQueryArgs.gettTenantCode();
            String tAccountId  = ctLkUpQueryArgs.gettAccountId();
            String tEntityKey = ctLkUpQueryArgs.gettEntityKey();
            List<Long> tBillIds = ctLkUpQueryArgs.gettBillIds();
            return CustomApiResult.success(CtBillLkQueryService.loadBillLinkUpFullForApi(tTenantCode, tAccountId, tEntityKey, tBillIds.toArray(new Long[0])));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }

    /**
     * 删除单据
     * @param ctDeleteBillsArgs 删除单据参数类
     * @return CustomApiResult<List<Long>>
     */
    @ApiPostMapping(value="/deleteBills", desc="删除单据")
    public CustomApiResult<List<Long>> deleteBills(@Valid @ApiRequestBody(value = "删除单据", required = true) CtDeleteBillsArgs ctDeleteBillsArgs){
        try {
            // The option variables ignorewarn and ignoreinteraction are set to the string "true"
            // before the operation runs. They must be set on delOption before executeOperate,
            // because the option object is passed into that call.
            OperateOption delOption = OperateOption.create();
            delOption.setVariableValue("ignorewarn", String.valueOf(true));
            delOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            // The operation key comes from the entity's metadata. When its delete key is blank,
            // the literal "delete" is used instead. For example, if getDelete() returns "" or
            // null, the call executes "delete"; if it returns a custom key, that key is executed.
            Operations operations = EntityMetadataCache.getDataEntityOperations(ctDeleteBillsArgs.getEntityKey());
            // The bill ids are passed as an Object[] built from tBillIds, so a null list throws
            // before the operation and is reported as "500".
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    StringUtils.isBlank(operations.getDelete()) ? "delete" : operations.getDelete(),
                    ctDeleteBillsArgs.getEntityKey(), ctDeleteBillsArgs.gettBillIds().toArray(new Object[0]), delOption);
            // Only primary keys the operation reports as successful are returned. Ids that failed
            // to delete are simply left out while the response is still a success, so callers must
            // compare this list with the ids they sent. Each key is cast to Long, so a non-Long
            // key raises ClassCastException, which becomes a "500" failure.
            List<Long> ids = operationResult.getSuccessPkIds().stream().map(a -> (Long) a).collect(Collectors.toList());
            return CustomApiResult.success(ids);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }
    /**
     * 添加关联关系
     * @param ctAddLinkArgs 添加关联关系参数类
     * @return CustomApiResult<String>
     */
    @ApiPostMapping(value="/addLinks", desc="添加关联关系")
    public CustomApiResult<String> addLinks(@Valid @ApiRequestBody(value = "添加关联关系", required = true) CtAddLinkArgs ctAddLinkArgs){
        try {
            // The helper returns nothing, so success carries null data, and errors surface only
            // through exceptions caught below.
            CtBillLkServiceHelper.addCtBillLinks(ctAddLinkArgs);
            return CustomApiResult.success(null);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }

    /**
     * 添加同步路线
     * @param ctSyncRouteArgs 添加同步路线参数类
     * @return CustomApiResult<String>
     */
    @ApiPostMapping(value="/addSyncRoute", desc="添加同步路线")
    public CustomApiResult<String> addSyncRoute(@Valid @ApiRequestBody(value = "添加同步路线", required = true) CtSyncRouteArgs ctSyncRouteArgs){
        try {
            // Route registration likewise reports success with null data, and any problem appears
            // only as an exception turned into a "500" failure.
            CtBotpRouteManage.addAllRoute(ctSyncRouteArgs);
            return CustomApiResult.success(null);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }

    /**
     * 获取实体信息
     * @param ctGetEntityInfoReq 获取实体信息参数类
     * @return CustomApiResult<CtGetEntityInfoRes>
     */
    @ApiPostMapping(value="/getEntityInfos", desc="获取实体信息")
    public CustomApiResult<CtGetEntityInfoRes> getEntityInfos(@Valid @ApiRequestBody(value = "获取实体信息", required = true) CtGetEntityInfoReq ctGetEntityInfoReq){
        try {
           // Entity info lookup is delegated in full, and the helper's response object is returned
           // unchanged.
           return CustomApiResult.success(CtEntityServiceHelper.getEntityInfoRes(ctGetEntityInfoReq));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }

    /**
     * 查询同步结果
     * @param ctQuerySyncResultReq 查询同步结果类
     * @return CustomApiResult<CtQuerySyncResultRes>
     */
    @ApiPostMapping(value="/querySyncResult", desc="查询同步结果")
    public CustomApiResult<CtQuerySyncResultRes> querySyncResult(@Valid @ApiRequestBody(value = "查询同步结果", required = true) CtQuerySyncResultReq ctQuerySyncResultReq){
        try {
            // The sync-result query reads from the sync log service. Its result is wrapped as
            // success even when it holds no entries, because only an exception produces a failure.
            return CustomApiResult.success(CtBotpQueryRstService.getCtSyncLogResult(ctQuerySyncResultReq));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            return CustomApiResult.fail("500", errorMsg);
        }
    }

}
