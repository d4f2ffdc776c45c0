/*
 * Writes cross-tenant link records onto the target bills a push has built. For each target head
 * row it reads the source rows kept under "ConvertSource". It adds one "billhead_lk" child entity
 * per distinct source bill, and in forward sync it also records one sync route per such bill,
 * handing all routes to the result manager. It then gives each row of the configured target link
 * entity one "<key>_lk" child per distinct source row id, filled by the mapping objects from the
 * rule's link entity map. initVars must run before these builders because they read only the
 * fields it sets.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.CtConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillSyncRoute;
import kd.bos.id.ID;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.compiler.CtConvertRuleCompiler;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSAccountId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSBillId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSLinkEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSLinkTableId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSTableId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSTenantCode;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTAccountId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTLinkEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTTenantCode;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 填写链路表信息
 */
public class CtFillLinkInfoAction extends AbstractCtConvertAction {

    /**
     * Link configuration compiled from the rule; a blank target link entity key here makes
     * doAction skip the whole step.
     */
    private CtLinkEntityMap linkEntityMap;
    /**
     * Source field properties passed to every value mode and mapping so they can read values off
     * source rows.
     */
    private Map<String, DynamicProperty> fldProperties;
    /**
     * Target entities built so far by the push; both the head rows and the link entity rows are
     * looked up in it by entity key.
     */
    private CtExtendedDataEntitySet targetDataEntitySet;
    /**
     * Mapping objects set by initVars from the link entity map; each computes one link field from
     * a source row and writes it into a link child entity, and the tenant, account and entity key
     * ones also feed the sync routes.
     */
    private CtMappingSTenantCode mappingSTenantCode;
    private CtMappingTTenantCode mappingTTenantCode;
    private CtMappingSAccountId mappingSAccountId;
    private CtMappingTAccountId mappingTAccountId;
    private CtMappingSLinkEntityKey mappingSLinkEntityKey;
    private CtMappingSLinkTableId mappingSLinkTableId;
    private CtMappingTLinkEntityKey mappingTLinkEntityKey;
    private CtMappingSTableId mappingSTableId;
    private CtMappingSBillId mappingSBillId;
    private CtMappingSEntityKey mappingSEntityKey;
    private CtMappingSId mappingSId;
    private CtMappingTEntityKey mappingTEntityKey;
    /**
     * Value mode of mappingSId, cached once so createLinkEntityRow can read each source row's id
     * and drop repeats.
     */
    private ICtGetValueMode sIdGetHandler;
    /**
     * Reassigned to the source bill id value mode each time a forward head link is built.
     */
    private ICtGetValueMode idGetHandler;
    private CtBatchRequestManager batchRequestManager;

    public CtFillLinkInfoAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        // Marks this action as the current push step on the result manager.
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtFillLinkInfoAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // 未配置目标链路实体时不处理
        if (StringUtils.isBlank(ruleContext.getRuleCompiler().getLinkEntityMap().getTargetLinkEntityKey())) {
            // Returning here leaves the target bills without head links and routes too, not only
            // without entry links.
            return;
        }
        // [步骤1] 初始化变量
        initVars();
        // [步骤2] 新增链路单据
        createLinkEntity();
    }

    /**
     * Copies each mapping from the compiled link entity map into fields, along with the source
     * field properties, the target entity set and the source id value mode; createLinkEntity and
     * its helpers read only these fields, so this must run first.
     */
    private void initVars() {
        CtConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        this.linkEntityMap = ruleCompiler.getLinkEntityMap();
        this.fldProperties = this.linkEntityMap.getSrcFldPropertys();
        this.targetDataEntitySet = getTargetExtendedDataEntities();
        this.mappingSTableId = this.linkEntityMap.getMappingSTableId();
        this.mappingSBillId = this.linkEntityMap.getMappingSBillId();
        this.mappingSId = this.linkEntityMap.getMappingSId();
        this.mappingSBillId = this.linkEntityMap.getMappingSBillId();
        this.mappingSEntityKey = this.linkEntityMap.getMappingSEntityKey();
        this.mappingTEntityKey = this.linkEntityMap.getMappingTEntityKey();
        this.mappingSTenantCode = this.linkEntityMap.getMappingSTenantCode();
        this.mappingTTenantCode = this.linkEntityMap.getMappingTTenantCode();
        this.mappingSAccountId = this.linkEntityMap.getMappingSAccountId();
        this.mappingTAccountId = this.linkEntityMap.getMappingTAccountId();
        this.mappingSLinkEntityKey = this.linkEntityMap.getMappingSLinkEntityKey();
        this.mappingSLinkTableId = this.linkEntityMap.getMappingSLinkTableId();
        this.mappingTLinkEntityKey = this.linkEntityMap.getMappingTLinkEntityKey();
        this.sIdGetHandler = mappingSId.getUnionMode().getValueMode();
    }

    /**
     * 新增链路单据
     */
    private void createLinkEntity() {
        // Head rows of the target bill type; with none, nothing is built and setBillRoutes is
        // never called.
        CtExtendedDataEntity[] targetEntityRows = targetDataEntitySet.FindByEntityKey(context.getCtPushArgs().getTargetEntityNumber());
        if (targetEntityRows == null || targetEntityRows.length == 0) {
            return;
        }

        // Shared by all head rows so routes from every target bill reach the result manager in one
        // list; in reverse sync nothing is added to it.
        List<CtBillSyncRoute> ctBillSyncRoutes = new ArrayList<>();
        for (CtExtendedDataEntity targetEntityRow : targetEntityRows) {
            // 构建单据链路
            createBillLink(targetEntityRow, ctBillSyncRoutes);
        }
        resultManager.setBillRoutes(ctBillSyncRoutes);

        // Second pass over the rows of the configured target link entity, each of which gets its
        // own link children.
        CtExtendedDataEntity[] entityRows = targetDataEntitySet.FindByEntityKey(linkEntityMap.getTargetLinkEntityKey());
        if (entityRows == null || entityRows.length == 0) {
            return;
        }
        for (CtExtendedDataEntity targetEntityRow : entityRows) {
            createLinkEntityRow(targetEntityRow);
        }
    }

    /**
     * 构建单据链路操作
     */
    private void createBillLink(CtExtendedDataEntity targetEntityRow, List<CtBillSyncRoute> ctBillSyncRoutes) {
        // The source table id is resolved per target head row and only the forward branch writes
        // it, as sTableId.
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine sTableDefine = reader.loadTableDefine(context.getSourceEntityNumber(), context.getSourceEntityNumber());
        Long sourceTableId = sTableDefine.getTableId();



        // Source rows that produced this target row; a row without them gets no head link.
        List<DynamicObject> sourceRows = (List<DynamicObject>) targetEntityRow.getValue("ConvertSource");
        if (sourceRows == null) {
            return;
        }
        // Makes sure the child map exists before the "billhead_lk" list is read from it.
        Map<String, List<CtDataEntity>> childEntitys = targetEntityRow.getCtDataEntity().getChildEntitys();
        if (MapUtils.isEmpty(childEntitys)) {
            targetEntityRow.getCtDataEntity().setChildEntitys(new HashMap<>());
        }

        List<CtDataEntity> ctDataEntities = new ArrayList<CtDataEntity>(16);

        // An existing "billhead_lk" list is kept and appended to; otherwise the new empty list is
        // stored.
        List<CtDataEntity> childLkData = targetEntityRow.getCtDataEntity().getChildEntitys().get("billhead_lk");
        if (childLkData == null) {
            targetEntityRow.getCtDataEntity().getChildEntitys().put("billhead_lk", ctDataEntities);
        }


        // Re-read so ctDataEntities is the list held in the map, whichever one that is, and the
        // links added below land on the target row.
        ctDataEntities = targetEntityRow.getCtDataEntity().getChildEntitys().get("billhead_lk");

        // One head link per source bill, however many of its rows made this target bill.
        Set<Object> sBillIds = new HashSet<>(sourceRows.size());
        for (DynamicObject sourceRow : sourceRows) {
            // Set.add returns false for a bill id already seen, so only the first source row of
            // each bill builds a link; rows of bills 5, 5, 7 give two links, for 5 and 7.
            if (!sBillIds.add(mappingSBillId.getUnionMode().getValueMode().getValue(null, fldProperties, sourceRow))) {
                continue;
            }
            CtDataEntity ctDataEntity = new CtDataEntity();
            ctDataEntity.setEntityKey("billhead_lk");
            List<CtDataEntityField> ctDataEntityFields = new ArrayList<>();

            // Reverse sync takes its links from the push arguments, reading each matching link
            // back to front: its target tenant, account, entity key and bill id become this link's
            // source side and its source ones the target side, while the table ids keep their
            // sides.
            if (SyncTypeEnum.REVERSE.getValue().equals(context.getCtPushArgs().getSyncType())) {
                for (CtBillLk ctBillLk : context.getCtPushArgs().getCtBillLks()) {
                    ISimpleProperty property = getContext().getSourceMainType().getPrimaryKey();
                    // A push link matches when its target bill id equals this source row's primary
                    // key; several matches yield several head links.
                    if (ctBillLk.getTBillId() == sourceRow.getLong(property)) {
                        // Fields already present mean an earlier link matched, so that entity is
                        // stored and a fresh one is started; the last one is stored after the
                        // loop, and if nothing matches, the entity stored there has no fields.
                        if (!ctDataEntityFields.isEmpty()) {
                            ctDataEntities.add(ctDataEntity);
                            ctDataEntity = new CtDataEntity();
                            ctDataEntity.setEntityKey("billhead_lk");
                            ctDataEntityFields = new ArrayList<>();
                        }
                        CtDataEntityField sTenantCode = new CtDataEntityField();
                        sTenantCode.setName("sTenantCode");
                        sTenantCode.setValue(CtDataEntityFieldValue.CreateSimpleValue(ctBillLk.gettTenantCode()));
                        ctDataEntityFields.add(sTenantCode);

                        CtDataEntityField sAccountId = new CtDataEntityField();
                        sAccountId.setName("sAccountId");
                        sAccountId.setValue(CtDataEntityFieldValue.CreateSimpleValue(ctBillLk.gettAccountId()));
                        ctDataEntityFields.add(sAccountId);

                        CtDataEntityField sTableId = new CtDataEntityField();
                        sTableId.setName("sTableId");
                        sTableId.setValue(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(ctBillLk.getSTableId())));
                        ctDataEntityFields.add(sTableId);

                        CtDataEntityField sEntityKey = new CtDataEntityField();
                        sEntityKey.setName("sEntityKey");
                        sEntityKey.setValue(CtDataEntityFieldValue.CreateSimpleValue(ctBillLk.gettEntityKey()));
                        ctDataEntityFields.add(sEntityKey);

                        CtDataEntityField sBillId = new CtDataEntityField();
                        sBillId.setName("sBillId");
                        sBillId.setValue(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(ctBillLk.getTBillId())));
                        ctDataEntityFields.add(sBillId);


                        CtDataEntityField tTenantCode = new CtDataEntityField();
                        tTenantCode.setName("tTenantCode");
                        tTenantCode.setValue(CtDataEntityFieldValue.CreateSimpleValue(ctBillLk.getsTenantCode()));
                        ctDataEntityFields.add(tTenantCode);

                        CtDataEntityField tAccountId = new CtDataEntityField();
                        tAccountId.setName("tAccountId");
                        tAccountId.setValue(CtDataEntityFieldValue.CreateSimpleValue(ctBillLk.getsAccountId()));
                        ctDataEntityFields.add(tAccountId);

                        CtDataEntityField tTableId = new CtDataEntityField();
                        tTableId.setName("tTableId");
                        tTableId.setValue(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(ctBillLk.getTTableId())));
                        ctDataEntityFields.add(tTableId);

                        CtDataEntityField tEntityKey = new CtDataEntityField();
                        tEntityKey.setName("tEntityKey");
                        tEntityKey.setValue(CtDataEntityFieldValue.CreateSimpleValue(ctBillLk.getsEntityKey()));
                        ctDataEntityFields.add(tEntityKey);

                        CtDataEntityField tBillId = new CtDataEntityField();
                        tBillId.setName("tBillId");
                        tBillId.setValue(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(ctBillLk.getSBillId())));
                        ctDataEntityFields.add(tBillId);

                        ctDataEntity.setFields(ctDataEntityFields);

                    }
                }

            } else {
                //构建单据路由对象
                setSyncBillRoutes(ctBillSyncRoutes, targetEntityRow, sourceRow);

                // The forward head link takes its source bill id from the bill id mapping, while
                // its source tenant and account come from the current request rather than from the
                // mappings.
                CtDataEntityField sbField = new CtDataEntityField();
                sbField.setName("sBillId");
                // Refreshes the shared idGetHandler field with the bill id value mode on each use.
                idGetHandler = mappingSBillId.getUnionMode().getValueMode();
                Object id = idGetHandler.getValue(null, fldProperties, sourceRow);
                sbField.setValue(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(id)));
                ctDataEntityFields.add(sbField);

                CtDataEntityField sTenantCode = new CtDataEntityField();
                sTenantCode.setName("sTenantCode");
                sTenantCode.setValue(CtDataEntityFieldValue.CreateSimpleValue(RequestContext.get().getTenantId()));
                ctDataEntityFields.add(sTenantCode);

                CtDataEntityField sAccountId = new CtDataEntityField();
                sAccountId.setName("sAccountId");
                sAccountId.setValue(CtDataEntityFieldValue.CreateSimpleValue(RequestContext.get().getAccountId()));
                ctDataEntityFields.add(sAccountId);

                CtDataEntityField sTableId = new CtDataEntityField();
                sTableId.setName("sTableId");
                sTableId.setValue(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(sourceTableId)));
                ctDataEntityFields.add(sTableId);

                CtDataEntityField sEntityKey = new CtDataEntityField();
                sEntityKey.setName("sEntityKey");
                sEntityKey.setValue(CtDataEntityFieldValue.CreateSimpleValue(mappingSEntityKey.getsEntityKey()));
                ctDataEntityFields.add(sEntityKey);



                // Only the target entity key is written on the forward target side; the other
                // target link fields are not set here.
                CtDataEntityField tEntityKey = new CtDataEntityField();
                tEntityKey.setName("tEntityKey");
                tEntityKey.setValue(CtDataEntityFieldValue.CreateSimpleValue(mappingTEntityKey.gettEntityKey()));
                ctDataEntityFields.add(tEntityKey);
            }
            // In the forward branch this attaches all built fields; in the reverse branch it
            // attaches those of the last matching link, which is stored next.
            ctDataEntity.setFields(ctDataEntityFields);
            ctDataEntities.add(ctDataEntity);
        }
    }

    /**
     * Builds one route from the configured source and target tenant, account and entity key, with
     * the source bill id from the row's primary key and the target bill id from the target row;
     * source bill 5 pushed into target bill 90 gives a route 5 to 90 with a newly generated id and
     * the current time.
     */
    private void setSyncBillRoutes(List<CtBillSyncRoute> ctBillSyncRoutes, CtExtendedDataEntity ctExtendedDataEntity, DynamicObject sourceRow) {
        CtBillSyncRoute ctBillSyncRoute = new CtBillSyncRoute();
        ctBillSyncRoute.setId(ID.genLongId());
        ctBillSyncRoute.setsTenantCode(mappingSTenantCode.getsTenantCode());
        ctBillSyncRoute.setsAccountId(mappingSAccountId.getsAccountId());
        ctBillSyncRoute.setsEntityKey(mappingSEntityKey.getsEntityKey());
        // The source primary key must be a Long, or this cast throws.
        ctBillSyncRoute.setSBillId((Long) sourceRow.getPkValue());
        ctBillSyncRoute.settTenantCode(mappingTTenantCode.gettTenantCode());
        ctBillSyncRoute.settAccountId(mappingTAccountId.gettAccountId());
        ctBillSyncRoute.settEntityKey(mappingTEntityKey.gettEntityKey());
        ctBillSyncRoute.setTBillId(ctExtendedDataEntity.getId());
        ctBillSyncRoute.setCreateTime(new Date());
        ctBillSyncRoutes.add(ctBillSyncRoute);
    }

    /**
     * 单据新增链路分录行操作
     */
    private void createLinkEntityRow(CtExtendedDataEntity targetEntityRow) {
        // Same guard as for head links: a link entity row without source rows gets no link
        // children.
        List<DynamicObject> sourceRows = (List<DynamicObject>) targetEntityRow.getValue("ConvertSource");
        if (sourceRows == null) {
            return;
        }
        Map<String, List<CtDataEntity>> childEntitys = targetEntityRow.getCtDataEntity().getChildEntitys();
        if (MapUtils.isEmpty(childEntitys)) {
            targetEntityRow.getCtDataEntity().setChildEntitys(new HashMap<>());
        }

        // The child list key is the link entity key with "_lk" appended, so "entry" gives
        // "entry_lk".
        String lkName = linkEntityMap.getTargetLinkEntityKey() + "_lk";
        List<CtDataEntity> ctDataEntities = targetEntityRow.getCtDataEntity().getChildEntitys().get(lkName);
        // Unlike the head links, an existing but empty list is also replaced by a new one.
        if (CollectionUtils.isEmpty(ctDataEntities)) {
            ctDataEntities = new ArrayList<CtDataEntity>(16);
            targetEntityRow.getCtDataEntity().getChildEntitys().put(lkName, ctDataEntities);
        }
        ctDataEntities = targetEntityRow.getCtDataEntity().getChildEntitys().get(lkName);
        // Source rows sharing one id value, read through sIdGetHandler, produce a single link row,
        // and the first such row is the one used.
        Set<Object> sIds = new HashSet<>(sourceRows.size());
        for (DynamicObject sourceRow : sourceRows) {
            Object sId = this.sIdGetHandler.getValue(null, fldProperties, sourceRow);
            if (sIds.contains(sId)) {
                continue;
            }
            sIds.add(sId);
            // Added to the list before filling; the mappings write into this same object, so the
            // stored row ends up filled.
            CtDataEntity ctDataEntity = new CtDataEntity(lkName, "");
            ctDataEntity.initProp(lkName, "");
            ctDataEntities.add(ctDataEntity);
            // 填写分录数据
            this.fillLinkEntryRowObject(sourceRow, ctDataEntity);
        }

    }

    /**
     * Wraps the single source row in a list and lets each of the twelve mappings compute its field
     * from it and write it into ctDataEntity: source table, bill and row id, entity keys, tenants,
     * accounts, and the link entity keys and table id.
     */
    private void fillLinkEntryRowObject(DynamicObject sourceRow, CtDataEntity ctDataEntity) {
        List<DynamicObject> sourceRows = new ArrayList<>();
        sourceRows.add(sourceRow);
        mappingSTableId.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingSBillId.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingSId.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingSEntityKey.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingTEntityKey.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingSTenantCode.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingTTenantCode.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingSAccountId.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingTAccountId.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingSLinkEntityKey.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingSLinkTableId.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
        mappingTLinkEntityKey.calcAndMappingValue(null, fldProperties, sourceRows, ctDataEntity, batchRequestManager);
    }
}
