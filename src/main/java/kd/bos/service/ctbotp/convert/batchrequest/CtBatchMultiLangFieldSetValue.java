/*
 * Fills multilingual text fields for each queued set-value request from one of two sources: a
 * multilingual text property on source rows, or a multilingual property reached through a
 * base-data reference. Callers add requests to the list from getRequests, then call batchDo.
 * batchDo splits the requests by source and handles base-data requests first, then source-row
 * requests. Source rows are loaded in batches per entity, with a sharding hint when the source
 * bill uses sharded storage. Base data is loaded from cache per base-data property. Each resolved
 * request receives a CtDataEntityFieldValue of language key/value pairs, then has setValue called
 * on it.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataKeyValueValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 批量处理多语言属性字段赋值请求
 */
public class CtBatchMultiLangFieldSetValue {



    /**
     * 源单主类
     */
    private BillEntityType sourceMainType;


    /**
     * 多语言文本字段赋值请求集合
     */
    private List<CtMultiLangFieldSetValueRequest> requests = new ArrayList<>();



    /**
     * Returns the live list, not a copy, so requests added to it are what batchDo later processes.
     */
    public List<CtMultiLangFieldSetValueRequest> getRequests() {
        return requests ;
    }


    /**
     * 是否分表存储
     */
    private final boolean useSharding;


    /**
     * The source main type comes from the rule context and is fixed for the life of this object.
     */
    public CtBatchMultiLangFieldSetValue(CtSingleRuleContext ruleContext) {


        sourceMainType = ruleContext.getContext().getSourceMainType() ;

        // Decided once from the source bill's alias. It controls whether row loads are wrapped in
        // a sharding hint built from parent bill ids.
        this.useSharding = ShardingHinter.isSharding(sourceMainType.getAlias());
    }


    /**
     * Does nothing on a null or empty request list. A request with neither a source text property
     * nor a base-data property is not processed at all.
     */
    public void batchDo(){


        if(getRequests() == null || getRequests().isEmpty()){
            return;
        }


        List<CtMultiLangFieldSetValueRequest> srcMultiLangRequests = new ArrayList<>(getRequests().size());
        List<CtMultiLangFieldSetValueRequest> srcBDRefPorpRequests = new ArrayList<>(getRequests().size());


        // A request with a source text property goes only to the source-row path, even if it also
        // has a base-data property.
        for(CtMultiLangFieldSetValueRequest request : getRequests()){

            //从原始单据属性中获取字段位置
            if(request.getSrcMuliLangTextProp() != null){
                srcMultiLangRequests.add(request);
            }else if( request.getSrcBDProp() != null){

                srcBDRefPorpRequests.add(request);
            }
        }


        //获取 基础资料 多语言字段的值
        if(!srcBDRefPorpRequests.isEmpty()){
            takeBDMultiLangPropValue(srcBDRefPorpRequests);
        }

        if(!srcMultiLangRequests.isEmpty()){
            takeSrcMultiLangPropValue(srcMultiLangRequests);
        }

    }


    /**
     * 获取 源单 多语言字段的值
     */
    private void takeSrcMultiLangPropValue(List<CtMultiLangFieldSetValueRequest> srcMultiLangRequests) {


        // Keyed by the name of the entity that owns the source property, so all requests reading
        // the same header or entry share one load.
        Map<String,Set<String>> srcMultiLangPropNames = new HashMap<>(4);

        // Row ids per entity key. The sets remove duplicates when several requests point at the
        // same row.
        Map<String,Set<Object>> srcRowIds = new HashMap<>(4);


        // Union of property names across all entities, used to build one trimmed metadata type for
        // every load.
        Set<String> allPropNames = new HashSet<>(4);

        //使用分表存储时,需要的信息
        Map<Object,Object> rowParentIdMap = null;
        // The row-to-bill map is built only for sharded storage, because only the sharding hint
        // needs parent bill ids.
        if(useSharding){

            rowParentIdMap = new HashMap<>();
        }

        //获取原始单据中字段所在位置
        for(CtMultiLangFieldSetValueRequest request : srcMultiLangRequests){

            String entityKey = request.getSrcMuliLangTextProp().getParent().getName();

            allPropNames.add(request.getSrcMuliLangTextProp().getName());

            Set<String> propNames = srcMultiLangPropNames.get(entityKey);

            if(propNames == null){

                propNames = new HashSet<>(4);

                srcMultiLangPropNames.put(entityKey, propNames);
            }

            propNames.add(request.getSrcMuliLangTextProp().getName());


            Set<Object> rowIds = srcRowIds.get(entityKey);

            if(rowIds == null){
                rowIds = new HashSet<>(32);

                srcRowIds.put(entityKey, rowIds);
            }

            rowIds.addAll(request.getSrcRowIds());

            if(useSharding){
                // The request's own row id always takes its bill id through put, overwriting any
                // earlier value. Its extra row ids keep the first bill id recorded for them.
                rowParentIdMap.put(request.getSrcRowId(), request.getSrcBillId());
                for(Object extraRowId : request.getSrcRowIds()){
                    rowParentIdMap.putIfAbsent(extraRowId, request.getSrcBillId());
                }
            }
        }


        Map<String, Map<Object,DynamicObject>> srcRowDataEntities = new HashMap<>(4);


        // Narrows the source bill metadata to the requested properties so loads read only those
        // columns.
        BillEntityType subMainType = (BillEntityType)EntityMetadataCache.getSubDataEntityType(sourceMainType.getName(), allPropNames);



        // Yields one type per entity name. Entities holding none of the requested properties are
        // absent, and the loop below skips them.
        Map<String, EntityType> localEntityTypes = buildSingleSubMainType(subMainType,allPropNames);


        //获取原始单据的行数据
        for(Map.Entry<String,Set<String>> entry : srcMultiLangPropNames.entrySet()){

            EntityType entityType = localEntityTypes.get(entry.getKey());

            Set<Object> rowIds = srcRowIds.get(entry.getKey());

            // A null type here means the entity kept no requested property, so its rows are never
            // loaded and its requests are skipped later.
            if(rowIds == null || entityType == null){
                continue;
            }

            Map<Object,DynamicObject> srcRows = new HashMap<>(rowIds.size());
            srcRowDataEntities.put(entry.getKey(), srcRows);
            ShardingHintContext ctx = null;
            // Collects the bill ids of the rows about to be loaded so the hint targets only their
            // shards. A row with no mapping adds a null id.
            if(useSharding && rowParentIdMap != null){
                Set<Object> parentIds = new HashSet<>(rowParentIdMap.size());
                for(Object rowId : rowIds){
                    parentIds.add(rowParentIdMap.get(rowId));
                }
                //创建sharding实例
                ctx = ShardingHinter.tryHint(sourceMainType, parentIds.toArray());

            }
            Object[] rowObjs;
            // tryHint may return null. In that case, or without sharding, the rows load without a
            // hint.
            if(ctx != null){
                //设置sharding实例
                ctx.set();

                // The hint is closed in finally so it does not stay active on this thread if the
                // load throws.
                try {
                    rowObjs = BusinessDataReader.load(rowIds.toArray(), entityType);
                }finally {
                    ctx.close();
                }
            }else {
                rowObjs = BusinessDataReader.load(rowIds.toArray(), entityType);
            }



            // Indexes the loaded rows by primary key. Ids that were not found simply have no
            // entry.
            for(Object rowObj : rowObjs){
                Object rowId = ((DynamicObject)rowObj).getPkValue();
                srcRows.put(rowId,(DynamicObject)rowObj);
            }
        }


        for(CtMultiLangFieldSetValueRequest request : srcMultiLangRequests) {


            Object srcRowId = request.getSrcRowId();

            String srcPropName = request.getSrcMuliLangTextProp().getName();
            String entityName = request.getSrcMuliLangTextProp().getParent().getName();

            CtFieldMapItem fieldMapItem = request.getFieldMapItem();

            Map<Object, DynamicObject> srcRows = srcRowDataEntities.get(entityName);

            // No entry means this entity's rows were never loaded, so the request is left unset.
            if (srcRows == null) {
                continue;
            }
            List<String> joinValues = new ArrayList<>(10);
            // Join is used only when the request has more than one source row. It reads those
            // rows, skipping blank values.
            if(CtFieldSumType.Join.getValue() == fieldMapItem.getCtFieldSumType().getValue() && request.getSrcRowIds().size()>1){
                for(Object rowId : request.getSrcRowIds()){

                    // Rows that were not loaded count as blank. For example, rows r1, r2, r3
                    // holding "A", "", "C" give joinValues [A, C].
                    String value = srcRows.containsKey(rowId) ? srcRows.get(rowId).get(srcPropName).toString() : "";

                    if(StringUtils.isNotBlank(value)){
                        joinValues.add(value);
                    }


                }
            }
            // Only ids from getSrcRowIds were loaded, so a request whose own row id is not among
            // them finds nothing here and is skipped, even when join values were collected.
            DynamicObject srcRowDataEntity = srcRows.get(srcRowId);

            if(srcRowDataEntity == null ){
                continue;
            }

            Object propValue = srcRowDataEntity.get(srcPropName);
            // With Join and at least one non-blank value, the joined text replaces the row's own
            // value. In the example above it becomes "A,C". Otherwise the row's own value is used.
            if(!CollectionUtils.isEmpty(joinValues)){
                // The joined text, comma-separated, in the current language.
                propValue = new OrmLocaleValue();
                ((OrmLocaleValue) propValue).setLocaleValue(String.join(",", joinValues));
            }
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) propValue;
            CtDataEntityFieldValue ctDataEntityFieldValue = new CtDataEntityFieldValue();

            List<CtDataKeyValueValue> ctDataKeyValueValues = new ArrayList<>(8);
            // Copies each language entry into a key/value item, one per language held by the
            // value.
            for(Map.Entry<String,String> entry : ormLocaleValue.entrySet()){

                CtDataKeyValueValue ctDataKeyValueValue = new CtDataKeyValueValue();
                ctDataKeyValueValue.setKey(entry.getKey());
                ctDataKeyValueValue.setValue(entry.getValue());

                ctDataKeyValueValues.add(ctDataKeyValueValue);
            }
            ctDataEntityFieldValue.setKeyValues(ctDataKeyValueValues);


            // The new value is stored before setValue is called, and setValue applies it.
            request.setNewValue(ctDataEntityFieldValue);
            request.setValue();
        }



    }



    /**
     * 构建局部子实体类型
     */
    private Map<String, EntityType> buildSingleSubMainType(BillEntityType subMainType, Set<String> allPropNames) {


        // Works on a clone of the metadata type rather than on subMainType itself.
        BillEntityType localSubMainType = null;
        try {
            localSubMainType = (BillEntityType) subMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // The checked clone exception is rethrown unchecked as a KDException with an empty
            // error code.
            throw new KDException(exp, new ErrorCode("", exp.getMessage()));
        }


        Map<String, EntityType> entityTypes = new HashMap<>(4);
        Collection<EntityType> entityTypeCollection = localSubMainType.getAllEntities().values();

        // Entry properties are set aside instead of being matched by name, so child entries are
        // never kept just because they exist.
        for (EntityType entityType : entityTypeCollection) {

            Set<String> propNames = new HashSet<>(entityType.getProperties().size());

            List<IDataEntityProperty> subEntryProps = new ArrayList<>(1);

            for (IDataEntityProperty prop : entityType.getProperties()) {

                if (prop instanceof EntryProp) {
                    subEntryProps.add(prop);
                    continue;
                }

                //只需要保留几个特殊属性
                if (allPropNames.contains(prop.getName())) {
                    propNames.add(prop.getName());
                }
            }

            // An entity with no requested property is left out of the map entirely.
            if (propNames.isEmpty()) {
                continue;
            }

            // An entity with child entries is narrowed to the matched names. An entity without
            // child entries is stored unchanged, with all its properties.
            if(!subEntryProps.isEmpty()){
                EntityType subEntityType = entityType.getSubEntityType(propNames);

                entityTypes.put(entityType.getName(), subEntityType);
            }else {
                entityTypes.put(entityType.getName(), entityType);
            }

        }
        return entityTypes;
    }





    /**
     * 获取 基础资料 多语言字段的值
     *
     */
    private void takeBDMultiLangPropValue(List<CtMultiLangFieldSetValueRequest> srcBDRefPorpRequests) {

        //分别按不同的基础资料属性处理
        Map<BasedataProp, List<CtMultiLangFieldSetValueRequest>> requestsByBDProp = new HashMap<>();

        for(CtMultiLangFieldSetValueRequest request : srcBDRefPorpRequests){

            if(request.getSrcBDProp() == null){
                continue;
            }

            // Requests are grouped by base-data property so each referenced base-data type is
            // loaded once per batch.
            requestsByBDProp.computeIfAbsent(request.getSrcBDProp(),s->new ArrayList<>()).add(request);
        }

        //读取基础资料

        for(Map.Entry<BasedataProp, List<CtMultiLangFieldSetValueRequest>> entry : requestsByBDProp.entrySet()){

            BasedataProp bdProp = entry.getKey();

            List<CtMultiLangFieldSetValueRequest> currBDPropRequests = entry.getValue();

            // The referenced base-data type, used as the metadata for the cache load below.
            MainEntityType bdType = (MainEntityType) bdProp.getComplexType();

            Set<Object> srcBDIds = new HashSet<>(currBDPropRequests.size());


            for (CtMultiLangFieldSetValueRequest request : currBDPropRequests) {
                if (request.getSrcBDId() != null) {

                    // A CtDataBaseDataValue id is converted to the type of the reference's id
                    // property: parsed to Long for a LongProp, or kept as a string for a TextProp.
                    // Blank ids are dropped.
                    if(request.getSrcBDId() instanceof CtDataBaseDataValue && bdProp.getRefIdProp() instanceof LongProp){
                        String srcBDId = ((CtDataBaseDataValue)request.getSrcBDId()).getId();
                        if(StringUtils.isNotBlank(srcBDId)){
                            srcBDIds.add(Long.parseLong(srcBDId));
                        }

                    }else if(request.getSrcBDId() instanceof CtDataBaseDataValue && bdProp.getRefIdProp() instanceof TextProp){
                        String srcBDId = ((CtDataBaseDataValue)request.getSrcBDId()).getId();
                        if(StringUtils.isNotBlank(srcBDId)){
                            srcBDIds.add(srcBDId);
                        }
                    }else{
                        // Any other raw id is added only when the property's value comparator
                        // returns false for it.
                        if(!bdProp.getValueComparator().compareValue(request.getSrcBDId())){
                            srcBDIds.add(request.getSrcBDId());
                        }
                    }

                }
            }



            // When no usable id remains, no load happens and every request in this group stays
            // unset.
            if(!srcBDIds.isEmpty()){

                // Returns a map from id to object. Ids missing from the result just have no entry.
                Map<Object, DynamicObject> bdObjs = BusinessDataServiceHelper.loadFromCache(srcBDIds.toArray(), bdType);

                for (CtMultiLangFieldSetValueRequest request : currBDPropRequests) {

                    Object bdId = request.getSrcBDId();

                    if(bdId != null){

                        // The id is normalized the same way as in the collection loop above, so
                        // the lookup key matches the map keys. A blank CtDataBaseDataValue id
                        // stays as the wrapper object.
                        if(bdId instanceof CtDataBaseDataValue && bdProp.getRefIdProp() instanceof LongProp){
                            String srcBDId = ((CtDataBaseDataValue)bdId).getId();
                            if(StringUtils.isNotBlank(srcBDId)){
                                bdId = Long.parseLong(srcBDId);
                            }

                        }else if(bdId instanceof CtDataBaseDataValue && bdProp.getRefIdProp() instanceof TextProp){
                            String srcBDId = ((CtDataBaseDataValue)bdId).getId();
                            if(StringUtils.isNotBlank(srcBDId)){
                                bdId = srcBDId;
                            }
                        }
                        // Requests whose base data was not found are left unset.
                        DynamicObject bdObj = bdObjs.get(bdId);
                        if(bdObj != null){

                            //读取引用属性值(可能是多层引用)
                            Object propValue = getRefMultiLangPropValue(bdObj, request.getSrcRefBDProps());

                            OrmLocaleValue ormLocaleValue = (OrmLocaleValue)propValue;
                            CtDataEntityFieldValue ctDataEntityFieldValue = new CtDataEntityFieldValue();
                            // When the referenced value is null, a field value with no key values
                            // is still stored and applied.
                            if(ormLocaleValue != null){

                                List<CtDataKeyValueValue> ctDataKeyValueValues = new ArrayList<>(8);
                                for(Map.Entry<String,String> localeEntry : ormLocaleValue.entrySet()){
                                    CtDataKeyValueValue ctDataKeyValueValue = new CtDataKeyValueValue();
                                    ctDataKeyValueValue.setKey(localeEntry.getKey());
                                    ctDataKeyValueValue.setValue(localeEntry.getValue());


                                    ctDataKeyValueValues.add(ctDataKeyValueValue);
                                }
                                ctDataEntityFieldValue.setKeyValues(ctDataKeyValueValues);

                            }


                            request.setNewValue(ctDataEntityFieldValue);
                            request.setValue();
                        }
                    }
                }
            }
        }
    }


    /**
     * 读取引用属性值(可能是多层引用)
     */
    private Object getRefMultiLangPropValue(DynamicObject bdObj,String[] refPropNames) {

        // Starts at the base-data object and follows each name in turn. For example, names
        // {"group","name"} read bdObj.get("group") first, then .get("name") on that result.
        Object refPropValue = bdObj;
        for(String refPropName : refPropNames){

            // A step whose current value is not an object, or whose object lacks the property,
            // yields null. Every later step then stays null.
            if(refPropValue instanceof DynamicObject && ((DynamicObject)refPropValue).getDataEntityType().getProperties().containsKey(refPropName)){
                refPropValue = ((DynamicObject)refPropValue).get(refPropName);
            }else{
                refPropValue = null;
            }
            // A collection is reduced to its first row. An empty collection yields null.
            if(refPropValue instanceof DynamicObjectCollection){
                DynamicObjectCollection rows = (DynamicObjectCollection)refPropValue;

                if(!rows.isEmpty()){
                    refPropValue = rows.get(0);
                }else{
                    refPropValue = null;
                }
            }

        }

        // The value of the last step, or the starting object itself when no names are given.
        return refPropValue;
    }


}
