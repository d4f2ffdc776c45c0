/*
 * Runs one sync pass as a template shared by the batch and single engines. addGSyncLog asks the
 * subclass which sync logs to insert and stores them, save posts the arguments to the remote save
 * API through ctSave, and updateGSyncLog turns the save result into one status row per log.
 * Subclasses decide which logs are inserted (beforeAddGSyncLog) and how a success is written
 * (updateSucccessStatus). The caller must invoke add, save and update in that order with the same
 * args.
 */
package kd.bos.service.ctbotp.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctbotp.sync.GSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.CtSyncLogConst;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.util.CollectionUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 同步文件引擎抽象类
 **/
public abstract class AbstractCtSyncEngine implements ICtSyncEngineService {

    private static final Log log = LogFactory.getLog(AbstractCtSyncEngine.class);

    /**
     * Resource project name passed to ResManager when loading the localized error texts below.
     */
    private final static String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";

    /**
     * Returns the logs to insert; an empty or null list skips the insert entirely.
     */
    public abstract List<SyncLog>  beforeAddGSyncLog(CtSyncArgs args);

    /**
     * Called only for logs whose target bill id is in the reporter's success set; it may leave the
     * status unset.
     */
    public abstract void updateSucccessStatus(SyncLog gSyncLog,DynamicObject obj);

    @Override
    public void addGSyncLog(CtSyncArgs args) {
        List<SyncLog> gSyncLogs = beforeAddGSyncLog(args);
        if(CollectionUtils.isEmpty(gSyncLogs)){
            return;
        }
        addGSyncLog(gSyncLogs);
    }


    @Override
    public CtSaveOperationResult save(CtSyncArgs args) {
        CtSaveOperationResult ctSaveOperationResult = ctSave(args);
        return ctSaveOperationResult;
    }

    /**
     * 如果返回成功将状态修改为成功
     */
    @Override
    public void updateGSyncLog(CtSaveOperationResult ctSaveOperationResult, CtSyncArgs ctSyncArgs) {
        //保存失败信息
        String errorMsg=null;
        // When the whole call failed, the same message is written to every log row below.
        if(ctSaveOperationResult.isException()){
            errorMsg = ctSaveOperationResult.getMessage();
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(CtSyncLogConst.SYNC_FORMID_G);
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // Each row is built fresh with only the log id and the fields below, then handed to the
        // update as one list.
        for (SyncLog gSyncLog : ctSyncArgs.getsSyncLogs()) {
            DynamicObject obj = new DynamicObject(mainType);
            obj.set("id",gSyncLog.getId());
            obj.set("ttenantcode",ctSyncArgs.gettTenantCode());
            obj.set("tAccountId",ctSyncArgs.gettAccountId());
            Long tbillId = gSyncLog.getTbillId();
            obj.set("tbillid",tbillId);
            // Bill numbers are filled only when the result carries a map; a target id missing from
            // the map yields null.
            if(ctSaveOperationResult != null && MapUtils.isNotEmpty(ctSaveOperationResult.gettBillNoMap())){
                obj.set("tbillno",ctSaveOperationResult.gettBillNoMap().get(tbillId));
            }
            if(!ctSaveOperationResult.isException()){
                Set<Long> successIds = ctSaveOperationResult.getReporter().getSuccessIds();
                Map<Long, String> errorIds = ctSaveOperationResult.getReporter().getFailIds();
                // Success is matched on the target bill id, while the failure text below is looked
                // up by the log's source bill id.
                if(successIds.contains(tbillId)){
                    //成功状态由子类决定
                    updateSucccessStatus(gSyncLog,obj);
                }else{
                    obj.set("desc_tag",errorIds.get(gSyncLog.getSbillId()));
                    obj.set("status",SyncStatusEnum.F.getStatus());
                }
            }else {
                obj.set("desc_tag",errorMsg);
                obj.set("status",SyncStatusEnum.F.getStatus());
            }
            // Every row gets the current time whether it succeeded, failed or was left unchanged
            // by the subclass.
            obj.set("updatetime",new Date());
            dynamicObjects.add(obj);
        }
        // The list is empty when the args carry no sync logs, so no update is issued.
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            GSyncLogService.create().updateNoTx(dynamicObjects);
        }
    }

    protected CtSaveOperationResult ctSave(CtSyncArgs args){
        CtSaveArgs ctSaveArgs = new CtSaveArgs();
        //属性copy
        try {
            // Copies same-named properties from the sync args; a copy failure is only logged and
            // the request still goes out.
            BeanUtils.copyProperties(ctSaveArgs,args);
        } catch (Exception e) {
            log.error(e);
        }
        String result=null;
        try {
            // Any exception from the call leaves result null, which the next check turns into a
            // failed result.
            result = CtBotpApiUtils.post(ctSaveArgs.gettTenantCode(), ctSaveArgs.gettAccountId(), CtApiUrlEnum.CTSAVE, SerializationUtils.toJsonString(ctSaveArgs));
        } catch (Exception e) {
            log.error(e);
        }
        CtSaveOperationResult ctSaveOperationResult = new CtSaveOperationResult();
        String errorMsg="";
        // No response at all gives a result flagged as an exception with a localized message and
        // no reporter.
        if(result == null){
            errorMsg = ResManager.loadKDString("调用保存目标单接口异常，返回数据为空，请查看日志。","AbstractCtSyncEngine_0",BOS_MSERVICE_CTBOTP);
            ctSaveOperationResult.setException(Boolean.TRUE);
            ctSaveOperationResult.setMessage(errorMsg);
            return ctSaveOperationResult;
        }
        @SuppressWarnings("unchecked")
        Map<String,Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
        // Any errorCode other than "0" counts as failure; the API message is used if present,
        // otherwise the code is put into the localized text, so code 500 with a blank message
        // yields that text ending in 500.
        if(openApiResult!=null&&!openApiResult.get("errorCode").equals("0")){
            ctSaveOperationResult.setException(Boolean.TRUE);
            Object message = openApiResult.get("message");
            if(StringUtils.isNotBlank(message)){
                errorMsg = message.toString();
            }else {
                errorMsg=String.format(ResManager.loadKDString("调用保存目标单接口异常，请查看日志。错误码：%s","AbstractCtSyncEngine_1",BOS_MSERVICE_CTBOTP),openApiResult.get("errorCode"));
            }
            //将接口的错误信息设置到返回结果中
            ctSaveOperationResult.setMessage(errorMsg);
            return ctSaveOperationResult;
        }
        // The data part is re-serialized and parsed as CtSaveOperationResult; without data the
        // empty result, not flagged as an exception, is returned.
        if(openApiResult!=null&&openApiResult.get("data")!=null){
            ctSaveOperationResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")),CtSaveOperationResult.class);
        }
        return ctSaveOperationResult;
    }

    /**
     * Creates a new log service for each insert.
     */
    protected void addGSyncLog(List<SyncLog> gSyncLogs) {
        GSyncLogService gSyncLogService = new GSyncLogService();
        gSyncLogService.addSyncLogs(gSyncLogs);
    }
}
