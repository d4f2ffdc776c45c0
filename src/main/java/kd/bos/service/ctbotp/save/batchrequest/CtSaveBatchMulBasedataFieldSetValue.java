/*
 * Resolves multi-select basedata values for target bills in batches and writes them into each
 * request. Callers fill the list returned by getRequests and then call batchDo. batchDo groups the
 * requests by entity keys plus field name and looks up all ids of a group in one query. It then
 * looks up by number the entries whose id is absent or whose number differs. A request whose
 * entries all resolve gets its new id list set; any other request has a failure recorded for its
 * target bill. When the rule asks for mirror sync with mirror update, the field's header-level
 * relation rows are deleted before the value is set.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.constants.CtBillPropEnum;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.ctbotp.CtBaseDataHelper;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtSaveBatchMulBasedataFieldSetValue {

    /**
     * Filled by callers through getRequests; batchDo reads it and never clears it.
     */
    private List<CtSaveMulBasedataFieldSetValueRequest> requests = new ArrayList<>();
    /**
     * Receives a failure message per target bill through its target reporter when a request cannot
     * be resolved.
     */
    private CtSaveResultManager ctSaveResultManager;

    /**
     * Supplies the sync rule flags and the target entity key used when clearing old relation rows.
     */
    private CtSaveContext ctSaveContext;

    public CtSaveBatchMulBasedataFieldSetValue(CtSaveContext ctSaveContext, CtSaveResultManager ctSaveResultManager) {
        this.ctSaveContext = ctSaveContext;
        this.ctSaveResultManager = ctSaveResultManager;
    }

    public List<CtSaveMulBasedataFieldSetValueRequest> getRequests() {
        return requests;
    }

    public CtSaveContext getCtSaveContext() {
        return ctSaveContext;
    }

    /**
     * Works one group at a time, so lookups are batched per field rather than per request; each
     * request ends either with setValue called or with a failure recorded, and requests with no
     * entries are skipped in both passes.
     */
    public void batchDo() {
        Map<String, List<CtSaveMulBasedataFieldSetValueRequest>> groupRequest = groupRequest(requests);
        for(Map.Entry<String, List<CtSaveMulBasedataFieldSetValueRequest>> entry:groupRequest.entrySet()) {
            // Gathers the entries of every request in the group so ids and numbers can be queried
            // once.
            List<CtDataBaseDataValue> ctDataBaseDataValues = new ArrayList<>(16);
            List<CtSaveMulBasedataFieldSetValueRequest> list = entry.getValue();
            for(CtSaveMulBasedataFieldSetValueRequest request:list) {
                List<CtDataBaseDataValue> ctDataBaseDataInfos = request.getCtDataBaseDataInfos();
                if(CollectionUtils.isEmpty(ctDataBaseDataInfos)) {
                    continue;
                }
                ctDataBaseDataValues.addAll(ctDataBaseDataInfos);
            }
           // Duplicates are dropped by the entries' own equality; if two entries share an id, the
           // number of the later one wins in the map below.
           List<CtDataBaseDataValue> disCtDataBaseDataValues =ctDataBaseDataValues.stream().distinct().collect(Collectors.toList());
            Map<String,String> idNumberMaps = new HashMap<>(16);
            for(CtDataBaseDataValue ctDataBaseDataValue:disCtDataBaseDataValues) {
                idNumberMaps.put(ctDataBaseDataValue.getId(),ctDataBaseDataValue.getNumber());
            }
            Set<String> idSet = new HashSet<>();
            idSet=idNumberMaps.keySet();
            // All requests in a group share one field, so the first request's target property
            // gives the basedata type for the whole group.
            MulBasedataProp mulBasedataProp  = entry.getValue().get(0).getTargetMulBasedataProp();
            String baseEntityId = mulBasedataProp.getBaseEntityId();
            BasedataEntityType bdType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
            // One query over every id of the group; the result is read as id to stored number of
            // what exists in the target.
            HashMap<String, String> idSelectMap = CtBaseDataHelper.getBaseDataSet(CtBillPropEnum.ID, bdType, bdType.getPrimaryKey().getName(), idSet);

            Set<String> noIdMaps = new HashSet<>(16);
            List<Object> numList = new ArrayList<>();
            for(Map.Entry<String,String> objectEntry:idNumberMaps.entrySet()){
                // An entry matches when its id exists and either it carries no number or the
                // stored number equals it; e.g. id 100 with number A01 matches only if the target
                // holds 100 as A01. Any other entry keeps its number as not found, and a non-blank
                // number is queued for lookup.
                if(!(idSelectMap.containsKey(objectEntry.getKey())&& objectEntry.getValue()==null||idSelectMap.containsKey(objectEntry.getKey())&&idSelectMap.get(objectEntry.getKey()).equals(objectEntry.getValue()))){
                    noIdMaps.add(objectEntry.getValue());
                    if(StringUtils.isNotBlank(objectEntry.getValue())){
                        numList.add(objectEntry.getValue());
                    }
                }
            }
           Set<String> moreThanOneNum = new HashSet<>(16);
           Map<Object,Object> numIdMaps = new HashMap<>(16);
            // One query resolves all queued numbers of the group.
            List<CtDataBaseDataValue> numSelectLists= CtBaseDataHelper.getBaseDataInfosByNumber(bdType, bdType.getNumberProperty(), numList);
            for(CtDataBaseDataValue ctDataBaseDataValue:numSelectLists) {
                if(ctDataBaseDataValue != null && StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())) {
                    // A number returned twice cannot pick a single id, so it is marked ambiguous;
                    // the map still keeps the last id seen for it.
                    if (MapUtils.isNotEmpty(numIdMaps) && numIdMaps.containsKey(ctDataBaseDataValue.getNumber())) {
                        moreThanOneNum.add(ctDataBaseDataValue.getNumber());
                    }
                    numIdMaps.put(ctDataBaseDataValue.getNumber(), ctDataBaseDataValue.getId());
                    // Found numbers leave the not-found set, ambiguous ones included, so the
                    // failure message lists those separately.
                    noIdMaps.remove(ctDataBaseDataValue.getNumber());
                }
            }

            CtDataBaseDataValue ctDataBaseDataValue;
            for(Iterator<CtSaveMulBasedataFieldSetValueRequest> requestIterator = list.iterator();requestIterator.hasNext();) {
                CtSaveMulBasedataFieldSetValueRequest request =requestIterator.next();
                List<CtDataBaseDataValue> ctDataBaseDataInfos = request.getCtDataBaseDataInfos();
                if(CollectionUtils.isEmpty(ctDataBaseDataInfos)) {
                    continue;
                }
                List<String> ids = new ArrayList<>();
                for(Iterator<CtDataBaseDataValue> valueIterator = ctDataBaseDataInfos.iterator();valueIterator.hasNext();) {
                    ctDataBaseDataValue =valueIterator.next();
                    // Same match rule as the group pass: the id is used directly when it exists
                    // and its number is absent or equal.
                    if(idSelectMap.containsKey(ctDataBaseDataValue.getId())&&(ctDataBaseDataValue.getNumber()==null||idSelectMap.get(ctDataBaseDataValue.getId()).equals(ctDataBaseDataValue.getNumber()))) {
                           if (!ids.contains(ctDataBaseDataValue.getId())) {
                                ids.add(ctDataBaseDataValue.getId());
                           }

                    } else {
                           // Falls back to the id found by number, but never for an ambiguous
                           // number; a missing or blank number leaves the entry unresolved.
                           if (StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())&&MapUtils.isNotEmpty(numIdMaps) && !moreThanOneNum.contains(ctDataBaseDataValue.getNumber())) {
                               Object id = numIdMaps.get(ctDataBaseDataValue.getNumber());
                               if (id != null && !ids.contains(String.valueOf(id))) {
                                ids.add(String.valueOf(id));
                               }
                           }
                    }
                }
                // Every entry must yield a distinct id, since repeats are not added; e.g. three
                // entries resolving to ids 5, 5 and 7 give two ids, so the request fails.
                if (ids.size() > 0 && ids.size() == ctDataBaseDataInfos.size()) {
                    // Ids are held as strings and parsed to Long only when the basedata primary
                    // key is a long property.
                    if (bdType.getPrimaryKey() instanceof LongProp) {
                        List<Long> longIds = ids.stream().map(Long::parseLong).collect(Collectors.toList());
                        request.setNewValue(longIds);
                    } else {
                        request.setNewValue(ids);
                    }

                    // Old relation rows are deleted before setValue writes the new ids.
                    if (this.ctSaveContext.getRule().isMirrorSync() && this.ctSaveContext.getRule().isMirrorUpdate()) {
                        batchClearMulBaseFiledData(request, this.ctSaveContext);
                    }

                    request.setValue();
                } else if (moreThanOneNum.size() > 0) {
                    this.ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), String.format(ResManager.loadKDString("字段[%1$s],目标环境找不到多选基础资料[%2$s]信息,目标环境存在多个编码多选基础资料[%3$s]信息", "CtSaveBatchMulBasedataFieldSetValue_1", "bos-mservice-ctbotp", new Object[0]), request.getTargetFieldProp().getDisplayName().getLocaleValue(), noIdMaps.toString(), moreThanOneNum.toString()));
                } else {
                    this.ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), String.format(ResManager.loadKDString("字段[%1$s],目标环境找不到多选基础资料[%2$s]信息", "CtSaveBatchMulBasedataFieldSetValue_0", "bos-mservice-ctbotp", new Object[0]), request.getTargetFieldProp().getDisplayName().getLocaleValue(), noIdMaps.toString()));
                }
            }
        }
    }

    /**
     * 分组处理
     */
    private Map<String, List<CtSaveMulBasedataFieldSetValueRequest>> groupRequest(List<CtSaveMulBasedataFieldSetValueRequest> lists) {
        Map<String, List<CtSaveMulBasedataFieldSetValueRequest>> groupMap= new HashMap<>();
        for(CtSaveMulBasedataFieldSetValueRequest request : lists) {
            CtDataEntityField ctDataEntityField = request.getCtDataEntityField();
            // Keys join entity keys and field name with no separator; requests with equal keys
            // share one lookup.
            String key = ctDataEntityField.getEntityKeys()+ ctDataEntityField.getName();
            if(!groupMap.containsKey(key)){
                List<CtSaveMulBasedataFieldSetValueRequest>  requests  = new ArrayList<>(16);
                groupMap.put(key,requests);
            }
            groupMap.get(key).add(request);
        }
        return groupMap;
    }

    /**
     * Builds, per entity of a clone of the given bill type, the type restricted to the properties
     * named in allPropNames, keyed by entity name; entities with none of those properties are left
     * out.
     */
    private Map<String, EntityType> buildSingleSubMainType (BillEntityType subMainType, Set<String> allPropNames) {
        BillEntityType localSubMainType = null;
        try {
            localSubMainType = (BillEntityType)subMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // Clone failure surfaces as a KDException carrying the original cause and message.
            throw new KDException(exp, new ErrorCode("", exp.getMessage()), new Object[0]);
        }

        Map<String,EntityType> entityTypes = new HashMap<>(4);
        for (EntityType entityType : localSubMainType.getAllEntities().values()) {
            Set<String> propNames = new HashSet<>(entityType.getProperties().size());
            List<IDataEntityProperty> subEntryProps = new ArrayList<>(1);
            for (IDataEntityProperty prop : entityType.getProperties()) {
                // Entry properties never count toward the names; they only decide below whether a
                // sub type is needed.
                if (prop instanceof EntryProp) {
                    subEntryProps.add(prop);
                }else{
                    if (allPropNames.contains(prop.getName())) {
                        propNames.add(prop.getName());
                    }
                }
            }
            if (propNames.isEmpty()) {
                // An entity with none of the wanted plain properties gets no entry in the result.
                continue;
            }
            if (!subEntryProps.isEmpty()) {
                // Entities holding entries are narrowed to the wanted property names; entities
                // without entries are put as they are.
                EntityType subEntityType = entityType.getSubEntityType(propNames);
                entityTypes.put(entityType.getName(), subEntityType);
            }else{
                entityTypes.put(entityType.getName(), entityType);
            }
        }

        return entityTypes;
    }

    /**
     * 清空目标多选基础资料字段，即其关联表的数据
     */
    private static void batchClearMulBaseFiledData(CtSaveMulBasedataFieldSetValueRequest request, CtSaveContext context) {
        // The alias is used as the relation table name; with no alias there is no table to clear.
        String mulBaseFieldTableName = request.getTargetMulBasedataProp().getAlias();
        if (org.apache.commons.lang3.StringUtils.isBlank(mulBaseFieldTableName)) {
            return;
        }

        String tgtEntityNum = context.getCtSaveArgs().gettEntityKey();
        // The target bill is read from cache by the request's target bill id; if it cannot be
        // loaded nothing is deleted.
        DynamicObject tgtBillObj = BusinessDataServiceHelper.loadSingleFromCache(request.getTargetBillId(), tgtEntityNum);

        if (tgtBillObj == null) {
            return;
        }

        MulBasedataProp mulBaseProp = request.getTargetMulBasedataProp();

        List<Object> mulBaseFieldPkList = new ArrayList<>();
        // 子分录
        if (mulBaseProp.getParent() instanceof SubEntryType) {
            // Only header-level fields are cleared; fields on entries or subentries return without
            // any delete.
            return;
        } else if (mulBaseProp.getParent() instanceof EntryType){// 分录
            return;
        } else {// 主单
            collectmulBaseFieldPk(tgtBillObj, mulBaseProp, mulBaseFieldPkList);
        }

        // With no existing rows the delete is skipped, which also keeps removeRelateTable from
        // building an empty IN list.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(mulBaseFieldPkList)) {
            removeRelateTable(tgtEntityNum, mulBaseFieldTableName, mulBaseFieldPkList);
        }
    }

    /**
     * Appends the primary key of each row currently held in the field's collection; a value of any
     * other kind adds nothing.
     */
    private static void collectmulBaseFieldPk(DynamicObject tgtBillObj, MulBasedataProp mulBaseProp, List<Object> mulBaseFieldPkList) {
        Object mulBaseCollection = mulBaseProp.getValue(tgtBillObj);
        if (mulBaseCollection instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection mulBaseDynCollection = (MulBasedataDynamicObjectCollection) mulBaseCollection;
            for (DynamicObject attDynObj : mulBaseDynCollection) {
                mulBaseFieldPkList.add(attDynObj.getPkValue());
            }
        }
    }

    /**
     * 根据FPKID删除多选基础资料关联表数据
     */
    private static void removeRelateTable(String formId, String tableName, List<Object> mulBaseFieldPkList) {

        // One BIGINT parameter per key, in list order, matching the placeholders added below.
        SqlParameter[] sqlParams = new SqlParameter[mulBaseFieldPkList.size()];
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName)
                .append(" WHERE FPKID in ( ");
        for (int i = 0; i < mulBaseFieldPkList.size(); i++) {
            sql.append(" ?, ");
            sqlParams[i] = new SqlParameter(":FPKID", java.sql.Types.BIGINT, mulBaseFieldPkList.get(i));
        }

        // Strips the trailing comma, e.g. two keys give " ?,  ?, " which becomes " ?,  ? " before
        // the closing bracket; this needs a non-empty list, since with no comma lastIndexOf
        // returns -1 and deleteCharAt throws.
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(" ) ");
        executeDeleteSql(formId, sql.toString(), sqlParams);
    }

    private static void executeDeleteSql(String formId, String sql, SqlParameter[] sqlParams) {
        // The delete runs on the database route of the target form's metadata, so it reaches the
        // same store as the bill.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DBRoute dBRoute = new DBRoute(type.getDBRouteKey());
        DB.execute(dBRoute, sql, sqlParams);
    }
}
