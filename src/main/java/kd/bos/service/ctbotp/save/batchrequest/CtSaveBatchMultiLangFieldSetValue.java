/*
 * Batch-fills multi-language text values onto save requests. A value comes either straight from
 * source bill rows or from a field reached through a source base-data reference. batchDo splits
 * the registered requests by which source property each one carries and runs the base-data group
 * before the source-text group. The text path collects property names and row ids per entity and
 * builds a trimmed entity type holding only those properties. It then loads each entity's rows in
 * one call, under a shard hint when the source bill type is sharded. The base-data path groups
 * requests by reference property, loads the referenced objects from cache and follows each
 * request's property-name path; every value found is passed on through setNewValue followed by
 * setValue.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 批量多语言字段赋值
 */
public class CtSaveBatchMultiLangFieldSetValue {

  /**
   * Source bill type taken from the rule context; it is used both to build the trimmed entity type
   * and as the target of shard hints.
   */
  private BillEntityType sourceMainType;
  /**
   * Callers add requests through getRequests before batchDo runs; the getter hands out this same
   * list.
   */
  private List<CtSaveMultiLangFieldSetValueRequest> requests = new ArrayList<>();

  /**
   * Fixed at construction from the source bill alias; when true, row loads are routed by the ids
   * of the bills that own the rows.
   */
  private final boolean useSharding;

  public CtSaveBatchMultiLangFieldSetValue(CtSingleRuleContext ruleContext) {
    sourceMainType = ruleContext.getContext().getSourceMainType();
    useSharding = ShardingHinter.isSharding(sourceMainType.getAlias());
  }

  public List<CtSaveMultiLangFieldSetValueRequest> getRequests() {
    return this.requests;
  }


  /**
   * Does nothing on an empty list. A request with a multi-language text property goes to the text
   * path even if it also has a base-data property, and a request with neither is ignored.
   */
  public void batchDo() {
    if (getRequests() == null || getRequests().isEmpty()) {
      return;
    }
    List<CtSaveMultiLangFieldSetValueRequest> srcMultiLangRequests = new ArrayList<>(getRequests().size());
    List<CtSaveMultiLangFieldSetValueRequest> srcBDRefPorpRequests = new ArrayList<>(getRequests().size());
    for (CtSaveMultiLangFieldSetValueRequest request : getRequests()) {
      if (request.getSrcMuliLangTextProp() != null) {
        srcMultiLangRequests.add(request);
      } else if (request.getSrcBDProp() != null) {
        srcBDRefPorpRequests.add(request);
      }
    }
    if (!srcBDRefPorpRequests.isEmpty()) {
      takeBDMultiLangPropValue(srcBDRefPorpRequests);
    }
    if (!srcMultiLangRequests.isEmpty()) {
      takeSrcMultiLangPropValue(srcMultiLangRequests);
    }
  }
  //----------------------------------------------取多语言字段的值------------------------------------------

  /**
   * 取多语言字段的值
   */
  private void takeSrcMultiLangPropValue(List<CtSaveMultiLangFieldSetValueRequest> srcMultiLangRequests) {
    // Per entity name (header or entry), the requested property names and the union of requested
    // row ids; allPropNames spans every entity and is used to build the trimmed bill type.
    Map<String, Set<String>> srcMultiLangPropNames = new HashMap<>(4);//key:entryKey
    Map<String, Set<Object>> srcRowIds = new HashMap<>(4);
    Set<String> allPropNames = new HashSet<>(4);
    // Stays null without sharding, so the hint step further down is skipped.
    Map<Object, Object> rowParentIdMap = null;
    if (useSharding) {//分库模式下，需要把该行所在的单据id取出来，以在取分录行时做分库定位
      rowParentIdMap = new HashMap<>();
    }
    for (CtSaveMultiLangFieldSetValueRequest request : srcMultiLangRequests) {
      String entityKey = request.getSrcMuliLangTextProp().getParent().getName();
      allPropNames.add(request.getSrcMuliLangTextProp().getName());
      Set<String> propNames = srcMultiLangPropNames.get(entityKey);
      if (propNames == null) {
        propNames = new HashSet<>(4);
        srcMultiLangPropNames.put(entityKey, propNames);
      }
      propNames.add(request.getSrcMuliLangTextProp().getName());

      Set<Object> rowIds = srcRowIds.get(entityKey);
      if (rowIds == null) {
        rowIds = new HashSet<>(32);
        srcRowIds.put(entityKey, rowIds);
      }
      rowIds.addAll(request.getSrcRowIds());

      if (useSharding) {
        // Keyed by each of the request's row ids, so each loaded row can be traced back to its bill
        // for shard routing.
        for (Object srcRowId : request.getSrcRowIds()) {
          rowParentIdMap.put(srcRowId, request.getSrcBillId());
        }
      }
    }

    Map<String, Map<Object, DynamicObject>> srcRowDataEntities = new HashMap<>(4);// key:entryKey, rowId, rowObject
    // Trimmed metadata holding only the requested properties, so each load carries just those
    // properties.
    BillEntityType subMainType = (BillEntityType) EntityMetadataCache.getSubDataEntityType(sourceMainType.getName(), allPropNames);
    // Maps an entity name to the type used for loading it; an entity missing from this map is
    // skipped and its requests receive no value.
    Map<String, EntityType> localEntityTypes = buildSingleSubMainType(subMainType, allPropNames);
    for (Entry<String, Set<String>> entry : srcMultiLangPropNames.entrySet()) {
      EntityType entityType = localEntityTypes.get(entry.getKey());
      Set<Object> rowIds = srcRowIds.get(entry.getKey());
      if (rowIds == null || entityType == null) {
        continue;
      }
      Map<Object, DynamicObject> srcRows = new HashMap<>(rowIds.size());
      srcRowDataEntities.put(entry.getKey(), srcRows);
      ShardingHintContext ctx = null;
      // The bill ids owning this entity's rows are gathered for the hint. For example, rows 11 and
      // 12 of bill 5 and row 20 of bill 7 give parent ids {5, 7}. If tryHint returns null, the
      // plain load below runs instead.
      if (useSharding && rowParentIdMap != null) {
        Set<Object> parentIds = new HashSet<>(rowParentIdMap.size());
        for (Object rowId : rowIds) {
          parentIds.add(rowParentIdMap.get(rowId));
        }
        ctx = ShardingHinter.tryHint(sourceMainType, parentIds.toArray());
      }
      Object[] rowObjs;
      if (ctx != null) {
        // The hint is set only around the load and is closed in finally, so it stays confined to
        // this one read even when the load throws.
        ctx.set();
        try {
          rowObjs = BusinessDataReader.load(rowIds.toArray(), entityType);
        } finally {
          ctx.close();
        }
      } else {
        rowObjs = BusinessDataReader.load(rowIds.toArray(), entityType);
      }

      // Rows are indexed by primary key; a requested id with no stored row simply gets no entry.
      for (Object rowObj : rowObjs) {
        Object rowId = ((DynamicObject) rowObj).getPkValue();
        srcRows.put(rowId, (DynamicObject) rowObj);
      }
    }
    for (CtSaveMultiLangFieldSetValueRequest request : srcMultiLangRequests) {
      Object srcRowId = request.getSrcRowId();
      String srcPropName = request.getSrcMuliLangTextProp().getName();
      String entityName = request.getSrcMuliLangTextProp().getParent().getName();
      CtFieldMapItem fieldMapItem = request.getFieldMapItem();
      Map<Object, DynamicObject> srcRows = srcRowDataEntities.get(entityName);
      if (srcRows == null) {
        continue;
      }
      List<String> joinValues = new ArrayList<>(10);
      // With the Join sum type and more than one loaded row for this entity, the non-blank text of
      // every loaded row of that entity is collected; for example "Red" and "Blue" are joined as
      // "Red,Blue". If all the values are blank, the request falls through to its own row value.
      if (CtFieldSumType.Join.getValue() == fieldMapItem.getCtFieldSumType().getValue() && srcRows.size() > 1) {
        for (Entry<Object, DynamicObject> objectDynamicObjectEntry : srcRows.entrySet()) {
          String value = objectDynamicObjectEntry.getValue().get(srcPropName).toString();
          if (StringUtils.isNotBlank(value)) {
            joinValues.add(value);
          }
        }
      }
      if (!CollectionUtils.isEmpty(joinValues)) {
        //join字段取值,设值
        request.setNewValue(StringUtils.join(joinValues.toArray(), ","));
        request.setValue();
        continue;
      }

      // Otherwise the value comes from the request's own source row; if that row is missing, the
      // request is left untouched.
      DynamicObject srcRowDataEntity = srcRows.get(srcRowId);
      if (srcRowDataEntity == null) {
        continue;
      }
      Object propValue = srcRowDataEntity.get(srcPropName);
      request.setNewValue(propValue);
      request.setValue();
    }
  }

  /**
   * Clones the trimmed bill type and, for each entity holding at least one requested property,
   * picks a load type. An entity that contains entry properties is narrowed again to just the
   * requested names through getSubEntityType, while others are used as they are. Entities with
   * none of the names are left out of the map.
   */
  private Map<String, EntityType> buildSingleSubMainType(BillEntityType subMainType, Set<String> allPropNames) {
    BillEntityType localSubMainType = null;
    try {
      localSubMainType = (BillEntityType) subMainType.clone();
    } catch (CloneNotSupportedException exp) {
      // A clone failure is rethrown as a KDException that carries the original message.
      throw new KDException(exp, new ErrorCode("", exp.getMessage()));
    }
    Map<String, EntityType> entityTypes = new HashMap<>(4);
    for (EntityType entityType : localSubMainType.getAllEntities().values()) {
      Set<String> propNames = new HashSet<>(entityType.getProperties().size());
      List<IDataEntityProperty> subEntryProps = new ArrayList<>(1);
      for (IDataEntityProperty prop : entityType.getProperties()) {
        if (prop instanceof EntryProp) {
          subEntryProps.add(prop);
          continue;
        }
        if (allPropNames.contains(prop.getName())) {
          propNames.add(prop.getName());
        }
      }
      if (propNames.isEmpty()) {
        continue;
      }
      if (!subEntryProps.isEmpty()) {
        EntityType subEntityType = entityType.getSubEntityType(propNames);
        entityTypes.put(entityType.getName(), subEntityType);
      } else {
        entityTypes.put(entityType.getName(), entityType);
      }
    }
    return entityTypes;
  }


  //----------------------------------------------取基础字段字段的值--------------------------------------------

  /**
   * 取基础字段字段的值
   */
  private void takeBDMultiLangPropValue(List<CtSaveMultiLangFieldSetValueRequest> srcBDRefPorpRequests) {
    // Requests are grouped by base-data property, so each referenced type is loaded once.
    Map<BasedataProp, List<CtSaveMultiLangFieldSetValueRequest>> requestsByBDProp = new HashMap<>();
    for (CtSaveMultiLangFieldSetValueRequest request : srcBDRefPorpRequests) {
      if (request.getSrcBDProp() == null) {
        continue;
      }
      requestsByBDProp.computeIfAbsent(request.getSrcBDProp(), s -> new ArrayList<>()).add(request);
    }
    for (Entry<BasedataProp, List<CtSaveMultiLangFieldSetValueRequest>> entry : requestsByBDProp.entrySet()) {
      BasedataProp bdProp = entry.getKey();
      List<CtSaveMultiLangFieldSetValueRequest> currBDPropRequests = entry.getValue();
      MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
      Set<Object> srcBDIds = new HashSet<>(currBDPropRequests.size());
      for (CtSaveMultiLangFieldSetValueRequest request : currBDPropRequests) {
        // Null ids are left out of the load, as are ids for which the property's value comparator
        // returns true from compareValue.
        if (request.getSrcBDId() != null && !bdProp.getValueComparator().compareValue(request.getSrcBDId())) {
          srcBDIds.add(request.getSrcBDId());
        }
      }
      if (srcBDIds.isEmpty()) {
        continue;
      }
      // Cached load; a request whose id is absent from the result is left untouched.
      Map<Object, DynamicObject> bdObjs = BusinessDataServiceHelper.loadFromCache(srcBDIds.toArray(), bdType);
      for (CtSaveMultiLangFieldSetValueRequest request : currBDPropRequests) {
        Object bdId = request.getSrcBDId();
        if (bdId == null) {
          continue;
        }
        DynamicObject bdObj = bdObjs.get(bdId);
        if (bdObj == null) {
          continue;
        }
        Object propValue = getRefMultiLangPropValue(bdObj, request.getSrcRefBDProps());
        request.setNewValue(propValue);
        request.setValue();
      }
    }
  }

  /**
   * Walks refPropNames from the base-data object one name at a time. A name missing from the
   * current object's type, or a value that is not an object before a further step, yields null and
   * stays null. A collection is replaced by its first row, and an empty one becomes null. For
   * example, the path ["group", "name"] reads bdObj.group and then that object's name.
   */
  private Object getRefMultiLangPropValue(DynamicObject bdObj, String[] refPropNames) {
    Object refPropValue = bdObj;
    for (String refPropName : refPropNames) {
      if (refPropValue instanceof DynamicObject && ((DynamicObject) refPropValue).getDataEntityType().getProperties().containsKey(refPropName)) {
        refPropValue = ((DynamicObject) refPropValue).get(refPropName);
      } else {
        refPropValue = null;
      }
      if (refPropValue instanceof DynamicObjectCollection) {
        DynamicObjectCollection rows = (DynamicObjectCollection) refPropValue;
        if (!rows.isEmpty()) {
          refPropValue = rows.get(0);
          continue;
        } else {
          refPropValue = null;
        }
      }
    }
    return refPropValue;
  }
}
