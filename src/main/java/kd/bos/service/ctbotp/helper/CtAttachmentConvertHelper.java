/*
 * Copies the attachments of saved target bills from a source system, for both attachment panels
 * and attachment fields. For each attachment it creates a placeholder attachment row with a fresh
 * id, an in-progress name prefix and an empty file path, plus one sync-log row that stores the
 * serialized download arguments. Each attachment map is changed in place in a fixed order: the
 * sync log reads the source values first, then the map is rewritten to target values and converted
 * to entity objects for saving. When the rule asks for a mirror update, the old target attachments
 * and their files are deleted before the new rows are saved. syncAttachmentFile then runs on a
 * five-thread pool, downloads each file through the open API, writes the returned path and
 * original name back into bos_attachment or bd_attachment rows, and saves every log with its
 * status.
 */
package kd.bos.service.ctbotp.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.CtAttachmentPanelMapItem;
import kd.bos.entity.ctbotp.CtAttachmentPanelMapPolicy;
import kd.bos.entity.ctbotp.CtDataAttachmentFieldValue;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.dto.CtAttachmentPanelApDto;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.openapi.param.CtAttachmentDownloadArgs;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveAttachmentFieldSetValueRequest;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileNameUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class CtAttachmentConvertHelper {


    private static Logger log = Logger.getLogger(CtAttachmentConvertHelper.class);
    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages below.
     */
    private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
    /**
     * Parses DateTimeProp values in convertAttachmentMapsToDynObjs. SimpleDateFormat keeps mutable
     * parse state, so each use is wrapped in a synchronized block on this instance.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //同步附件执行线程池
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("CtAttachmentPanelConvertHelper", 5);

    /**
     * Entry point for attachment panels after a target save. It keeps only saved bills that carry
     * panel maps and handles them in batches sized by getAttachmentSaveBatchSize. For each batch
     * it builds the sync logs first (which also rewrites the maps), then saves the attachment
     * rows, then starts an asynchronous file sync for that batch's logs.
     */
    public static void batchSaveAttachmentPanelData(CtSaveContext context, List<Object> successPkIds){
        List<CtDataEntity> successData = filterSuccessData(context, successPkIds);
        if(CollectionUtils.isEmpty(successData)) return;
        // Built once for all batches, so each sync log can point at the sync log of its target
        // bill.
        Map<Long, Long> tSyncLogIdMapping = getTSyncLogIdMapping(context);

        int batchSize = getAttachmentSaveBatchSize();
        // The loop ends because each pass clears the processed view: clearing subList(0,
        // batchSize) removes those items from successData, and when the remainder fits in one
        // batch the view is successData itself. Example: 250 items with batch size 100 run as 100,
        // 100, 50.
        while (successData.size() > 0) {
            List<CtDataEntity> curBarchDataList = successData.size() > batchSize ? successData.subList(0, batchSize) : successData;
            List<DynamicObject> curBarchAttachmentSyncLogList = new ArrayList<>();
            for (CtDataEntity ctDataEntity : curBarchDataList) {
                // Must run before createAttachmentForAttPanel. It assigns the bos_attachment id
                // and swaps in the target bill type, bill id and panel key that the conversion
                // below saves.
                List<DynamicObject> attachmentSyncLogList = createAttachmentSyncLogList(context, ctDataEntity, tSyncLogIdMapping);
                curBarchAttachmentSyncLogList.addAll(attachmentSyncLogList);
            }
            Object[] attachmentPanels = createAttachmentForAttPanel(context, curBarchDataList);
            if(attachmentPanels != null && attachmentPanels.length > 0) {
                log.info("batchSaveAttachmentPanelData successIds size is : " + attachmentPanels.length);
            }
            curBarchDataList.clear();
            // Returns at once. The download and path update run on a pool thread using this
            // batch's log list, which this method does not touch again.
            syncAttachmentFile(curBarchAttachmentSyncLogList);
        }
    }

    /**
     * Mirror-update cleanup. It deletes every bos_attachment row whose bill id is one of this
     * batch's target bills and whose panel key is a target panel in the mapping policy, then
     * deletes the stored files by their ffileid. Bill ids are collected as strings for the
     * finterid filter.
     */
    private static void batchClearAttachmentPanelData(CtSaveContext context, List<CtDataEntity> curBarchDataList) {
        CtAttachmentPanelMapPolicy ctAttachmentPanelMapPolicy = context.getRule().getCtAttachmentPanelMapPolicy();
        Set<String> targetBillPkSet = new HashSet<>(curBarchDataList.size());
        for (CtDataEntity ctDataEntity : curBarchDataList) {
            targetBillPkSet.add(String.valueOf(ctDataEntity.getId()));
        }
        List<String> attKeyList = new ArrayList<>();
        for (CtAttachmentPanelMapItem item : ctAttachmentPanelMapPolicy.getItems()) {
            // Only items with both a source and a target panel count. With no such items, or with
            // no bills, nothing is deleted.
            if(StringUtils.isNotBlank(item.getSourceAttachmentPanel()) && StringUtils.isNotBlank(item.getTargetAttachmentPanel()))
                attKeyList.add(item.getTargetAttachmentPanel());
        }
        if(CollectionUtils.isNotEmpty(targetBillPkSet) && CollectionUtils.isNotEmpty(attKeyList)) {
            QFilter tgtBillIdFilter = new QFilter("finterid", "in", targetBillPkSet);
            QFilter attKeyFilter = new QFilter("fattachmentpanel", "in", attKeyList);
            // The rows are loaded first only to collect their file ids before the delete removes
            // the rows.
            Map<Object, DynamicObject> toBeDelteAttachment = BusinessDataServiceHelper.loadFromCache("bos_attachment", new QFilter[]{tgtBillIdFilter, attKeyFilter});
            Set<String> attUrlSet = new HashSet<>(toBeDelteAttachment.size());
            for (DynamicObject attachmentPanelObj : toBeDelteAttachment.values()) {
                attUrlSet.add(attachmentPanelObj.getString("ffileid"));
            }
            DeleteServiceHelper.delete("bos_attachment", new QFilter[]{tgtBillIdFilter, attKeyFilter});
            // File deletion runs after the rows are gone. A failure is logged and not rethrown,
            // and because one try covers the whole loop, the first failing file ends deletion of
            // the rest.
            try {
                //删除文件
                if(CollectionUtils.isNotEmpty(attUrlSet)) {
                    for(String url : attUrlSet) {
                        FileServiceFactory.getAttachmentFileService().delete(url);
                    }
                }
            }catch (Exception e) {
                log.error("remove att error : " + e);
            }
        }
    }

    /**
     * Keeps the entities from the save arguments whose id is in successPkIds and that have at
     * least one panel map. contains uses equals, so the id objects must be of the same type to
     * match.
     */
    private static List<CtDataEntity> filterSuccessData(CtSaveContext context, List<Object> successPkIds) {
        List<CtDataEntity> data = context.getCtSaveArgs().getData();
        List<CtDataEntity> successData = new ArrayList<>();
        for (CtDataEntity ctDataEntity : data) {
            if(successPkIds.contains(ctDataEntity.getId()) && CollectionUtils.isNotEmpty(ctDataEntity.getAttachmentPanelMapList())) {
                successData.add(ctDataEntity);
            }
        }
        return successData;
    }

    /**
     * 获取同步日志ID与单据IID的映射
     * @param context 上下文
     * @return 映射
     */
    private static Map<Long, Long> getTSyncLogIdMapping(CtSaveContext context) {
        List<SyncLog> syncLogs = context.gettSyncLogs();
        Map<Long, Long> tSyncLogIdMapping  = new HashMap<>(syncLogs.size());
        // Maps target bill id to sync log id; a later log for the same target bill id replaces an
        // earlier one.
        for (SyncLog syncLog : syncLogs) {
            tSyncLogIdMapping.put(syncLog.getTbillId(), syncLog.getId());
        }
        return  tSyncLogIdMapping;
    }

    /**
     * Tenant-level setting KEY_CTBOTP_SAVEATTACH_BATCHSIZE, with a default of 100 bills per batch.
     */
    private static int getAttachmentSaveBatchSize() {
        return SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(),"KEY_CTBOTP_SAVEATTACH_BATCHSIZE", 100);
    }

    /**
     * Converts every panel map of the batch into bos_attachment objects and saves them in one
     * call. It returns what SaveServiceHelper.save returns, or null when there is nothing to save.
     */
    private static Object[] createAttachmentForAttPanel(CtSaveContext context, List<CtDataEntity> curBarchDataList) {
        int size = curBarchDataList.size();
        MainEntityType attachmentPanelEntityType = EntityMetadataCache.getDataEntityType("bos_attachment");
        List<DynamicObject> batchAttachmentPanelObjList = new ArrayList<>(size);
        for (CtDataEntity ctDataEntity : curBarchDataList){
            List<Map<String, Object>> attachmentPanelMapList = ctDataEntity.getAttachmentPanelMapList();
            List<DynamicObject> attachmentPanelObjList = convertAttachmentMapsToDynObjs(attachmentPanelMapList, attachmentPanelEntityType);
            batchAttachmentPanelObjList.addAll(attachmentPanelObjList);
        }

        // The clear runs after conversion but before the save, so it removes only the old
        // attachments and not the rows built here.
        if(context.getRule().isMirrorSync() && context.getRule().isMirrorUpdate()) {
            batchClearAttachmentPanelData(context, curBarchDataList);
        }

        if(batchAttachmentPanelObjList.size() > 0) {
            DynamicObject[] dynamicObjects = batchAttachmentPanelObjList.toArray(new DynamicObject[0]);
            return SaveServiceHelper.save(dynamicObjects);
        }
        return null;
    }

    /**
     * Builds one object per map by walking the entity's properties and copying only the keys that
     * match a property name, so any extra key is ignored. Text values go through String.valueOf,
     * long, integer and bill-status values are set as they are, and dates are parsed with the
     * yyyy-MM-dd HH:mm:ss pattern. Other property types are left unset.
     */
    private static List<DynamicObject> convertAttachmentMapsToDynObjs(List<Map<String, Object>> attachmentPanelMapList, MainEntityType attachmentPanelEntityType) {
        // One timestamp for the whole call, used as the fallback for every date that fails to
        // parse.
        Date now = new Date();
        List<DynamicObject> attachmentDynObjList = new ArrayList<>(attachmentPanelMapList.size());
        DataEntityPropertyCollection properties = attachmentPanelEntityType.getProperties();
        for (Map<String, Object> attachmentPanelMap: attachmentPanelMapList) {
            DynamicObject attachmentDynObj = new DynamicObject(attachmentPanelEntityType);
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if(!attachmentPanelMap.containsKey(propertyName)) continue;
                Object propertyValue = attachmentPanelMap.get(propertyName);
                if(property instanceof TextProp) {
                   attachmentDynObj.set(property, String.valueOf(propertyValue));
                } else if(property instanceof LongProp || property instanceof IntegerProp || property instanceof BillStatusProp) {
                    attachmentDynObj.set(property, propertyValue);
                } else if(property instanceof DateTimeProp) {
                    try {
                        Date parsedDate;
                        // Locks the shared formatter so concurrent callers do not share its
                        // internal parse state.
                        synchronized (simpleDateFormat) {
                            parsedDate = simpleDateFormat.parse(String.valueOf(propertyValue));
                        }
                        attachmentDynObj.set(property, parsedDate);
                    } catch (ParseException e) {
                        log.warn("formatdata error,data propertyValue is " + propertyValue);
                        attachmentDynObj.set(property, now);
                    }
                }
            }
            attachmentDynObjList.add(attachmentDynObj);
        }
        return attachmentDynObjList;
    }

    /**
     * 创建同步日志
     * @param context 上下文
     * @param ctDataEntity 单据数据
     * @param data 单据相关数据
     * @return 同步日志集合
     */
    private static List<DynamicObject> createAttachmentSyncLogList(CtSaveContext context, CtDataEntity ctDataEntity, Map<Long, Long> data) {
        List<Map<String, Object>> attachmentPanelMapList = ctDataEntity.getAttachmentPanelMapList();
        List<DynamicObject> attachmentSyncLogList =  new ArrayList<>(attachmentPanelMapList.size());
        // Ids for the attachments and for the logs are reserved in bulk, one per map, and paired
        // by index: map i gets attachment id attachmentPanelIds[i] and log id attsynclogIds[i].
        long[] attachmentPanelIds = DB.genLongIds("bos_attachment", attachmentPanelMapList.size());
        long[] attsynclogIds = DB.genLongIds("bos_ctbotp_attsynclog", attachmentPanelMapList.size());
        int i = 0;
        for (Map<String, Object> attachmentPanelMap : attachmentPanelMapList) {
            attachmentPanelMap.put("id", attachmentPanelIds[i]);
            // Reads the source bill type, bill id, panel key, file path and name from the map, so
            // it must run before setAttPanelBingdingProperty replaces those keys.
            DynamicObject attachmentSyncLog = createAttachmentSyncLog(attsynclogIds[i], attachmentPanelMap, ctDataEntity, context, data);
            attachmentSyncLogList.add(attachmentSyncLog);
            setAttPanelBingdingProperty(attachmentPanelMap);
            i++;
        }
        return attachmentSyncLogList;
    }

    /**
     * Turns a source-side map into the target row. The target_ keys replace the plain ones, the
     * row gets a new number with the -ctbtop suffix and an empty ffileid, the name gains the
     * localized upload-in-progress prefix, and source_appId is dropped. The real path and name are
     * written later by batchUpdateAttachment.
     */
    private static void setAttPanelBingdingProperty(Map<String, Object> attachmentPanelMap) {
        attachmentPanelMap.put("fbilltype", attachmentPanelMap.remove("target_fbilltype"));
        attachmentPanelMap.put("finterid", attachmentPanelMap.remove("target_finterid"));
        attachmentPanelMap.put("fattachmentpanel", attachmentPanelMap.remove("target_fattachmentpanel"));
        attachmentPanelMap.put("fnumber", AttachmentServiceHelper.generateUid() + "-ctbtop");
        attachmentPanelMap.put("ffileid", "");
        String ctUplodingPre = ResManager.loadKDString("附件协同上传中：", "CtAttachmentPanelConvertHelper_2", BOS_MSERVICE_CTBOTP);
        attachmentPanelMap.put("fattachmentname", ctUplodingPre + attachmentPanelMap.get("fattachmentname"));
        attachmentPanelMap.remove("source_appId");
    }

    /**
     * 创建同步日志
     * @param attsynclogId 同步日志ID
     * @param attachmentPanelMap 附件数据
     * @param ctDataEntity 所属单据数据
     * @param context 上下文
     * @param tSyncLogIdMapping 单据接同步日志的IID
     * @return 同步日志
     */
    private static DynamicObject createAttachmentSyncLog(long attsynclogId, Map<String, Object> attachmentPanelMap, CtDataEntity ctDataEntity, CtSaveContext context, Map<Long, Long> tSyncLogIdMapping) {
        // The id set by createAttachmentSyncLogList becomes attpkid, which syncAttachmentFile
        // later uses to find the row to update.
        long attPkId = (long)attachmentPanelMap.get("id");
        String sourceEntityNum = String.valueOf(attachmentPanelMap.get("fbilltype"));
        Object sourceBillPkId = String.valueOf(attachmentPanelMap.get("finterid"));
        String sourceAttKey = String.valueOf(attachmentPanelMap.get("fattachmentpanel"));
        String sourcePath = String.valueOf(attachmentPanelMap.get("ffileid"));
        String sourceAppId = String.valueOf(attachmentPanelMap.get("source_appId"));
        String sourceAttachmentname = String.valueOf(attachmentPanelMap.get("fattachmentname"));
        //生成上传路径
        String uploadPath = genAttachmentUploadPath(context, attachmentPanelMap, ctDataEntity);
        String sAccountId = context.getCtSaveArgs().getsAccountId();
        String sTenantCode = context.getCtSaveArgs().getsTenantCode();
        // The arguments carry both where to download from (source entity, bill, panel, path, app,
        // account and tenant) and uploadPath, the target location. They are stored as JSON in
        // param_tag so a later retry can rebuild them.
        CtAttachmentDownloadArgs downloadArgs = new CtAttachmentDownloadArgs(sourceEntityNum, sourceBillPkId,
                sourceAttKey, sourcePath, sourceAppId, sourceAttachmentname, uploadPath, sAccountId, sTenantCode);
        MainEntityType attachmentSyncLogType = EntityMetadataCache.getDataEntityType("bos_ctbotp_attsynclog");
        DynamicObject attachmentSyncLog = new DynamicObject(attachmentSyncLogType);
        attachmentSyncLog.set("id", attsynclogId);
        // Null when the context has no sync log for this target bill.
        attachmentSyncLog.set("tsynclogid", tSyncLogIdMapping.get(ctDataEntity.getId()));
        attachmentSyncLog.set("tbillid", ctDataEntity.getId());
        //1-attPanel, 2-attField
        attachmentSyncLog.set("atttype", 1);
        attachmentSyncLog.set("attpkid", attPkId);
        attachmentSyncLog.set("param_tag", SerializationUtils.toJsonString(downloadArgs));
        // Status 0 means pending; syncAttachmentFile sets 1 on success and 2 on failure.
        attachmentSyncLog.set("status", 0);
        attachmentSyncLog.set("creater", RequestContext.get().getCurrUserId());
        return attachmentSyncLog;
    }

    /**
     * Builds the target file path from the current tenant and account, the target app and entity,
     * the target bill id, and a random 32-character hex folder placed before the sanitized file
     * name. Because the folder is random per call, two files with the same name get different
     * paths.
     */
    private static String genAttachmentUploadPath(CtSaveContext context, Map<String, Object> attachmentPanelMap, CtDataEntity ctDataEntity) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String appId = context.getTargetMainType().getAppId();
        String entityNumber = context.getTargetMainType().getName();
        Long pkId = ctDataEntity.getId();
        String fileName = String.valueOf(attachmentPanelMap.get("fattachmentname"));
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, entityNumber, pkId,
                uuid + "/" + AttachmentServiceHelper.replaceSpeSymbol(fileName));
    }

    /**
     * Same path scheme for attachment fields, keyed by the new bd_attachment id instead of app,
     * entity and bill.
     */
    public static String genAttachmentFieldUploadPath(long attPkId, String fileName) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, Long.valueOf(attPkId),
                uuid + "/" + AttachmentServiceHelper.replaceSpeSymbol(fileName));
    }

    /**
     * Runs on the pool. For each log that canRetrySyncAtt allows, it rebuilds the download
     * arguments from param_tag, calls the GETATTACHMENT API and takes the stored file path from
     * the data entry of the JSON reply. Updates are gathered per atttype and applied in two batch
     * saves, and the logs are saved in the finally block whatever happens.
     */
    public static void syncAttachmentFile(Collection<DynamicObject> syncAttachmentLogList) {
        threadPool.execute(() -> {
            Map<Long, Map<String, Object>> attPanelUpdateAttachmentData = new HashMap<>();
            Map<Long, Map<String, Object>> attFieldUpdateAttachmentData = new HashMap<>();
            // Shared by the retry check and used as lastretrytime for every log in this run.
            Date now = new Date();
            for (DynamicObject syncAttachmentLog : syncAttachmentLogList) {
                try {
                    //状态为成功或者重试时间不足3分钟不保存
                    if(!canRetrySyncAtt(now, syncAttachmentLog)) continue;
                    String apiParam = syncAttachmentLog.getString("param_tag");
                    CtAttachmentDownloadArgs downloadArgs = SerializationUtils.fromJsonString(apiParam, CtAttachmentDownloadArgs.class);
                    String resultData = CtBotpApiUtils.postForDownloadFile(downloadArgs.getTenantCode(), downloadArgs.getAccountId(), CtApiUrlEnum.GETATTACHMENT, downloadArgs);
                    Map<String, Object> openApiResult = SerializationUtils.fromJsonString(resultData, Map.class);
                    String filePath = String.valueOf(openApiResult.get("data"));
                    //重新赋值路径
                    fillAttPanelUpdateData(attPanelUpdateAttachmentData, syncAttachmentLog, downloadArgs, filePath);
                    fillAttFieldUpdateData(attFieldUpdateAttachmentData, syncAttachmentLog, downloadArgs, filePath);
                    syncAttachmentLog.set("faildesc", "");
                    syncAttachmentLog.set("status", 1);
                }catch (Exception e) {
                    log.error(e);
                    syncAttachmentLog.set("status", 2);
                    syncAttachmentLog.set("faildesc", e.getMessage());
                }finally {
                    // Also runs for logs skipped by continue, since the check sits inside the try,
                    // so their lastretrytime moves to now as well.
                    syncAttachmentLog.set("param", "traceid:" + RequestContext.get().getTraceId());
                    syncAttachmentLog.set("lastretrytime", now);
                }
            }

            // Field rows are updated before panel rows. If either save throws, every log in the
            // collection is marked 2 with a message cut to 1999 characters, including logs that
            // downloaded successfully or were skipped.
            try {
                batchUpdateAttachment(attFieldUpdateAttachmentData, "bd_attachment");
                batchUpdateAttachment(attPanelUpdateAttachmentData, "bos_attachment");
            }catch (Exception e) {
                log.error(e);
                for (DynamicObject syncAttachmentLog : syncAttachmentLogList) {
                    syncAttachmentLog.set("status", 2);
                    String msg = String.format(ResManager.loadKDString("文件上传成功，但更新附件url失败，详情查看日志：%s", "CtAttachmentPanelConvertHelper_1", BOS_MSERVICE_CTBOTP), e.getMessage());
                    if (msg.length() > 1999) {
                        msg = msg.substring(0, 1999);
                    }
                    syncAttachmentLog.set("faildesc", msg);
                }
            }finally {
                // Persists the status, failure text, trace id and retry time of all logs, so a
                // later call can retry the failed ones.
                SaveServiceHelper.save(syncAttachmentLogList.toArray(new DynamicObject[syncAttachmentLogList.size()]));
            }
        });
    }

    /**
     * Only atttype 1 (panel) logs add an entry: the new ffileid and the original fattachmentname,
     * keyed by the bos_attachment id.
     */
    private static void fillAttPanelUpdateData(Map<Long, Map<String, Object>> attPanelUpdateAttachmentData,
                                               DynamicObject syncAttachmentLog, CtAttachmentDownloadArgs downloadArgs, String filePath) {
        HashMap<String, Object> attFiledMap = new HashMap<>();
        String atttype = syncAttachmentLog.getString("atttype");
        long attPkId = syncAttachmentLog.getLong("attpkid");
        if("1".equals(atttype)) {
            attFiledMap.put("ffileid", filePath);
            attFiledMap.put("fattachmentname", downloadArgs.getFileName());
            attPanelUpdateAttachmentData.put(attPkId, attFiledMap);
            return;
        }
    }

    /**
     * Only atttype 2 (field) logs add an entry: url and name, keyed by the bd_attachment id.
     */
    private static void fillAttFieldUpdateData(Map<Long, Map<String, Object>> attFieldUpdateAttachmentData,
                                               DynamicObject syncAttachmentLog, CtAttachmentDownloadArgs downloadArgs, String filePath) {
        HashMap<String, Object> attFiledMap = new HashMap<>();
        String atttype = syncAttachmentLog.getString("atttype");
        long attPkId = syncAttachmentLog.getLong("attpkid");
        if("2".equals(atttype)) {
            attFiledMap.put("url", filePath);
            attFiledMap.put("name", downloadArgs.getFileName());
            attFieldUpdateAttachmentData.put(attPkId, attFiledMap);
            return;
        }
    }

    /**
     * Loads the rows for all collected ids in one call, copies each field from the update map onto
     * its row, and saves them together. For name, every locale already on the row gets the same
     * plain file name, so a row named in two locales ends up with the downloaded name in both.
     */
    private static void batchUpdateAttachment(Map<Long, Map<String, Object>> updateAttachmentData, String attEntityNumber) {
        Set<Long> attPkIdSet = updateAttachmentData.keySet();
        if(attPkIdSet.size() == 0) return;
        Map<Object, DynamicObject> attachmentMap = BusinessDataServiceHelper.loadFromCache(attPkIdSet.toArray(new Object[attPkIdSet.size()]), attEntityNumber);
        Collection<DynamicObject> updateAttachs = attachmentMap.values();
        for (DynamicObject updateAttachment : updateAttachs) {
            Object attPkId = updateAttachment.getPkValue();
            // The lookup relies on the loaded pk value equalling the Long key of the update map.
            Map<String, Object> updateFieldMap = updateAttachmentData.get(attPkId);
            for (Map.Entry<String, Object> updateFieldEntry : updateFieldMap.entrySet()) {
                if("name".equals(updateFieldEntry.getKey())) {
                    ILocaleString fileNameLocaleString = updateAttachment.getLocaleString("name");
                    for (Map.Entry<String, String> fileNameEntry : fileNameLocaleString.entrySet()) {
                        fileNameLocaleString.put(fileNameEntry.getKey(), String.valueOf(updateFieldEntry.getValue()));
                    }
                    updateAttachment.set(updateFieldEntry.getKey(), fileNameLocaleString);
                } else {
                    updateAttachment.set(updateFieldEntry.getKey(), updateFieldEntry.getValue());
                }
            }
        }
        if(updateAttachs.size() > 0) {
            SaveServiceHelper.save(updateAttachs.toArray(new DynamicObject[updateAttachs.size()]));
        }
    }

    /**
     * 判断是否可以重试执行同步附件
     * @param now 当前时间
     * @param syncAttachmentLog 附件同步日志
     * @return true-可以，false-不可以
     */
    private static boolean canRetrySyncAtt(Date now, DynamicObject syncAttachmentLog) {
        // Status 1 (done) is never retried. Status 0 is held back for three minutes after its last
        // retry: a last retry at 10:00 blocks until 10:03, when now.before(10:03) turns false. A
        // pending log with no retry time, and any other status such as 2, is processed.
        if("1".equals(syncAttachmentLog.getString("status"))) return false;
        if("0".equals(syncAttachmentLog.getString("status"))) {
            Date lastRetryTime = syncAttachmentLog.getDate("lastretrytime");
            if (lastRetryTime != null && now.before(DateUtils.addMinutes(lastRetryTime, 3))) return false;
        }
        return true;
    }
    
    /**
     * 收集表单元数据上关于附件面板的信息
     * @param formId 表单ID
     * @param localId 语言ID
     * @return 附件面板业务属性集合
     */
    public static List<CtAttachmentPanelApDto> getAttachmentPanelApForApi(String formId, String localId) {
        // Reads the runtime form metadata for formId, keeps the attachment panel controls, orders
        // them, and returns each key with its name in localId.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems().stream().filter(item -> item instanceof AttachmentPanelAp).collect(Collectors.toList());
        List<CtAttachmentPanelApDto> attPanelApList = new ArrayList<>(aps.size());
        // Orders by parent id, with controls that have no parent first, then by index within the
        // same parent. Example: two panels under one parent with index 2 and 1 come out as 1, 2.
        Collections.sort(aps, new Comparator<ControlAp<?>>() {
            @Override
            public int compare(ControlAp<?> o1, ControlAp<?> o2) {
                int compareValue = 0;
                if(o1.getParentId() == null && o2.getParentId() == null) compareValue = 0;
                else if(o1.getParentId() == null && o2.getParentId() != null) compareValue = -1;
                else if(o1.getParentId() != null && o2.getParentId() == null) compareValue = 1;
                else compareValue = o1.getParentId().compareTo(o2.getParentId());
                if(compareValue != 0) return compareValue;
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });

        for (ControlAp<?> ap : aps) {
            CtAttachmentPanelApDto attachmentPanelApDto = new CtAttachmentPanelApDto(ap.getKey(), (String) ap.getName().getItem(localId));
            attPanelApList.add(attachmentPanelApDto);
        }
        return attPanelApList;
    }

    /**
     * Handles each attachment-field set-value request in turn. It builds the request's sync logs
     * (which rewrites its maps), clears old field attachments under mirror update, saves the new
     * bd_attachment rows and passes them to the request as its new value. The logs from all
     * requests are then handed to one asynchronous syncAttachmentFile call.
     */
    public static void batchSaveAttachmentFieldData(List<CtSaveAttachmentFieldSetValueRequest> requestList, CtSaveContext context) {
        if(CollectionUtils.isEmpty(requestList)) return;
        Map<Long, Long> tSyncLogIdMapping = getTSyncLogIdMapping(context);
        List<DynamicObject> curBarchAttachmentSyncLogList = new ArrayList<>();
        //删除就数据文件
        for (CtSaveAttachmentFieldSetValueRequest request : requestList) {
            CtDataAttachmentFieldValue ctDataAttachmentFieldValue = request.getCtDataAttachmentFieldValue();
            List<Map<String, Object>> attachmentFiledMapList = ctDataAttachmentFieldValue.getAttachmentFiledMapList();
            // Requests without maps are skipped entirely, so their field keeps its current value.
            if (CollectionUtils.isEmpty(attachmentFiledMapList)) continue;
            List<DynamicObject> attachmentSyncLogList = createAttachmentFieldSyncLogList(attachmentFiledMapList, request, tSyncLogIdMapping);
            curBarchAttachmentSyncLogList.addAll(attachmentSyncLogList);

            if(context.getRule().isMirrorSync() && context.getRule().isMirrorUpdate()) {
                // Runs before the new rows are saved, so only attachments already on the target
                // field are removed.
                batchClearAttachmentFiledData(request, attachmentFiledMapList, context);
            }
            Object[] attachmentFields = createAttachmentForAttField(attachmentFiledMapList);
            if(attachmentFields != null && attachmentFields.length > 0) {
                log.info("batchSaveAttachmentFieldData attachmentFields successIds size is : " + attachmentFields.length);
            }
            // The saved objects become the field value on the target bill through the request's
            // setValue.
            request.setNewValue(attachmentFields);
            request.setValue();
        }
        syncAttachmentFile(curBarchAttachmentSyncLogList);
    }

    /**
     * 创建附件字段同步日志列表
     * @param attachmentFiledMapList 字段附件
     * @param request 同步请求
     * @param tSyncLogIdMapping 单据ID与同步日志ID的映射
     * @return 同步日志列表
     */
    private static List<DynamicObject> createAttachmentFieldSyncLogList(List<Map<String, Object>> attachmentFiledMapList, CtSaveAttachmentFieldSetValueRequest request, Map<Long, Long> tSyncLogIdMapping) {
        List<DynamicObject> attachmentSyncLogList =  new ArrayList<>(attachmentFiledMapList.size());
        // Bulk-reserves one bd_attachment id and one log id per map, paired by index.
        long[] attachmentFieldIds = DB.genLongIds("bd_attachment", attachmentFiledMapList.size());
        long[] attsynclogIds = DB.genLongIds("bos_ctbotp_attsynclog", attachmentFiledMapList.size());
        int i = 0;
        for (Map<String, Object> attachmentFiledMap : attachmentFiledMapList) {
            attachmentFiledMap.put("id", attachmentFieldIds[i]);
            // The target bill id is stored in the map so createAttachmentFieldSyncLog can look up
            // the bill's sync log.
            attachmentFiledMap.put("tbillid", request.getTargetBillId());
            attachmentFiledMap.put("name", getFileNameLocalString(attachmentFiledMap));
            // Reads the source keys and the unprefixed name before setAttFieldProperty changes the
            // shared LocaleString in place and removes those keys.
            DynamicObject attachmentSyncLog = createAttachmentFieldSyncLog(attsynclogIds[i], attachmentFiledMap, tSyncLogIdMapping);
            attachmentSyncLogList.add(attachmentSyncLog);
            setAttFieldProperty(attachmentFiledMap);
            i++;
        }
        return attachmentSyncLogList;
    }
    
    /**
     * Prepares the map as a placeholder bd_attachment row: an empty url, each locale's name
     * prefixed with the upload-in-progress text, a new uid with the -ctbtop suffix, a random
     * number, and the source and account keys removed.
     */
    private static void setAttFieldProperty(Map<String, Object> attachmentFiledMap) {
        attachmentFiledMap.put("url", "");
        LocaleString fileNameLocaleString = (LocaleString) attachmentFiledMap.get("name");
        String ctUplodingPre = ResManager.loadKDString("附件协同上传中：", "CtAttachmentPanelConvertHelper_2", BOS_MSERVICE_CTBOTP);
        // Only values of existing keys are replaced during iteration, so the map's size does not
        // change.
        for (Map.Entry<String, String> fileNameEntry : fileNameLocaleString.entrySet()) {
            String fileName = fileNameEntry.getValue();
            fileNameLocaleString.put(fileNameEntry.getKey(), ctUplodingPre + fileName);
        }

        attachmentFiledMap.put("name", fileNameLocaleString);
        attachmentFiledMap.put("uid", AttachmentServiceHelper.generateUid() + "-ctbtop");
        attachmentFiledMap.put("number", UUID.randomUUID());
        attachmentFiledMap.remove("sourceAppId");
        attachmentFiledMap.remove("sourceEntityNum");
        attachmentFiledMap.remove("sourceBillPkId");
        attachmentFiledMap.remove("sourceEntryPkId");
        attachmentFiledMap.remove("sourceAttKey");
        attachmentFiledMap.remove("sAccountId");
        attachmentFiledMap.remove("sTenantCode");
    }

    /**
     * Same log layout as the panel version, but with atttype 2, the source entry pk passed as the
     * attachment's parent pk, and the sync log looked up by the target bill id stored in the map.
     */
    private static DynamicObject createAttachmentFieldSyncLog(long attsynclogId, Map<String, Object> attachmentFiledMap, Map<Long, Long> tSyncLogIdMapping) {
        long attPkId = (long)attachmentFiledMap.get("id");
        String sourceEntityNum = (String) attachmentFiledMap.get("sourceEntityNum");
        Object sourceBillPkId = attachmentFiledMap.get("sourceBillPkId");
        Object sourceEntryPkId = attachmentFiledMap.get("sourceEntryPkId");
        String sourceAttKey = (String) attachmentFiledMap.get("sourceAttKey");
        String sourceAppId = (String) attachmentFiledMap.get("sourceAppId");
        String sAccountId = (String) attachmentFiledMap.get("sAccountId");
        String sTenantCode = (String) attachmentFiledMap.get("sTenantCode");
        String sourcePath = (String) attachmentFiledMap.get("url");
        LocaleString fileNameLocaleString= (LocaleString) attachmentFiledMap.get("name");
        // The name used for the download arguments and the upload path is the entry for the
        // current language, taken from the localeid keys set by getFileNameLocalString.
        String sourceAttachmentname = (String) fileNameLocaleString.get(Lang.get().toString());
        //生成上传路径
        String uploadPath = genAttachmentFieldUploadPath(attPkId, sourceAttachmentname);
        CtAttachmentDownloadArgs downloadArgs = new CtAttachmentDownloadArgs(sourceEntityNum, sourceBillPkId,
                sourceAttKey, sourcePath, sourceAppId, sourceAttachmentname, uploadPath, sAccountId, sTenantCode);
        downloadArgs.setAttParentPkId(sourceEntryPkId);
        MainEntityType attachmentSyncLogType = EntityMetadataCache.getDataEntityType("bos_ctbotp_attsynclog");
        DynamicObject attachmentSyncLog = new DynamicObject(attachmentSyncLogType);
        attachmentSyncLog.set("id", attsynclogId);
        Object tBillId = attachmentFiledMap.get("tbillid");
        attachmentSyncLog.set("tsynclogid", tSyncLogIdMapping.get(tBillId));
        attachmentSyncLog.set("tbillid", tBillId);
        //1-attPanel, 2-attField
        attachmentSyncLog.set("atttype", 2);
        attachmentSyncLog.set("attpkid", attachmentFiledMap.get("id"));
        attachmentSyncLog.set("param_tag", SerializationUtils.toJsonString(downloadArgs));
        attachmentSyncLog.set("status", 0);
        attachmentSyncLog.set("creater", RequestContext.get().getCurrUserId());
        return attachmentSyncLog;
    }
    
    /**
     * Builds the multilingual name from the multilanguagetext list, one localeid-to-name entry per
     * item. Example: an item with localeid zh_CN and name a.pdf adds zh_CN → a.pdf. Without such a
     * list, the LocaleString built from DEFAULTFILENAME is returned as is.
     */
    private static LocaleString getFileNameLocalString(Map<String, Object> attachmentFiledMap) {
        LocaleString filenameLocaleString = new LocaleString("DEFAULTFILENAME");
        if(!(attachmentFiledMap.get("multilanguagetext") instanceof List)) return filenameLocaleString;
        List<Map> fileNameList = (List)attachmentFiledMap.get("multilanguagetext");
        for (Map fileMap : fileNameList) {
            Object localeid = fileMap.get("localeid");
            Object fileName = fileMap.get("name");
            filenameLocaleString.put(String.valueOf(localeid), String.valueOf(fileName));
        }
        return filenameLocaleString;
    }

    /**
     * Converts and saves the field maps as bd_attachment rows in one call, returning null when the
     * list yields no objects.
     */
    private static Object[] createAttachmentForAttField(List<Map<String, Object>> attachmentFiledMapList) {
        MainEntityType attachmentPanelEntityType = EntityMetadataCache.getDataEntityType("bd_attachment");
        List<DynamicObject> attachmentFieldObjList = convertAttachmentMapsToDynObjs(attachmentFiledMapList, attachmentPanelEntityType);
        if(attachmentFieldObjList.size() > 0) {
            DynamicObject[] dynamicObjects = attachmentFieldObjList.toArray(new DynamicObject[0]);
            return SaveServiceHelper.save(dynamicObjects);
        }
        return null;
    }

    /**
     * 清理附件字段数据
     * @param request 设值请求
     * @param context 同步上下文
     */
    private static void batchClearAttachmentFiledData(CtSaveAttachmentFieldSetValueRequest request, List<Map<String, Object>> attachmentFiledMapList, CtSaveContext context) {
        // The field's alias names the table that links bill rows to attachments; without it no
        // cleanup is done.
        String attFieldTableName = request.getTargetAttachmentProp().getAlias();
        if(StringUtils.isBlank(attFieldTableName)) return;
        String tgtEntityNum = context.getCtSaveArgs().gettEntityKey();
        // Loads the current target bill to find its existing attachments; if the bill is absent
        // there is nothing to remove.
        DynamicObject tgtBillObj = BusinessDataServiceHelper.loadSingleFromCache(request.getTargetBillId(), tgtEntityNum);
        if(tgtBillObj == null) return;
        AttachmentProp attachmentProp = request.getTargetAttachmentProp();
        List<Object> attFieldPkList = new ArrayList<>();
        Set<String> attUrlSet = new HashSet<>();
        Set<Object> attBaseSet = new HashSet<>();

        // A field on a subentry is reached through each entry row and then each subentry row. A
        // field on an entry is reached through each entry row. Otherwise the field sits on the
        // bill header.
        if(attachmentProp.getParent() instanceof SubEntryType) {
            DynamicObjectCollection entryEntityCol = tgtBillObj.getDynamicObjectCollection(attachmentProp.getParent().getParent().getName());
            for (DynamicObject entryRowDynObj : entryEntityCol) {
                DynamicObjectCollection subEntryEntityCol = entryRowDynObj.getDynamicObjectCollection(attachmentProp.getParent().getName());
                for (DynamicObject subEntryRowDynObj : subEntryEntityCol) {
                    collectAttFieldRemoveInfo(subEntryRowDynObj, attachmentProp, attFieldPkList, attUrlSet, attBaseSet);
                }
            }
        } else if(attachmentProp.getParent() instanceof EntryType) {
            DynamicObjectCollection entryEntityCol = tgtBillObj.getDynamicObjectCollection(attachmentProp.getParent().getName());
            for (DynamicObject entryRowDynObj : entryEntityCol) {
                collectAttFieldRemoveInfo(entryRowDynObj, attachmentProp, attFieldPkList, attUrlSet, attBaseSet);
            }
        } else {
            collectAttFieldRemoveInfo(tgtBillObj, attachmentProp, attFieldPkList, attUrlSet, attBaseSet);
        }

        // Deletes the link rows first, then the bd_attachment rows, then the files, each step only
        // when it collected something.
        if(CollectionUtils.isNotEmpty(attFieldPkList)) {
            removeRelateTable(tgtEntityNum, attFieldTableName, attFieldPkList);
        }

        if(CollectionUtils.isNotEmpty(attBaseSet)) {
            DeleteServiceHelper.delete("bd_attachment", new QFilter[]{new QFilter("id", "in", attBaseSet)});
        }

        // As with panels, file errors are logged, and the first failure ends the remaining
        // deletions.
        try {
            //删除文件
            if(CollectionUtils.isNotEmpty(attUrlSet)) {
                for(String url : attUrlSet) {
                    FileServiceFactory.getAttachmentFileService().delete(url);
                }
            }
        }catch (Exception e) {
            log.error("remove att error : " + e);
        }
    }

    /**
     * 收集移除附件字段的信息
     * @param tgtBillObj 目标单据
     * @param attachmentProp  附件字段元数据
     * @param attFieldPkList 待清理的单据集合
     * @param attUrlSet 待删除的附件URL
     * @param attBaseSet 待删除的附件基础资料ID
     */
    private static void collectAttFieldRemoveInfo(DynamicObject tgtBillObj, AttachmentProp attachmentProp, List<Object> attFieldPkList, Set<String> attUrlSet, Set<Object> attBaseSet) {
        // For a multi-basedata value, records for each element its link-row pk, the url of the
        // referenced attachment and the attachment id. Any other value type adds nothing.
        Object attachmentCollection = attachmentProp.getValue(tgtBillObj);
        if(attachmentCollection instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection attachmentDynCollection = (MulBasedataDynamicObjectCollection) attachmentCollection;
            for (DynamicObject attDynObj : attachmentDynCollection) {
                attFieldPkList.add(attDynObj.getPkValue());
                attUrlSet.add(attDynObj.getDynamicObject("fbasedataid").getString("url"));
                attBaseSet.add(attDynObj.get("fbasedataid_id"));
            }
        }
    }

    /**
     * Builds DELETE FROM table WHERE FPKID in ( ... ) with one bound BIGINT parameter per pk; for
     * two pks the list becomes ( ?,  ?  ) once the last comma is removed. The list must be
     * non-empty, as the caller checks, because otherwise there is no comma to remove.
     */
    private static void removeRelateTable(String formId, String tableName, List<Object> attFieldPkList) {
        SqlParameter[] sqlParams = new SqlParameter[attFieldPkList.size()];
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE FPKID in ( ");
        for (int i = 0; i < attFieldPkList.size(); i++) {
            sql.append(" ?, ");
            sqlParams[i] = new SqlParameter(":FPKID", java.sql.Types.BIGINT, attFieldPkList.get(i));
        }
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(" ) ");
        executeDeleteSql(formId, sql.toString(), sqlParams);
    }

    private static void executeDeleteSql(String formId, String sql, SqlParameter[] sqlParams) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        // Executes the delete on the database route of entity formId.
        DBRoute dBRoute = new DBRoute(type.getDBRouteKey());
        DB.execute(dBRoute, sql, sqlParams);
    }

}
