/*
 * Converts a batch of incoming sync rows (CtDataEntity) into target bill data packages and hands
 * them to the save result manager with their link records. doAction runs initVar first, then draws
 * one shared CtDrawDataModel per row. For each row it picks a header in one of three ways: in
 * forward sync, a cover row reuses an existing bill and any other row gets a new bill, set up with
 * main org, bill type and a cached blank template; in other syncs, a bare object takes its id from
 * the link data. Header fields are then mapped onto the header, and in forward sync the entries
 * are rebuilt recursively, gathering bill-level CtBillLk and row-level CtBillTcLk links as they
 * go. After the loop come the deferred batch lookups, the removal of bills that failed, and the
 * before-save plugin event. The surviving bills and links are stored on the result manager.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillLayoutSchemeService;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkEntryType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.CtBillTypeMapParser;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.constants.SyncNodeEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillTcLk;
import kd.bos.entity.ctbotp.plugin.save.args.AfterBatchSetBaseDataEventArg;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleVer;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.business.datamodel.CtBillDefValueProvider;
import kd.bos.service.ctbotp.business.datamodel.CtBillTypeDefValueProvider;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;
import kd.bos.service.ctbotp.helper.CtTrackerTypes;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.service.ctbotp.save.mapping.ICtSaveMappingField;
import kd.bos.service.ctbotp.save.org.CtSaveSetMainOrgManager;
import kd.bos.service.ctbotp.utils.CtBillInfoUtils;
import kd.bos.service.metadata.CtBOTPMetadataReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * One instance handles one save batch. Its fields are filled in initVar and then shared by every
 * row of the loop in doAction, so the methods below assume initVar has already run.
 */
public class CtConvertToDynamicObAction extends AbstractCtSaveAction {

    private static final Log log = LogFactory.getLog(CtConvertToDynamicObAction.class);

    // 模型上下文变量：默认单据类型ID
    private static final String DEFAULT_BILLTYPE_ID = "DEFAULT_BILLTYPE_ID";

    /**
     * Prefix of the thread-cache key for blank templates; getBlankDataEntity appends the target
     * entity name and the "org_billtype" key to it.
     */
    private static final String THREAD_CACHE_KEY_BLANK_DATAENTITY = "botp_blank_dataentity";

    /**
     * Blank templates for this instance, keyed "mainOrgId_billTypeId". Values come from the thread
     * cache and are only ever cloned, never handed out directly.
     */
    private Map<String, DynamicObject> blankDataEntitys = new HashMap<>();

    // 链接数据
    private CtLinkEntityMap linkEntityMap = null;

    /**
     * Taken from the result manager in initVar. The field mappers queue their deferred lookups
     * here, and doBatchRequest executes them once for the whole batch.
     */
    private CtSaveBatchRequestManager batchRequestManager;

    /**
     * Created in initVar and reused for every row. Each row either creates new data in it or draws
     * an existing header into it, so state left by one row must be cleared before the next.
     */
    protected CtDrawDataModel modelProxy;
    private BillEntityType targetMainType = null;
    private MainOrgProp mainOrgProp = null;
    private Long defOrgId = null;
    /**
     * Table id of the target main table, loaded once in initVar and stamped as tTableId on every
     * bill-level link built by collectLinks.
     */
    private Long tTableId;

    private ICtBuildDetailReport buildReport = null;

    // 单据类型字段映射
    private ICtMappingField mappingBillType = null;

    // 根据单据类型值，获取单据类型实体
    private ICtGetValueMode srcBillTypeReader = null;

    /**
     * First BillTypeProp found on the target type. When it is null the target has no bill type
     * field, and setBillType only chooses a layout scheme.
     */
    private BillTypeProp billTypeProp = null;

    // 所有目标单单据类型实体
    private Map<Object, DynamicObject> targetBillTypeObjs = null;

    // 根据策略和源单单据类型数据，转换出目标单的单据类型ID
    private CtBillTypeMapParser billTypeMapParser = null;

    // 链接数据类型
    private IDataEntityType billLinkType;

    // 待同步数据
    private List<CtDataEntity> ctDataEntities;

    /**
     * Compared with SyncTypeEnum.FORWARD. Forward sync builds full bills with entries; any other
     * value builds bare headers whose ids come from the link data.
     */
    private String syncType;

    /**
     * Primary key of the rule version in use, written onto every CtBillTcLk built by collectTcLks.
     */
    private Long ruleVerPkId;

    public final static String ConvExtDataKey_IsNewEntity = "isNewEntity";

    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";


    // 所有反写覆盖的目标单

    private Map<Object, DynamicObject> coverDynamicObject = new HashMap<>(8);

    /**
     * Built last in initVar because it needs modelProxy, mainOrgProp and the result manager to
     * exist already.
     */
    private CtSaveSetMainOrgManager setMainOrgManager;

    /**
     * Order matters here: the batch manager is set up first, and the model is created before
     * setMainOrgManager, which keeps a reference to it. mainOrgProp stays null when the target
     * declares no main org.
     */
    private void initVar() {
        batchRequestManager = this.resultManager.getBatchRequestManager();
        batchRequestManager.setCtSaveResultManager(resultManager);
        batchRequestManager.initialize(context, resultManager);
        // Looks up the main table definition by target entity name; its id becomes tTableId on
        // bill links.
        TableDefine tableDefine = CtConvertMetaServiceHelper.loadMainTableDefine(context.getTargetMainType().getName());
        tTableId = tableDefine.getTableId();
        targetMainType = context.getTargetMainType();
        if (!StringUtils.isBlank(context.getTargetMainType().getMainOrg())) {
            mainOrgProp = (MainOrgProp) targetMainType.getProperty(targetMainType.getMainOrg());
        }
        // The break keeps only the first BillTypeProp; any later bill type properties are ignored.
        for (IDataEntityProperty property : targetMainType.getProperties()) {
            if (property instanceof BillTypeProp) {
                billTypeProp = (BillTypeProp) property;
                break;
            }
        }
        billLinkType = OrmUtils.getDataEntityType(CtBillLk.class);

        billTypeMapParser = new CtBillTypeMapParser();
        // Loaded once per action, so setBillType and getEnabledBillTypeId check bill types against
        // this snapshot rather than querying per row.
        targetBillTypeObjs = loadBillTypeObjs();

        ctDataEntities = this.context.getCtSaveArgs().getData();
        syncType = this.context.getCtSaveArgs().getSyncType();
        // Needs a rule id from the save args; the version and extension version ids are passed on
        // as strings, or as null when absent.
        ruleVerPkId = getRuleVerPkId(context.getCtSaveArgs());
        modelProxy = createDataModel(); //此时modelProxy已经有值了
        setMainOrgManager = new CtSaveSetMainOrgManager(context, resultManager, mainOrgProp, modelProxy, defOrgId, buildReport);

    }

    /**
     * Resolves the rule version by rule id plus optional version ids and returns its pk. For
     * example, ruleVerId 5 is passed as "5", and a null ruleExtVerId as null.
     */
    private Long getRuleVerPkId(CtSaveArgs args) {
        CtConvertRuleVer ruleVer = CtBOTPMetadataReader.loadCtConvertRuleByVerId(
                args.getRuleId(),
                args.getRuleVerId() == null ? null : String.valueOf(args.getRuleVerId()),
                args.getRuleExtVerId() == null ? null : String.valueOf(args.getRuleExtVerId()));
        return ruleVer.getFid();
    }

    public CtConvertToDynamicObAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    // 创建一个动态模型
    private CtDrawDataModel createDataModel() {
        // The service map starts empty. setBillType and setLayoutScheme register IDefValueProvider
        // services later, per row.
        Map<Class<?>, Object> services = new HashMap<>();
        String targetEntityNumber = this.context.getCtSaveArgs().gettEntityKey();
        // A random page id gives each action its own model instance.
        String pageId = UUID.randomUUID().toString();
        CtDrawDataModel model = new CtDrawDataModel(targetEntityNumber, pageId, services);
        return model;
    }

    /**
     * Main flow: init, per-row header selection and mapping, batch lookups, failure filtering, the
     * plugin event, and then the hand-off to resultManager. A row that fails is reported against
     * its source bill ids and skipped with continue, so it never reaches dynamicObjects.
     */
    @Override
    protected void doAction() {
        super.doAction();
        // Must run before anything below, since every field used in the loop is set there.
        initVar();
        // 数据包
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // 链接单集合
        List<CtBillLk> ctBillLks = new ArrayList<>();

        // 数据包构建之前，调用构造之前事件接口
        BeforeFieldMappingEventArgs beforeFieldMappingEventArgs = new BeforeFieldMappingEventArgs(ctDataEntities);
        // Fired before the model starts initialising, so plugins see the rows before any mapping
        // happens.
        this.context.getPlugInProxy().firebeBoreFieldMapping(beforeFieldMappingEventArgs);

        // 标记ctDrawModel模型开始初始化
        modelProxy.beginInit();
        // id -- dataobject
        collectCoverBill(ctDataEntities);
        // 国际化
        String notFoundMsg = ResManager.loadKDString("反写覆盖时通过id找不到目标单数据。", "CtConvertToDynamicObAction_1", BOS_MSERVICE_OPERATION);
        // Messages are loaded once, outside the loop, and reused for every row.
        String notSaveStatusMsg = ResManager.loadKDString("非暂存状态的单据不能镜像更新。", "CtConvertToDynamicObAction_2", BOS_MSERVICE_OPERATION);
        String failCreateDataMsg = ResManager.loadKDString("创建目标单数据包失败。", "CtConvertToDynamicObAction_3", BOS_MSERVICE_OPERATION);
        String logOrgMsg = ResManager.loadKDString("创建数据包之后获取数据包中组织：%s", "CtConvertToDynamicObAction_4", BOS_MSERVICE_OPERATION);
        String failCreateOrgMsg = ResManager.loadKDString("目标单主组织赋值失败。", "CtConvertToDynamicObAction_5", BOS_MSERVICE_OPERATION);
        // 循环处理每一行
        for (CtDataEntity ctDataEntity : ctDataEntities) {
            // 1.创建单据头
            DynamicObject headObj = null;
            // Ends up as the target pk and is recorded in billMaps under sBillId once the row is
            // complete.
            Object id = null;
            Long sBillId = null;
            // Forward sync splits cover rows, which reuse an existing bill, from rows that get a
            // new bill.
            if (SyncTypeEnum.FORWARD.getValue().equals(syncType)) {
                if (ctDataEntity.isConver()) {
                    // The cover bill was not returned by collectCoverBill's batch load. The error
                    // is written against every source bill id of the row.
                    if (!coverDynamicObject.containsKey(ctDataEntity.getId())) {
                        addErrorMsg(resultManager, ctDataEntity, notFoundMsg);
                        continue;
                    }
                    // 判断是否是暂存状态
                    if (!CtBillInfoUtils.isSaveStatusBill(coverDynamicObject.get(ctDataEntity.getId()))) {
                        // Only bills still in save (draft) status may be overwritten; other
                        // statuses fail the row.
                        addErrorMsg(resultManager, ctDataEntity, notSaveStatusMsg);
                        continue;
                    }
                    // The loaded bill becomes the header and keeps its own pk.
                    headObj = coverDynamicObject.get(ctDataEntity.getId());
                    id = headObj.getPkValue();
                } else {
                    // 创建数据包
                    StringBuilder errMessage = new StringBuilder();
                    // If createNewData filled errMessage, that text is reported; otherwise the
                    // generic creation failure message is.
                    if (!createNewData(ctDataEntity,errMessage)) {
                        String createFailMsg = failCreateDataMsg;
                        if (StringUtils.isNotBlank(errMessage.toString())) {
                            createFailMsg = errMessage.toString();
                        }
                        addErrorMsg(resultManager, ctDataEntity, createFailMsg);
                        continue;
                    }
                    // After createNewData succeeds, the model holds the new header built from the
                    // cloned blank template.
                    headObj = modelProxy.getDataEntity();
                    // 校验主组织
                    if (StringUtils.isNotBlank(context.getTargetMainType().getMainOrg()) && headObj != null) {
                        // The org id is read as "<mainOrg>_id"; a main org field named "org" is
                        // read as "org_id". A null or 0 value means no org was assigned, and the
                        // row fails.
                        Long mainOrgId = headObj.getLong(context.getTargetMainType().getMainOrg() + "_id");
                        if (mainOrgId == null || mainOrgId == 0) {
                            log.info(String.format(logOrgMsg, mainOrgId));
                            addErrorMsg(resultManager, ctDataEntity, failCreateOrgMsg);
                            continue;
                        }
                    }
                    // 目标单据ID与源数据ID保持一致
                    id = genTargetBillId(context.getTargetMainType(), headObj, ctDataEntity.getId());
                }
            } else {
                // 生成目标单，填充数据
                headObj = new DynamicObject(targetMainType);
                // 生成链接数据
                CtBillLk ctBillLk = genCtBillLk(ctDataEntity);
                // Non-forward sync takes the target id from the tBillId of the first billhead_lk
                // row.
                id = ctBillLk.getTBillId();
                // The source bill id also comes from the link row; it later keys this bill in
                // billMaps.
                sBillId = ctBillLk.getSBillId();
                // Maps the target id to the set of source ids stored under the row's own id, so
                // filterFail can trace a target failure back to its source bills.
                context.getBillIdMaps().put(ctBillLk.getTBillId(), context.getBillIdMaps().get(ctDataEntity.getId()));
                // 生成单据头内码
                setTargetBillId(context.getTargetMainType(), headObj, ctBillLk.getTBillId());
            }
            // 正向同步时收集链接数据
            if (SyncTypeEnum.FORWARD.getValue().equals(context.getCtSaveArgs().getSyncType()) && headObj != null) {
                // Builds one CtBillLk per billhead_lk row and returns the last sBillId found. The
                // pk is parsed through toString, so it must be numeric.
                sBillId = collectLinks(ctBillLks, ctDataEntity, Long.parseLong(headObj.getPkValue().toString()));
            }
            if (StringUtils.isNotBlank(context.getTargetMainType().getMainOrg()) && headObj != null) {
                // Logs the org before mapping, for comparison with the value logged after mapping.
                log.info("字段映射之前获取数据包中组织：" + headObj.getString(context.getTargetMainType().getMainOrg() + "_id"));
            }

            // 标记模型开始渲染
            modelProxy.draw(headObj);

            // 删除分录
            if (SyncTypeEnum.FORWARD.getValue().equals(syncType)) {
                // Clears all entry and sub-entry rows so that a cover bill rebuilds its entries
                // rather than appending to the old ones.
                deleteEntityRows();
            }

            // 2.构造实体数据
            for (CtDataEntityField ctDataEntityField : ctDataEntity.getFields()) {
                // Each top-level field gets its own mapper. The mapper writes onto the header
                // directly or queues a lookup in batchRequestManager for doBatchRequest.
                ICtSaveMappingField iCtSaveMappingField = ICtSaveMappingField.create(context, ctDataEntityField);
                iCtSaveMappingField.calcAndMappingValue(headObj, ctDataEntityField.getValue(), batchRequestManager);
            }


            if (StringUtils.isNotBlank(context.getTargetMainType().getMainOrg()) && headObj != null) {
                log.info("字段映射之后获取数据包中组织：" + headObj.getString(context.getTargetMainType().getMainOrg() + "_id"));
            }
            // 正向同步时创建分录
            if (SyncTypeEnum.FORWARD.getValue().equals(syncType)) {
                // Uses the target entity name as the parent key, so header-level entry links
                // arrive under "<targetName>_lk". The header id is the row id at this level.
                createClildEntity(context.getTargetMainType().getName(), headObj, ctDataEntity, id);
            }
            // 表头创建完之后
            dynamicObjects.add(headObj);
            // 收集目标单
            context.getBillMaps().put(sBillId, (Long)id);
        }
        // 标记模型初始化结束
        modelProxy.endInit();


        // 批量处理配置
        doBatchRequest(dynamicObjects);
        // Only the first bill's org is logged, as a sample after the batch lookups.
        if (StringUtils.isNotBlank(context.getTargetMainType().getMainOrg()) && CollectionUtils.isNotEmpty(dynamicObjects)) {
            log.info("批量处理之后数据包中组织1：" + dynamicObjects.get(0).getString(context.getTargetMainType().getMainOrg() + "_id"));
        }
        // 过滤异常数据
        filterFail(dynamicObjects, ctBillLks);

        // 保存前事件
        BeforeSaveEventArgs beforeEventArgs = new BeforeSaveEventArgs(dynamicObjects);
        // Plugins may replace the list, so it is read back from the event args on the next line.
        context.getPlugInProxy().fireBeforeSave(beforeEventArgs);
        dynamicObjects = beforeEventArgs.getDynamicObjects();
        // 保存结果管理类中
        resultManager.setCtBillLks(ctBillLks);
        resultManager.setTargetDataObjects(dynamicObjects);
    }

    /**
     * Gathers the sBillId of every billhead_lk row that has fields, so a single failure can be
     * reported against all of a row's source bills.
     */
    private List<Long> getSBillIds(CtDataEntity ctDataEntity) {
        List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
        List<Long> billIds = new ArrayList<>();
        for (CtDataEntity ctLink : ctDataEntities) {
            if (CollectionUtils.isEmpty(ctLink.getFields())) {
                continue;
            }
            for (CtDataEntityField ctDataEntityField : ctLink.getFields()) {
                if ("sBillId".equals(ctDataEntityField.getName())) {
                    // Every field named sBillId adds an id, so a link row carrying two such fields
                    // adds two.
                    Long sBillId = Long.valueOf(ctDataEntityField.getValue().getValue());
                    billIds.add(sBillId);
                }
            }
        }
        return billIds;
    }

    /**
     * Loads all cover bills through the model in one batch call and replaces the map. An id that
     * is not found is simply absent, which doAction reports as notFoundMsg.
     */
    private void collectCoverBill(List<CtDataEntity> ctDataEntities) {
        List<Long> ids = new ArrayList<>(16);
        for (CtDataEntity ctDataEntity : ctDataEntities) {
            if (ctDataEntity.isConver()) {
                ids.add(ctDataEntity.getId());
            }
        }
        Map<Object, DynamicObject> coverDynamicObject = modelProxy.loadReferenceDataBatch(targetMainType, ids.toArray(new Object[0]));
        this.coverDynamicObject = coverDynamicObject;
    }


    /**
     * Writes msg into the reporter's failIds under each source bill id. A row without link rows
     * records nothing.
     */
    private void addErrorMsg(CtSaveResultManager resultManager, CtDataEntity ctDataEntity, String msg) {
        List<Long> sBillIds = getSBillIds(ctDataEntity);
        for (Long id : sBillIds) {
            resultManager.getReporter().getFailIds().put(id, msg);
        }
    }

    /**
     * Removes bills the target reporter marks as failed, together with their CtBillLk entries. It
     * then copies each failure back to the source ids found in billIdMaps. For example, if target
     * 1001 failed and billIdMaps holds 1001 → {11, 12}, source bills 11 and 12 get the same
     * message.
     */
    private void filterFail(List<DynamicObject> dynamicObjects, List<CtBillLk> ctBillLks) {
        // 数据包对象初始化失败
        CtReportManager targetReporter = batchRequestManager.getCtSaveResultManager().getTargetReporter();
        // Nothing is removed when there is no target reporter or no failures, but the link list is
        // still stored at the end.
        if (targetReporter != null && MapUtils.isNotEmpty(targetReporter.getFailIds())) {
            Iterator<DynamicObject> iterator = dynamicObjects.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                Object id = dynamicObject.getPkValue();
                // failIds are keyed by target pk, matched against each bill's pk value.
                if (targetReporter.getFailIds().containsKey(id)) {
                    iterator.remove();
                    if (CollectionUtils.isNotEmpty(ctBillLks)) {
                        // Drops every link whose tBillId is the failed bill, so no link points at
                        // an unsaved bill.
                        ctBillLks.removeIf(billLk -> Objects.equals(billLk.getTBillId(), id));
                    }
                }
            }
            // 回写原单失败信息
            CtReportManager ctReportManager = batchRequestManager.getCtSaveResultManager().getReporter();
            for (Map.Entry<Long, String> entry : targetReporter.getFailIds().entrySet()) {
                if (MapUtils.isNotEmpty(context.getBillIdMaps())) {
                    Set<Long> sIds = context.getBillIdMaps().get(entry.getKey());
                    for (Long id : sIds) {
                        String errorMsg = entry.getValue();
                        ctReportManager.getFailIds().put(id, errorMsg);
                    }
                }
            }


        }
        // Sets the filtered links on the batch manager's result manager; doAction later sets them
        // on resultManager as well.
        this.batchRequestManager.getCtSaveResultManager().setCtBillLks(ctBillLks);
    }

    /**
     * Returns a mapper for the incoming field whose name equals the target's main org key. It
     * returns null when the target has no main org or the row lacks that field. The mapper is not
     * executed here; setMainOrgManager decides how to apply it.
     */
    private ICtSaveMappingField getMainOrgMapping(CtDataEntity ctDataEntity) {
        ICtSaveMappingField ctSaveMappingField = null;
        for (CtDataEntityField ctDataEntityField : ctDataEntity.getFields()) {
            if (StringUtils.isBlank(context.getTargetMainType().getMainOrg())) {
                return null;
            }
            if (context.getTargetMainType().getMainOrg().equals(ctDataEntityField.getName())) {
                ctSaveMappingField =  ICtSaveMappingField.create(context, ctDataEntityField);
                return ctSaveMappingField;
            }
        }
        return null;
    }


    /**
     * Builds one CtBillLk per billhead_lk row. The source side comes from the row's fields, and
     * the target side from this bill, the target table and the current request's account and
     * tenant. A row without fields still yields a link carrying only target values. With rows
     * holding sBillId 11 and 12, two links are added and 12 is returned.
     */
    private Long collectLinks(List<CtBillLk> ctBillLks, CtDataEntity ctDataEntity, Long tBillId) {
        List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
        Long sbillId = null;
        for (CtDataEntity ctLink : ctDataEntities) {
            CtBillLk ctBillLk = new CtBillLk();
            if (CollectionUtils.isNotEmpty(ctLink.getFields())) {
                for (CtDataEntityField ctDataEntityField : ctLink.getFields()) {
                    switch (ctDataEntityField.getName()) {
                        case "sBillId":
                            // Parsed through String.valueOf, so the raw value may be a number or a
                            // numeric string.
                            Long sBillId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctBillLk.setSBillId(sBillId);
                            sbillId = sBillId;
                            break;
                        case "sTenantCode":
                            ctBillLk.setsTenantCode(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sAccountId":
                            ctBillLk.setsAccountId(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sEntityKey":
                            ctBillLk.setsEntityKey(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sTableId":
                            ctBillLk.setSTableId(Long.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                    }
                }
            }

            // Target-side values are set after the field loop, so incoming fields cannot override
            // them.
            ctBillLk.setTBillId(tBillId);
            ctBillLk.settEntityKey(context.getTargetMainType().getName());
            ctBillLk.setTTableId(tTableId);
            ctBillLk.settAccountId(RequestContext.get().getAccountId());
            ctBillLk.settTenantCode(RequestContext.get().getTenantId());
            ctBillLks.add(ctBillLk);
        }
        return sbillId;

    }

    private void splitErrorInfoByBill(Set<Object> pkIds, OperationResult saveResult, List<IOperateInfo> opFailInfos,
                                      Map<Object, List<IOperateInfo>> billErrors) {
        if (saveResult.getSuccessPkIds() != null && saveResult.getSuccessPkIds().isEmpty()
                && StringUtils.isNotBlank(saveResult.getMessage())) {

            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(saveResult.getMessage());
            opFailInfos.add(errInfo);
        }
        for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
            Object pkValue = info.getPkValue();
            if (!pkIds.contains(pkValue)) {
                opFailInfos.add(info);
            } else {
                if (!billErrors.containsKey(pkValue)) {
                    billErrors.put(pkValue, new ArrayList<>());
                }
                billErrors.get(pkValue).add(info);
            }
        }

        if (opFailInfos.isEmpty()) {
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(ResManager.loadKDString("未知原因导致的保存失败。", "CtConvertToDynamicObAction_6", BOS_MSERVICE_OPERATION));
            opFailInfos.add(errInfo);
        }

    }

    /**
     * 递归创建分录
     *
     * @param parentEntityKey 父级实体KEY
     * @param headObj         单据头数据包
     * @param ctDataEntity    分录数据
     * @param tid             当前数据ID
     */

    private void createClildEntity(String parentEntityKey, DynamicObject headObj, CtDataEntity ctDataEntity, Object tid) {
        // No child data means there is nothing to build below this level.
        if (ctDataEntity == null || ctDataEntity.getChildEntitys() == null || ctDataEntity.getChildEntitys().size() == 0) {
            return;
        }
        // Each child key is handled one of three ways: "billhead_lk" is skipped, "<parent>_lk"
        // becomes row links, and any other key becomes entry rows.
        for (Map.Entry<String, List<CtDataEntity>> dataMap : ctDataEntity.getChildEntitys().entrySet()) {
            String entryKey = dataMap.getKey(); //分录KEY
            List<CtDataEntity> ctDataEntities = dataMap.getValue(); // 分录行数据
            if (CollectionUtils.isEmpty(ctDataEntities)) {
                continue;
            }
            if ("billhead_lk".equals(entryKey)) {
                // 主单据链接，不做处理
                continue;
            }
            // For a parent key "pur_order", row links arrive under "pur_order_lk".
            String lkKey = parentEntityKey + "_lk";
            if (lkKey.equals(entryKey)) {
                // Row links record the bill pk and tid, which is the row id of the parent, or the
                // header id at the top level.
                List<CtBillTcLk> ctBillTcLks = collectTcLks(ctDataEntities, headObj.getPkValue(), tid);
                if (CollectionUtils.isNotEmpty(ctBillTcLks)) {
                    resultManager.getTcLks().addAll(ctBillTcLks);
                }
                continue;
            }

            // Rows are matched by position: data row i fills model row i, so the model must have
            // at least count rows.
            int count = ctDataEntities.size();
            // 批量创建分录
            batchCreateNewEntryRow(entryKey, count);

            // 批量生成分录ID
            long[] ids = DB.genGlobalLongIds(count);

            // 循环为每行赋值
            int rowIndex = 0;
            // Each row receives a fresh global id, which is written both onto the model row and
            // onto the incoming entity so that its children and link records use the same id.
            for (CtDataEntity entryDataEntity : ctDataEntities) {
                // 定位到对应分录当前行
                DynamicObject entryObj = modelProxy.getEntryEntity(entryKey, rowIndex);
                // 批量设置分录数据ID
                ISimpleProperty primaryKey = entryObj.getDataEntityType().getPrimaryKey();
                long entryId = ids[rowIndex];
                entryDataEntity.setId(entryId);
                // Setting the pk on the model row makes it the entry id that later row links point
                // to.
                entryObj.set(primaryKey, entryId);

                // 设置对应分录数据
                for (CtDataEntityField ctDataEntityField : entryDataEntity.getFields()) {
                    ICtSaveMappingField iCtSaveMappingField = ICtSaveMappingField.create(context, ctDataEntityField);
                    iCtSaveMappingField.calcAndMappingValue(entryObj, ctDataEntityField.getValue(), batchRequestManager);
                }
                // 处理分录子级分录
                createClildSubEntry(entryKey, headObj, rowIndex, entryDataEntity, entryId);
                // Advanced only after the sub-entries are built, because createClildSubEntry uses
                // this index to locate the parent row.
                rowIndex++;
            }
        }
    }

    /**
     * 删除实体数据行
     */
    private void deleteEntityRows() {
        // 删除需要重新生成的分录和子分录
        Map<String, EntityType> entityTypeMap = modelProxy.getDataEntityType().getAllEntities();
        // Walks every entity of the target type except the bill itself and deletes the rows of any
        // entry or sub-entry that currently has some.
        for (EntityType entityType : entityTypeMap.values()) {
            // 实体本身不需要删除行
            if (entityType instanceof BillEntityType) {
                // The header entity has no rows to delete.
                continue;
            }
            DynamicObjectCollection dynamicObjects = modelProxy.getEntryEntity(entityType.getName());
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            if (entityType instanceof SubEntryType) {
                modelProxy.deleteEntryData(entityType.getName());
            } else if (entityType instanceof EntryType) {
                modelProxy.deleteEntryData(entityType.getName());
            }
        }
    }

    /**
     * 收集分录层次的关联数据
     *
     * @param ctDataEntities
     * @return
     */

    private List<CtBillTcLk> collectTcLks(List<CtDataEntity> ctDataEntities, Object id, Object tId) {
        // id is the target bill pk and tId the id of the row the links belong to. A link row
        // without fields yields no record.
        List<CtBillTcLk> ctBillTcLks = new ArrayList<>(16);
        for (CtDataEntity ctLink : ctDataEntities) {
            CtBillTcLk ctBillTcLk = new CtBillTcLk();
            if (CollectionUtils.isNotEmpty(ctLink.getFields())) {
                // Table ids are resolved per link row and keyed by entity key, then used below for
                // tTableId and tLkTableId.
                Map<String, Long> tableIdMap = new HashMap<>(16);
                for (CtDataEntityField ctDataEntityField : ctLink.getFields()) {
                    switch (ctDataEntityField.getName()) {
                        case "sTenantCode":
                            ctBillTcLk.setsTenantCode(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sAccountId":
                            ctBillTcLk.setsAccountId(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sEntityKey":
                            ctBillTcLk.setsEntityKey(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sTableId":
                            ctBillTcLk.setsTableId(Long.parseLong(String.valueOf(ctDataEntityField.getValue().getValue())));
                            break;
                        case "sLkEntityKey":
                            ctBillTcLk.setsLkEntityKey(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sLkTableId":
                            Long sLkTableId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctBillTcLk.setsLkTableId(sLkTableId);
                            break;
                        case "sBillId":
                            Long sBillId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctBillTcLk.setsBillId(sBillId);
                            break;
                        case "sId":
                            Long sId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctBillTcLk.setsId(sId);
                            break;
                        case "tTenantCode":
                            ctBillTcLk.settTenantCode(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "tAccountId":
                            ctBillTcLk.settAccountId(String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "tEntityKey":
                            String tEntityKey = String.valueOf(ctDataEntityField.getValue().getValue());
                            ctBillTcLk.settEntityKey(tEntityKey);
                            if (!tableIdMap.containsKey(tEntityKey)) {
                                TableDefine tableDefine = EntityMetadataCache.loadTableDefine(context.getTargetMainType().getName(),
                                        context.getTargetMainType().getName());
                                tableIdMap.put(tEntityKey, tableDefine.getTableId());
                            }
                            break;
                        case "tLkEntityKey":
                            String tLkEntityKey = String.valueOf(ctDataEntityField.getValue().getValue());
                            ctBillTcLk.settLkEntityKey(String.valueOf(ctDataEntityField.getValue().getValue()));
                            if (!tableIdMap.containsKey(tLkEntityKey)) {
                                // Loads the table of the linked target entity within the target
                                // main type, caching it by entity key.
                                TableDefine loadTableDefine = EntityMetadataCache.loadTableDefine(context.getTargetMainType().getName(), tLkEntityKey);
                                tableIdMap.put(tLkEntityKey, loadTableDefine.getTableId());
                            }
                            break;
                        case "tId":
                            // The incoming tId value is ignored; the row id passed in is used
                            // instead.
                            ctBillTcLk.settId((Long)tId);
                            break;
                        // Incoming table ids are ignored here; they are derived from tableIdMap
                        // after the loop.
                        case "tTableId":
                            break;
                        case "tLkTableId":
                            break;
                    }
                }

                // These target values are set after the loop, so they apply whatever order the
                // fields arrive in.
                ctBillTcLk.settBillId((Long)id);
                ctBillTcLk.settId((Long)tId);
                ctBillTcLk.settTableId(tableIdMap.get(ctBillTcLk.gettEntityKey()));
                ctBillTcLk.settLkTableId(tableIdMap.get(ctBillTcLk.gettLkEntityKey()));
                // The sync model follows the rule: MIRROR when mirror sync is on, NORMAL
                // otherwise.
                boolean isMirrorSync = context.getRule().isMirrorSync();
                if (isMirrorSync) {
                    ctBillTcLk.setSyncModel(SyncModelEnum.MIRROR.getValue());
                } else {
                    ctBillTcLk.setSyncModel(SyncModelEnum.NORMAL.getValue());
                }
                // Ties each row link to the rule version resolved in initVar.
                ctBillTcLk.setRuleVerPkId(ruleVerPkId);
                ctBillTcLks.add(ctBillTcLk);
            }
        }
        return ctBillTcLks;
    }

    private List<DynamicObject> collectTcLkDynamics(List<CtDataEntity> ctDataEntities, Object tId) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        CtTrackerTypes ctTrackerTypes = CtTrackerTypes.buildTrackerTypes(context.getTargetMainType());

        for (CtDataEntity ctLink : ctDataEntities) {
            DynamicObject row = new DynamicObject(ctTrackerTypes.getEntryTrackerType());
            boolean isMirrorSync = context.getRule().isMirrorSync();
            if (isMirrorSync) {
                row.set("syncModel", SyncModelEnum.MIRROR.getValue());
            } else {
                row.set("syncModel", SyncModelEnum.NORMAL.getValue());
            }
            if (CollectionUtils.isNotEmpty(ctLink.getFields())) {
                for (CtDataEntityField ctDataEntityField : ctLink.getFields()) {
                    switch (ctDataEntityField.getName()) {
                        case "sTenantCode":
                            ctTrackerTypes.getTc_sTenantCodeProp().setValueFast(row, String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sAccountId":
                            ctTrackerTypes.getTc_sAccountIdProp().setValueFast(row, String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sEntityKey":
                            ctTrackerTypes.getTc_sEntityKeyProp().setValueFast(row, String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sLkEntityKey":
                            ctTrackerTypes.getTc_sLkEntityKeyProp().setValueFast(row, String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "sLkTableId":
                            Long sLkTableId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctTrackerTypes.getTc_sLkTableIdProp().setValueFast(row, sLkTableId);
                            break;
                        case "sBillId":
                            Long sBillId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctTrackerTypes.getTC_sBillIdProp().setValueFast(row, sBillId);
                            break;
                        case "sId":
                            Long sId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctTrackerTypes.getTC_sIdProp().setValueFast(row, sId);
                            break;
                        case "tTenantCode":
                            ctTrackerTypes.getTc_tTenantCodeProp().setValueFast(row, String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "tEntityKey":
                            ctTrackerTypes.getTc_tEntityKeyProp().setValueFast(row, String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "tLkEntityKey":
                            ctTrackerTypes.getTc_tLkEntityKeyProp().setValueFast(row, String.valueOf(ctDataEntityField.getValue().getValue()));
                            break;
                        case "tLkTableId":
                            Long tLkTableId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctTrackerTypes.getTc_tLkTableIdProp().setValueFast(row, tLkTableId);
                            break;
                        case "tBillId":
                            Long tBillId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                            ctTrackerTypes.getTC_tBillIdProp().setValueFast(row, tBillId);
                            break;
                        case "tId":
                            ctTrackerTypes.getTC_tIdProp().setValueFast(row, tId);
                            break;
                    }
                }
                dynamicObjects.add(row);
            }
        }
        return dynamicObjects;
    }

    /**
     * Creates only the rows that are missing. With 2 existing rows and count 5, 3 rows are added;
     * with 5 existing rows and count 3, nothing is added.
     */
    private int batchCreateNewEntryRow(String entryKey, int count) {
        int rowCount = modelProxy.getEntryRowCount(entryKey);
        int rowIndex = 0;
        if (count > rowCount) {
            modelProxy.batchCreateNewEntryRow(entryKey, count - rowCount);
        }
        return rowIndex;
    }

    /**
     * 创建分录行下的子分录
     *
     * @param entryKey      父级分录KEY
     * @param headObj       单据头数据包
     * @param entryRowIndex 父级分录行号
     * @param ctDataEntity  分录行数据
     * @param id            分录行ID
     */

    private void createClildSubEntry(String entryKey, DynamicObject headObj, int entryRowIndex,
                                     CtDataEntity ctDataEntity, Object id) {
        // Builds the children of a single entry row. It mirrors createClildEntity but targets rows
        // under the parent row entryRowIndex.
        if (ctDataEntity == null || ctDataEntity.getChildEntitys() == null || ctDataEntity.getChildEntitys().size() == 0) {
            return;
        }
        for (Map.Entry<String, List<CtDataEntity>> dataMap : ctDataEntity.getChildEntitys().entrySet()) {
            String subEntryKey = dataMap.getKey(); // 子分录KEY
            List<CtDataEntity> ctDataEntities = dataMap.getValue(); // 子分录分录行数据
            // Bill-level links are handled in doAction, not here.
            if ("billhead_lk".equals(subEntryKey)) {
                // 主单据链接，不做处理
                continue;
            }
            // Links of this entry row use "<entryKey>_lk": they fill its link entry rows and become
            // TC rows, for cover rows too, whose entry rows were just rebuilt with new ids.
            String lkKey = entryKey + "_lk";
            if (subEntryKey.equals(lkKey)) {
                // Writes the link rows into the parent entry row's own link entry before the same
                // rows are turned into CtBillTcLk records.
                fillLinkEntryRows(modelProxy.getEntryEntity(entryKey, entryRowIndex), lkKey, ctDataEntities);
                List<CtBillTcLk> ctBillTcLks = collectTcLks(ctDataEntities, headObj.getPkValue(), id);
                if (CollectionUtils.isNotEmpty(ctBillTcLks)) {
                    resultManager.getTcLks().addAll(ctBillTcLks);
                }
                continue;
            }
            // The parent row is made current next, so the sub-entry rows created and read below
            // are the ones under row entryRowIndex.
            int count = ctDataEntities.size();
            // 定位到父级分录行
            modelProxy.setEntryCurrentRowIndex(entryKey, entryRowIndex);
            // 批量创建子分录行
            batchCreateNewEntryRow(subEntryKey, count);
            // 批量生成分录ID
            long[] ids = DB.genGlobalLongIds(count);

            int subRowIndex = 0;
            for (CtDataEntity entryDataEntity : ctDataEntities) {
                DynamicObject entryObj = modelProxy.getEntryEntity(subEntryKey, subRowIndex);
                // 批量设置分录数据ID
                ISimpleProperty primaryKey = entryObj.getDataEntityType().getPrimaryKey();

                // As at entry level, the new id goes onto both the incoming entity and the model
                // row.
                long subId = ids[subRowIndex];
                entryDataEntity.setId(subId);
                entryObj.set(primaryKey, subId);
                // 设置对应分录数据
                for (CtDataEntityField ctDataEntityField : entryDataEntity.getFields()) {
                    ICtSaveMappingField iCtSaveMappingField = ICtSaveMappingField.create(context, ctDataEntityField);
                    iCtSaveMappingField.calcAndMappingValue(entryObj, ctDataEntityField.getValue(), batchRequestManager);
                }
                subRowIndex++;
                // Recursing with the sub-entry key as parent lets "<subEntryKey>_lk" rows become
                // links, and deeper levels nest as far as the input does.
                createClildEntity(subEntryKey, headObj, entryDataEntity, subId);
            }
        }
    }

    /**
     * Fills the target's own link entry rows under the given parent row from the incoming
     * "<key>_lk" rows: sbillid, stableid (the linked source entity's table, sLkTableId) and sid,
     * where the write-back tracker reads a bill's source rows. Like collectTcLks, rows without
     * fields add nothing; so does a target without a link entry of that key.
     */
    private void fillLinkEntryRows(DynamicObject parentRow, String lkKey, List<CtDataEntity> ctLinks) {
        // Looks the key up among all target entities; a key that is missing or not a
        // CtLinkEntryType adds nothing.
        EntityType lkType = targetMainType.getAllEntities().get(lkKey);
        if (!(lkType instanceof CtLinkEntryType)) {
            return;
        }
        CtLinkEntryType linkEntryType = (CtLinkEntryType) lkType;
        // Rows are appended to the parent row's collection; existing rows are not cleared here.
        DynamicObjectCollection rows = parentRow.getDynamicObjectCollection(lkKey);
        for (CtDataEntity ctLink : ctLinks) {
            if (CollectionUtils.isEmpty(ctLink.getFields())) {
                continue;
            }
            DynamicObject row = rows.addNew();
            for (CtDataEntityField field : ctLink.getFields()) {
                // Only three names are kept: sBillId goes to the source bill column, sLkTableId to
                // the source table column, and sId to the source row column. Any other field name
                // is ignored.
                DynamicProperty prop = "sBillId".equals(field.getName()) ? linkEntryType.getSBillIdProp()
                        : "sLkTableId".equals(field.getName()) ? linkEntryType.getSTableIdProp()
                        : "sId".equals(field.getName()) ? linkEntryType.getSIdProp() : null;
                if (prop != null) {
                    // Values go through String.valueOf before parsing, so numeric strings and
                    // numbers are both accepted.
                    prop.setValue(row, Long.valueOf(String.valueOf(field.getValue().getValue())));
                }
            }
        }
    }

    /***
     * 批量处理
     * @param dynamicObjects
     */
    private void doBatchRequest(List<DynamicObject> dynamicObjects) {

        // 批量基础资料赋值
        batchRequestManager.batchSetBasedataValue();
        if(batchRequestManager.getBatchOrgSepr().isFail()){
        }

        // 数据包构建完成
        AfterBatchSetBaseDataEventArg afterBatchSetBaseDataEventArg = new AfterBatchSetBaseDataEventArg(ctDataEntities,
                dynamicObjects);
        // Plugins see both the incoming rows and the built bills once basedata values are set,
        // before referenced bills are resolved.
        context.getPlugInProxy().fireAfterBatchSetBaseData(afterBatchSetBaseDataEventArg);


        // Referenced bill values are resolved after the plugin event, so plugin changes are
        // included.
        batchRequestManager.batchSetRefBillValue();
        if(batchRequestManager.getBatchRefBill().isFail()){
        }

        // 加载所有数据包中的实体引用对象，用于批量处理
        loadReferenceObject(dynamicObjects);

        // Runs after loadReferenceObject has loaded the referenced objects of every bill.
        batchRequestManager.batchAfterSetBasedataValue();

        batchRequestManager.batchSetFlexValue();

        batchRequestManager.batchSetItemClassValue();

        // 附件赋值
        batchRequestManager.batchSetAttachmentValue();
    }


    // 一次加载所有数据包中的引用对象
    private void loadReferenceObject(List<DynamicObject> dynamicObjects) {
        // One call loads referenced objects for all bills against the target main type, instead of
        // one load per bill.
        BusinessDataReader.loadRefence(dynamicObjects.toArray(), context.getTargetMainType());
    }

    /**
     * 创建新数据
     *
     * @param ctDataEntity 处理的单据行
     * @param errMessage   失败时写入的错误信息
     */
    protected boolean createNewData(CtDataEntity ctDataEntity,StringBuilder errMessage) {
        // 1.设置默认组织
        if (mainOrgProp != null ) {
            // 设置主组织映射
          setMainOrgManager.setMainOrgMapping(getMainOrgMapping(ctDataEntity));
            // 主组织赋值
            boolean flagForMainOrg = setMainOrgManager.setMainOrgForModel(errMessage);
            // Org assignment failed. Any text the manager wrote into errMessage is what doAction
            // reports.
            if (!flagForMainOrg) {
                return false;
            }
        }

        // 2.设置默认单据类型
        if (!setBillType(ctDataEntity)) {
            // setBillType has already recorded its own failure message, so doAction falls back to
            // the generic one here.
            return false;
        }

        // 3.初始化数据模型
        modelProxy.createNewData(getBlankDataEntity(modelProxy));

        return true;
    }

    /**
     * Returns the field value wrapper, not its inner value, of the first billhead_lk row carrying
     * FieldName; null when no row has it.
     */
    public Object getLkFieldVal(CtDataEntity ctDataEntity,String FieldName) {
        List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
        for (CtDataEntity ctLink : ctDataEntities) {
            CtBillLk ctBillLk = new CtBillLk();
            if (CollectionUtils.isNotEmpty(ctLink.getFields())) {
                for (CtDataEntityField ctDataEntityField : ctLink.getFields()) {
                    if (FieldName.equals(ctDataEntityField.getName())) {
                        return ctDataEntityField.getValue();
                    }
                }
            }
        }
        return null;
    }

    /***
     * 获取空实体对象，包括组织和单据类型默认值
     *
     * @return
     */
    private Object  getBlankDataEntity(IDataModel model) {
        // Each part is null when the target has no such property, so a target without a main org
        // yields keys like "null_200".
        Object mainOrgId = mainOrgProp == null ? null : model.getContextVariable(mainOrgProp.getName());
        Object billTypeId = billTypeProp == null ? null : model.getContextVariable(DEFAULT_BILLTYPE_ID);
        // Org 100 with bill type 200 gives the key "100_200".
        String key = String.format("%s_%s", mainOrgId, billTypeId);
        if (!blankDataEntitys.containsKey(key)) {
            // For target "pur_order" and key "100_200", the cache key is
            // "botp_blank_dataentity_pur_order_100_200", which keeps templates of different
            // targets apart within the thread.
            String threadCacheKey = String.format("%s_%s_%s", THREAD_CACHE_KEY_BLANK_DATAENTITY, targetMainType.getName(), key);
            // The loader runs only on a thread-cache miss. It creates new data in the given model
            // under init, clears empty rows, and returns the model's entity as the template.
            DynamicObject cacheObj = ThreadCache.<DynamicObject>get(threadCacheKey, new CacheLoader<DynamicObject>() {
                public DynamicObject load() {
                    model.beginInit();
                    model.createNewData();
                    model.clearNoDataRow();
                    model.endInit();
                    return model.getDataEntity();
                }
            });
            // Caching locally as well skips the thread-cache lookup for later rows that share the
            // same key.
            blankDataEntitys.put(key, cacheObj);
        }
        // Each bill gets its own clone, so the cached template is never changed by mapping.
        return OrmUtils.clone(blankDataEntitys.get(key), false, true);
    }

    /**
     * 生成目标单ID
     *
     * @param mainType
     * @param billObj
     * @param id
     * @return
     */
    private Object genTargetBillId(MainEntityType mainType, DynamicObject billObj, Object id) {
        // Sets the pk to the incoming id, so the new target bill keeps the same id as its source
        // row.
        IDataEntityProperty pkProp = mainType.getPrimaryKey();
        pkProp.setValue(billObj, id);
        return id;
    }

    /**
     * 获取链接单数据
     *
     * @param ctDataEntity
     * @return
     */

    private CtBillLk genCtBillLk(CtDataEntity ctDataEntity) {
        // Only the first billhead_lk row is read, and only six of its fields are used.
        List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
        CtBillLk ctBillLk = new CtBillLk();
        CtDataEntity ctLink = ctDataEntities.get(0);
        if (ctLink == null) {
            return ctBillLk;
        }
        if (CollectionUtils.isNotEmpty(ctLink.getFields())) {
            for (CtDataEntityField ctDataEntityField : ctLink.getFields()) {
                switch (ctDataEntityField.getName()) {
                    case "sBillId":
                        Long sBillId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                        ctBillLk.setSBillId(sBillId);
                        break;
                    case "sTenantCode":
                        ctBillLk.setsTenantCode(String.valueOf(ctDataEntityField.getValue().getValue()));
                        break;
                    case "sEntityKey":
                        ctBillLk.setsEntityKey(String.valueOf(ctDataEntityField.getValue().getValue()));
                        break;
                    case "tBillId":
                        Long tBillId = Long.valueOf(String.valueOf(ctDataEntityField.getValue().getValue()));
                        ctBillLk.setTBillId(tBillId);
                        break;
                    case "tTenantCode":
                        ctBillLk.settTenantCode(String.valueOf(ctDataEntityField.getValue().getValue()));
                        break;
                    case "tEntityKey":
                        ctBillLk.settEntityKey(String.valueOf(ctDataEntityField.getValue().getValue()));
                        break;
                }
            }
        }

        return ctBillLk;
    }

    /**
     * Writes the link's tBillId as the header pk.
     */
    private void setTargetBillId(MainEntityType mainType, DynamicObject billObj, Long billId) {
        IDataEntityProperty pkProp = mainType.getPrimaryKey();
        pkProp.setValue(billObj, billId);
    }

    /**
     * 设置单据类型：按单据类型映射策略计算目标单据类型，并取其中已启用且已审核的单据类型
     *
     * @param ctDataEntity 当前处理的数据行
     */
    private boolean setBillType(CtDataEntity ctDataEntity) {
        // 如果单据没有单据类型
        if (billTypeProp == null) {
            // Without a bill type field, the layout scheme is still chosen, using bill type 0.
            setLayoutScheme(null);
            return true;
        }

        // The model is reused across rows, so the previous row's bill type variables are removed
        // first.
        modelProxy.removeContextVariable(DEFAULT_BILLTYPE_ID);
        modelProxy.removeContextVariable(billTypeProp.getName());
        OutValue<Long> mappingId = new OutValue();
        OutValue<String> mappingName = new OutValue();
        Long billTypeId = null;
        Long srcBillTypeId = null;
        // A missing or zero source bill type is passed to the parser as null.
        if (ctDataEntity.getBillTypeInfo() != null &&
                ctDataEntity.getBillTypeInfo().getsBillTypeId() != null && ctDataEntity.getBillTypeInfo().getsBillTypeId() != 0L) {
            srcBillTypeId = ctDataEntity.getBillTypeInfo().getsBillTypeId();
        }
        DynamicObject[] billTypeObjs = targetBillTypeObjs.values().toArray(new DynamicObject[0]);
        // The parser sets its result state from the rule's bill type policy, the source type and
        // every loaded target bill type; the lines below read that state.
        billTypeMapParser.tryGetTargetBillTypeIds(context.getRule().getCtBillTypeMapPolicy(), srcBillTypeId, billTypeObjs,
                SyncNodeEnum.TARGET);

        // Three outcomes: the policy forbids this source type, the policy yields no candidates, or
        // there are candidates to check.
        if(billTypeMapParser.isCannotPushAnyOne()){
            String failMessage = String.format(ResManager.loadKDString(
                    "单据类型映射策略，禁止当前源单单据类型，下推到%s",
                    "CtConvertToDynamicObAction_7", BOS_MSERVICE_OPERATION),
                    targetMainType.getDisplayName().toString());
            resultManager.getReporter().addFailId(ctDataEntity.getSrcBillId(),failMessage);
            return false;
        }else if(billTypeMapParser.getOutBillTypeIds().isEmpty()){

            String failMessage = ResManager.loadKDString("单据类型映射策略配置有误，当前源单类型，找不到可转换的目标单类型",
                    "CtConvertToDynamicObAction_8", BOS_MSERVICE_OPERATION);
            resultManager.getReporter().addFailId(ctDataEntity.getSrcBillId(),failMessage);
            return false;
        } else if (!billTypeMapParser.getOutBillTypeIds().isEmpty()) {
            // Picks the first candidate that is both enabled and audited; if none qualifies,
            // getEnabledBillTypeId has already reported why.
            billTypeId = getEnabledBillTypeId(ctDataEntity, billTypeMapParser.getOutBillTypeIds());
            if (billTypeId == null) {
                return false;
            }
        }

        // Zero is treated the same as no bill type at all.
        if (Objects.isNull(billTypeId) || 0 == Long.compare(0, billTypeId)) {
            String failMessage = String.format(ResManager.loadKDString(
                    "【%1$s】【%2$s】字段值计算失败","CtConvertToDynamicObAction_9", BOS_MSERVICE_OPERATION),
                    targetMainType.getDisplayName().toString(), billTypeProp.getDisplayName().toString());
            resultManager.getReporter().addFailId(ctDataEntity.getSrcBillId(), failMessage);
            return false;
        }

        // 执行默认值提供器
        modelProxy.putContextVariable(DEFAULT_BILLTYPE_ID, billTypeId);
        // 设置单据类型默认值提供器
        CtBillTypeDefValueProvider defValueProvider = new CtBillTypeDefValueProvider(billTypeId);
        // The provider carries the chosen bill type id, so the default bill type comes from it
        // when new data is created.
        modelProxy.addService(IDefValueProvider.class, defValueProvider);

        // 设置单据类型之后，加载其对应的布局方案
        setLayoutScheme(billTypeId);

        return true;
    }

    private void setLayoutScheme(Object billTypePkId) {
        // When no scheme is assigned, no layout default provider is added.
        Long layoutSchemeId = getLayoutSchemeId(billTypePkId);
        if (null != layoutSchemeId) {
            CtBillDefValueProvider billDefValueProvider = new CtBillDefValueProvider(layoutSchemeId);
            modelProxy.addService(IDefValueProvider.class, billDefValueProvider);
        }
    }

    private Long getLayoutSchemeId(Object billTypePkId) {

        BillLayoutParameter blp = new BillLayoutParameter();
        // Org 0 is sent when defOrgId is null.
        long orgId = 0L;
        Long newOrgValue = defOrgId;
        if (null != newOrgValue) {
            orgId = newOrgValue;
        }
        blp.setOrgId(orgId);

        long billTypeId = 0L;
        // A blank bill type is sent as 0; a value of "200" is sent as 200.
        if (StringUtils.isNotBlank(billTypePkId)) {
            billTypeId = Long.parseLong(billTypePkId.toString());
        }

        blp.setBillTypeId(billTypeId);

        // The scheme is looked up by target entity name together with org and bill type.
        BillLayoutSchemeAssignEntity layoutScheme = BillLayoutSchemeService.getLayoutScheme(targetMainType.getName(), blp);

        Long layoutSchemeId = null;
        if (null != layoutScheme) {
            layoutSchemeId = layoutScheme.getId();
        }
        return layoutSchemeId;
    }


    /**
     * 计算字段值
     *
     * @param mappingId
     * @param mappingName
     */
    private boolean execMappingBillType(CtDataEntity ctDataEntity, OutValue<Long> mappingId, OutValue<String> mappingName) {
        Long billTypeId = null;
        if (ctDataEntity.getBillTypeInfo().gettBillTypeId() == null) {
            return true;
        }
        billTypeId = ctDataEntity.getBillTypeInfo().gettBillTypeId();
        if (!Objects.isNull(billTypeId) && 0 != Long.compare(0, billTypeId)) {
            mappingId.set(billTypeId);
            // 目标单据类型缓存中不包含时返回失败
            if (!targetBillTypeObjs.containsKey(billTypeId)) {

                Object[] objs = BusinessDataReader.load(new Object[]{billTypeId}, billTypeProp.getDynamicComplexPropertyType());
                if (objs != null && objs.length > 0) {
                    DynamicObject object = (DynamicObject)objs[0];
                }
                return false;
            }
            DynamicObject billTypeObj = targetBillTypeObjs.get(billTypeId);
            String billTypeName = billTypeObj.get("name").toString();
            String status = billTypeObj.getString("status");
            String enable = billTypeObj.getString("enable");

            // 单据类型被禁用
            if (!StringUtils.equalsIgnoreCase("1", enable)) {
                return false;
            }
            // 未审核的单据类型不能下推
            if (!StringUtils.equalsIgnoreCase("C", status)) {
                return false;
            }

            mappingName.set(billTypeName);
            return true;
        }
        return true;
    }

    /**
     * 从候选目标单单据类型ID中，获取合适的单据类型
     *
     * @param ctDataEntity   当前配置行
     * @param billTypeIds    候选单据类型ID
     * @return
     */
    private Long getEnabledBillTypeId(CtDataEntity ctDataEntity, List<Long> billTypeIds) {
        // Checks candidates in order and returns the first that is enabled and audited. Candidates
        // missing from targetBillTypeObjs are skipped. Disabled candidates go to disableNames and
        // enabled but unaudited ones to unAuditNames; both lists feed the failure message.
        Long billTypeId = null;
        List<String> unAuditNames = new ArrayList<>();
        List<String> disableNames = new ArrayList<>();
        for (Long id : billTypeIds) {
            DynamicObject billTypeObj = targetBillTypeObjs.get(id);
            if (billTypeObj == null) {
                continue;
            }
            String billTypeName = billTypeObj.get("name").toString();
            if (!this.isEnabledBillType(billTypeObj)) {
                disableNames.add(billTypeName); // 未启用
                continue;
            }
            if (this.isAuditdBillType(billTypeObj)) {
                billTypeId = id;
                // Stops at the first match, so later candidates are never checked.
                break;
            } else {
                unAuditNames.add(billTypeName); // 未审核
            }
        }

        // 未拿到能用的目标单单据类型，记录失败信息
        if (billTypeId == null) {
            // With candidates 5 (disabled) and 6 (unaudited), the message names 6 as unaudited and
            // 5 as disabled. When no candidate was found in the map at all, the raw ids are listed
            // as deleted.
            String failMessage = null;
            if (!disableNames.isEmpty() && !unAuditNames.isEmpty()) {
                failMessage = String.format(ResManager.loadKDString(
                        "目标单据类型【%1$s】未审核，【%2$s】已禁用","CtConvertToDynamicObAction_10", BOS_MSERVICE_OPERATION),
                        StringUtils.join(unAuditNames.toArray(), ","), StringUtils.join(disableNames.toArray(), ","));
            } else if (!unAuditNames.isEmpty()) {
                failMessage = String.format(ResManager.loadKDString(
                        "目标单据类型【%s】未审核","CtConvertToDynamicObAction_11", BOS_MSERVICE_OPERATION),
                        StringUtils.join(unAuditNames.toArray(), ","));
            } else if (!disableNames.isEmpty()) {
                failMessage = String.format(ResManager.loadKDString(
                        "目标单据类型【%s】已禁用","CtConvertToDynamicObAction_12", BOS_MSERVICE_OPERATION),
                        StringUtils.join(disableNames.toArray(), ","));
            } else {
                failMessage = String.format(ResManager.loadKDString(
                        "目标单据类型【%s】已被删除","CtConvertToDynamicObAction_13", BOS_MSERVICE_OPERATION),
                        StringUtils.join(billTypeIds.toArray(), ","));
            }
            // The failure is recorded against the row's source bill id.
            batchRequestManager.getCtSaveResultManager().getReporter().addFailId(ctDataEntity.getSrcBillId(),failMessage);
        }

        return billTypeId;
    }

    /**
     * 判断单据类型是否已审核
     *
     * @param billTypeObj
     * @return
     */
    private boolean isAuditdBillType(DynamicObject billTypeObj) {
        // "C" is matched case-insensitively; any other status, including null, counts as not
        // audited.
        String status = billTypeObj.getString("status");
        return StringUtils.equalsIgnoreCase("C", status);
    }

    /**
     * 判断单据类型是否启用
     *
     * @param billTypeObj
     * @return
     */
    private boolean isEnabledBillType(DynamicObject billTypeObj) {
        // Only "1" counts as enabled, matched case-insensitively.
        String enable = billTypeObj.getString("enable");
        return StringUtils.equalsIgnoreCase("1", enable);
    }

    /**
     * 获取所有单据类型对象
     *
     * @return
     */
    private Map<Object, DynamicObject> loadBillTypeObjs() {
        // 根据目标单标识加载其单据类型
        QFilter[] filters = new QFilter[1];
        // Filters bos_billtype by billformid equal to the target entity name. The result is keyed
        // by bill type pk, which is how getEnabledBillTypeId looks the types up.
        filters[0] = new QFilter("billformid", "=", targetMainType.getName());
        return BusinessDataServiceHelper.loadFromCache("bos_billtype", "id, number, name, status, enable, isdefault",
                filters);
    }


}
