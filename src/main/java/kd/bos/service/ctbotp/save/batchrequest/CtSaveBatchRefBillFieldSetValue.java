/*
 * Fills reference-bill fields on target rows during save by copying each request's source
 * reference id into the target. batchDo groups requests by target field and referenced bill type,
 * and setFieldValue handles each group. When neither the field nor the target bill names an
 * organization property, ids are copied straight away. Otherwise requests are split by the
 * organization on each request's active row: rows without an organization are copied as they are,
 * and in other organizations a request without a source id can mark the batch as failed. Callers
 * add requests through getRequests before batchDo and read isFail afterwards.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;

/**
 * 批量组织间关联表单字段赋值
 */
public class CtSaveBatchRefBillFieldSetValue {

  private static final Log log = LogFactory.getLog(CtSaveBatchOrgSeprFieldSetValue.class);
  private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

  private CtSaveResultManager ctSaveResultManager;
  private CtReportManager reportManager;
  /**
   * Becomes true when a request in an organization group has no source reference id and at least
   * one source row; after construction nothing resets it.
   */
  private boolean fail = false;
  private BillEntityType targetMainType;
  /**
   * Live list filled by callers before batchDo runs.
   */
  private List<CtSaveRefBillFieldSetValueRequest> requests = new ArrayList<>();

  public CtSaveBatchRefBillFieldSetValue(CtSaveContext ctSaveContext, CtSaveResultManager ctSaveResultManager) {
    this.ctSaveResultManager = ctSaveResultManager;
    this.reportManager = ctSaveResultManager.getReporter();
    this.targetMainType = ctSaveContext.getTargetMainType();
    this.fail = false;
  }

  public BillEntityType getTargetMainType() {
    return this.targetMainType;
  }


  public List<CtSaveRefBillFieldSetValueRequest> getRequests() {
    return this.requests;
  }

  public boolean isFail() {
    return this.fail;
  }

  public void batchDo() {
    // One group per CtSaveRefBillFieldGroupKey, which is built from the target field and its
    // referenced bill type.
    Map<CtSaveRefBillFieldGroupKey, List<CtSaveRefBillFieldSetValueRequest>> fields = new HashMap<>();
    for (CtSaveRefBillFieldSetValueRequest request : requests) {
      RefBillProp field = request.getTargetFieldProp();
      // The cast requires the field's complex type to be a bill type; any other type throws
      // ClassCastException.
      BillEntityType refBDType = (BillEntityType) field.getComplexType();
      CtSaveRefBillFieldGroupKey groupKey = new CtSaveRefBillFieldGroupKey(field, refBDType);
      if (!fields.containsKey(groupKey)) {
        fields.put(groupKey, new ArrayList<>());
      }
      fields.get(groupKey).add(request);
    }
    for (Entry<CtSaveRefBillFieldGroupKey, List<CtSaveRefBillFieldSetValueRequest>> entry : fields.entrySet()) {
      setFieldValue(entry.getKey(), entry.getValue());
    }
  }

  /**
   * 给字段赋值
   */
  private void setFieldValue(CtSaveRefBillFieldGroupKey fldGroupKey, List<CtSaveRefBillFieldSetValueRequest> fldRequests) {
    RefBillProp targetFieldProp = fldGroupKey.getTargetFieldProp();
    // A field-level organization property takes precedence over the bill's main organization; when
    // both are blank there is no organization split and ids are copied directly.
    String useOrgPropName = getUseOrgFieldKey(targetFieldProp);
    if (StringUtils.isBlank(useOrgPropName)) {
      setSrcFieldValue(fldRequests);
      return;
    }
    List<CtSaveRefBillFieldSetValueRequest> changeOrgRequests = findOrgChangedRequests(fldGroupKey, fldRequests, useOrgPropName);
    if (changeOrgRequests.isEmpty()) {
      return;
    }
    Map<Long, List<CtSaveRefBillFieldSetValueRequest>> dctByUseOrg = groupByOrg(targetFieldProp, useOrgPropName, changeOrgRequests);
    for (Entry<Long, List<CtSaveRefBillFieldSetValueRequest>> entry : dctByUseOrg.entrySet()) {
      Long useOrgId = entry.getKey();
      // Key 0 collects rows whose organization value is empty, and these are copied without
      // checks.
      if (Long.compare(useOrgId, 0) == 0) {
        setSrcFieldValue(entry.getValue());
      } else {
        List<CtSaveRefBillFieldSetValueRequest> orgRequests = new ArrayList<>(entry.getValue().size());
        for (CtSaveRefBillFieldSetValueRequest request : entry.getValue()) {
          orgRequests.add(request);
        }
        // Within a set organization, a null source id is reported through addErrorMessage and
        // nothing is written for that request.
        for (CtSaveRefBillFieldSetValueRequest request : orgRequests) {
          Object obj = request.getSourceRefId();
          if (obj != null) {
            request.setTargetRefId(obj);
            request.setValue();
          } else {
            addErrorMessage(fldGroupKey, useOrgPropName, useOrgId, request);
          }
        }
      }
    }

  }

  private List<CtSaveRefBillFieldSetValueRequest> findOrgChangedRequests(CtSaveRefBillFieldGroupKey fldGroupKey,
                                                                         List<CtSaveRefBillFieldSetValueRequest> fldRequests,
                                                                         String useOrgFld) {

    List<CtSaveRefBillFieldSetValueRequest> changeOrgRequests = new ArrayList<>(fldRequests);
    return changeOrgRequests;
  }

  private BillEntityType getSrcFldRefType(CtFieldMapItem fieldMapItem, BillEntityType targetFldRefType) {
    BillEntityType refBDType = null;

    refBDType = targetFldRefType;
    return refBDType;
  }

  /**
   * Reads the organization on each request's active row through a RowDataModel built on the target
   * field's entity and positioned by setRowContext; a null organization maps to key 0. For
   * example, rows with organizations 100, 100 and none give {100: [r1, r2], 0: [r3]}.
   */
  private Map<Long, List<CtSaveRefBillFieldSetValueRequest>> groupByOrg(RefBillProp targetFieldProp, String useOrgPropName,
                                                                        List<CtSaveRefBillFieldSetValueRequest> requests) {
    Map<Long, List<CtSaveRefBillFieldSetValueRequest>> dctByUseOrg = new HashMap<>();
    RowDataModel rowDataModel = new RowDataModel(targetFieldProp.getParent().getName(), targetMainType);
    for (CtSaveRefBillFieldSetValueRequest request : requests) {
      rowDataModel.setRowContext(request.getActiveRow());
      // The casts require the organization property to hold a DynamicObject whose key is a Long.
      DynamicObject useOrg = (DynamicObject) rowDataModel.getValue(useOrgPropName);
      Long useOrgId = Long.valueOf(0);
      if (useOrg != null) {
        useOrgId = (Long) useOrg.getPkValue();
      }
      if (!dctByUseOrg.containsKey(useOrgId)) {
        dctByUseOrg.put(useOrgId, new ArrayList<>());
      }
      dctByUseOrg.get(useOrgId).add(request);
    }
    return dctByUseOrg;
  }

  /**
   * Copies each source id as it is, including null.
   */
  private void setSrcFieldValue(List<CtSaveRefBillFieldSetValueRequest> requests) {
    for (CtSaveRefBillFieldSetValueRequest request : requests) {
      request.setTargetRefId(request.getSourceRefId());
      request.setValue();
    }
  }


  /**
   * Returns null when both the field's organization property and the bill's main organization are
   * blank.
   */
  private String getUseOrgFieldKey(RefBillProp targetFieldProp) {
    if (StringUtils.isNotBlank(targetFieldProp.getOrgProp())) {
      return targetFieldProp.getOrgProp();
    }
    if (StringUtils.isNotBlank(targetMainType.getMainOrg())) {
      return targetMainType.getMainOrg();
    }
    return null;
  }


  /**
   * Loads a single base-data object from cache and returns its display text, or the id as text
   * when it is not found; a null id gives null.
   */
  private String getBDDisplayValue(BasedataProp bdProp, Object id) {
    if (id == null) {
      return null;
    }
    DynamicObjectType bdType = bdProp.getDynamicComplexPropertyType();
    Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[]{id}, bdType);
    if (objs.isEmpty() || !objs.containsKey(id)) {
      return String.valueOf(id);
    }
    return bdProp.getDisplayValue(objs.get(id));
  }

  private String getBillDisplayValue(RefBillProp refBillProp, Object id) {
    if (id == null) {
      return null;
    }
    DynamicObjectType bdType = refBillProp.getDynamicComplexPropertyType();
    Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[]{id}, bdType);
    if (objs.isEmpty() || !objs.containsKey(id)) {
      return String.valueOf(id);
    }
    return refBillProp.getDisplayValue(objs.get(id));
  }


  /**
   * Looks up the organization property by name and resolves its display text, then marks the batch
   * as failed if the request has any source row.
   */
  private void addErrorMessage(CtSaveRefBillFieldGroupKey fldGroupKey,
                               String useOrgPropName,
                               Long useOrgId,
                               CtSaveRefBillFieldSetValueRequest request) {
    RefBillProp targetRefBillProp = request.getTargetFieldProp();
    String targetPropName = targetRefBillProp.getName();
    OrgProp useOrgProp = (OrgProp) this.targetMainType.findProperty(useOrgPropName);
    String useOrgNumber = getBDDisplayValue(useOrgProp, useOrgId);
    String failMessage = null;
    for (DynamicObject sourceRow : request.getSourceRows()) {
      this.fail = true;
    }
  }

}
