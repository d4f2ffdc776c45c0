/*
 * Collects attachment and picture set-value requests and converts them in one batch. Callers add
 * requests through getRequests(), then call batchDo, which passes the whole list and the save
 * context to CtAttachmentConvertHelper. Private helpers group requests by entity keys plus field
 * name and load source rows cut down to only the requested attachment fields. The loaded rows are
 * keyed first by source entity name and then by row primary key. buildSingleSubMainType clones the
 * trimmed bill type and picks, for each entity holding a requested field, a type that leaves out
 * child entries.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.helper.CtAttachmentConvertHelper;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;

public class CtSaveBatchAttachmentFieldSetValue {
    private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
    private static final Log logger = LogFactory.getLog(CtSaveBatchAttachmentFieldSetValue.class);
    private BillEntityType sourceMainType;
    // 目标对象基本信息
    private CtSaveContext ctSaveContext;
    /**
     * Filled by callers through getRequests(), and processed in insertion order with no
     * de-duplication.
     */
    private List<CtSaveAttachmentFieldSetValueRequest> requests = new ArrayList();
    private CtSaveResultManager ctSaveResultManager;

    
    public CtSaveBatchAttachmentFieldSetValue(CtSaveContext ctSaveContext,
        CtSaveResultManager ctSaveResultManager) {
        this.ctSaveContext = ctSaveContext;
        this.ctSaveResultManager = ctSaveResultManager;
    }

    public List<CtSaveAttachmentFieldSetValueRequest> getRequests() {
        return requests;
    }

    public CtSaveContext getCtSaveContext() {
        return ctSaveContext;
    }
    
    public void batchDo() {
        // 转换附件和图片
        CtAttachmentConvertHelper.batchSaveAttachmentFieldData(
            requests, ctSaveContext);
    }

    private Map<String, List<CtSaveAttachmentFieldSetValueRequest>> groupRequest(
        List<CtSaveAttachmentFieldSetValueRequest> lists) {
        Map<String, List<CtSaveAttachmentFieldSetValueRequest>> groupMap = new HashMap<>();
        for (CtSaveAttachmentFieldSetValueRequest request : lists) {
            CtDataEntityField ctDataEntityField = request.getCtDataEntityField();
            // Requests on the same field name in different entities stay in separate groups
            // because the entity keys are part of the string.
            String key = ctDataEntityField.getEntityKeys() + ctDataEntityField.getName();
            // The first request for a key creates its list, later ones are appended, so input
            // order is kept within each group.
            if (!groupMap.containsKey(key)) {
                List<CtSaveAttachmentFieldSetValueRequest> requests = new ArrayList<>(16);
                groupMap.put(key, requests);
            }
            groupMap.get(key).add(request);
        }
        return groupMap;
    }

    // 获取数据，获取的数据是进行了裁剪的，避免溢出
    private Map<String, Map<Object, DynamicObject>> loadSourceEntityRows() {
        // 合并源附件或图片字段在对象类型中的定义
        Set<String> allPropNames = new HashSet<>(4);
        // Map<源对象实体, 源对象待读取的字段>  
        Map<String, Set<String>> srcAttachmentPropNames = new HashMap<>(4);
        // Map<源对象实体, 源对象待读取的行ID信息>
        Map<String, Set<Object>> srcRowIds = new HashMap<>(4);
        for (CtSaveAttachmentFieldSetValueRequest request : requests) {
            // Groups by the name of the entity (header or entry) that owns the source attachment
            // property, since each entity's rows are loaded separately.
            String entityKey = request.getSrcAttachmentProp().getParent().getName();
            allPropNames.add(request.getSrcAttachmentProp().getName());

            Set<String> propNames =
                srcAttachmentPropNames.get(entityKey);
            if (propNames == null) {
                propNames = new HashSet<>(4);
                srcAttachmentPropNames.put(entityKey, propNames);
            }
            propNames.add(request.getSrcAttachmentProp().getName());

            Set<Object> rowIds = srcRowIds.get(entityKey);
            if (rowIds == null) {
                rowIds = new HashSet<>(requests.size());
                srcRowIds.put(entityKey, rowIds);
            }
            // Row ids from all requests on one entity are merged into a set, so a row shared by
            // several requests is read only once.
            rowIds.addAll(request.getSrcRowIds());
        }

        Map<String, Map<Object, DynamicObject>> srcAllDataEntities =
            new HashMap<>(4);
        // Trims the cached bill type to the requested attachment property names, so the read
        // carries only those fields.
        BillEntityType subMainType = (BillEntityType)EntityMetadataCache
            .getSubDataEntityType(sourceMainType.getName(), allPropNames);
        Map<String, EntityType> localEntityTypes = buildSingleSubMainType(subMainType,
            allPropNames);
        for (Map.Entry<String, Set<String>> entry : srcAttachmentPropNames
            .entrySet()) {
            EntityType entityType = localEntityTypes.get(entry.getKey());
            Set<Object> rowIds = srcRowIds.get(entry.getKey());
            // Entities with no row ids or no usable type after trimming are skipped and get no
            // entry in the result.
            if (rowIds == null || entityType == null) {
                continue;
            }

            Map<Object, DynamicObject> srcRows =
                new HashMap<>(rowIds.size());
            srcAllDataEntities.put(entry.getKey(), srcRows);

            // 加载对象数据
            Object[] rowObjs = BusinessDataReader.load(rowIds.toArray(),
                entityType);
            // Rows the reader returns are indexed by primary key; ids that return no row simply
            // have no entry.
            for (Object rowObj : rowObjs) {
                Object rowId = ((DynamicObject)rowObj).getPkValue();
                srcRows.put(rowId, (DynamicObject)rowObj);
            }
        }

        return srcAllDataEntities;
    }
    
    /**
     * 构造单条实体类型，将主子单据忽略掉，只保留当前实体和本实体的简单字段
     * @param subMainType
     */
    private Map<String, EntityType> buildSingleSubMainType(
        BillEntityType subMainType, Set<String> allPropNames) {
        BillEntityType localSubMainType = null;
        try {
            // Works on a clone, not on the type instance returned by the metadata cache.
            localSubMainType = (BillEntityType)subMainType.clone();
        }
        catch (CloneNotSupportedException exp) {
            // A clone failure is rethrown as a KDException with an empty code and the original
            // message.
            throw new KDException(exp, new ErrorCode("", exp.getMessage()));
        }

        Map<String, EntityType> entityTypes = new HashMap<>(4);
        for (EntityType entityType : localSubMainType.getAllEntities()
            .values()) {
            Set<String> propNames = new HashSet<>(
                entityType.getProperties().size());
            List<IDataEntityProperty> subEntryProps = new ArrayList<>(1);
            // Entry properties are only noted; other properties are kept just when their name was
            // requested.
            for (IDataEntityProperty prop : entityType.getProperties()) {
                // 分录字段
                if (prop instanceof EntryProp) {
                    subEntryProps.add(prop);
                } else {
                    if (allPropNames.contains(prop.getName())) {
                        propNames.add(prop.getName());
                    }
                }
            }

            // An entity holding none of the requested fields gets no type, so its rows are never
            // loaded.
            if (propNames.isEmpty()) {
                continue;
            }
            // An entity with child entries is cut to a sub type of only the requested fields, so
            // loading it does not pull in entry rows; an entity without entries is used as it is.
            if (!subEntryProps.isEmpty()) {

                EntityType subEntityType = entityType
                    .getSubEntityType(propNames);

                entityTypes.put(entityType.getName(), subEntityType);
            } else {
                entityTypes.put(entityType.getName(), entityType);
            }
        }

        return entityTypes;
    }
}
