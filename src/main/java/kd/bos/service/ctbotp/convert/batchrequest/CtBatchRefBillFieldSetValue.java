/*
 * Holds the state for setting reference-bill fields during one conversion rule, and helpers that
 * decide how each queued request gets its target reference id. The constructor takes the source
 * and target bill types from the rule context and the reporter from the result manager. Callers
 * fill the live request list through getRequests. findOrgChangedRequests compares the source
 * organization with the target use organization and writes the source reference id straight into
 * matching requests. groupByOrg buckets requests by use-organization id, and the display helpers
 * turn ids into readable text through the cache.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleResultManager;
import kd.bos.service.ctbotp.convert.compiler.AbstractCtEntityMap;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;

public class CtBatchRefBillFieldSetValue {

	private static final Log log = LogFactory.getLog(CtBatchOrgSeprFieldSetValue.class);

	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

	private CtSingleRuleContext ruleContext;
	private CtSingleRuleResultManager ruleResultManager;
	private CtReportManager reportManager;
	private boolean fail = false;
	private AbstractCtEntityMap linkEntityMap;
	private BillEntityType sourceMainType;
	private BillEntityType targetMainType;

	/**
	 * The getter returns this same list object, so requests added by callers accumulate here
	 * across the rule.
	 */
	private List<CtRefBillFieldSetValueRequest> requests = new ArrayList<CtRefBillFieldSetValueRequest>();

	public CtBatchRefBillFieldSetValue(CtSingleRuleContext ruleContext,
			CtSingleRuleResultManager ruleResultManager, AbstractCtEntityMap linkEntityMap) {
		super();
		this.ruleContext = ruleContext;
		this.ruleResultManager = ruleResultManager;
		this.reportManager = ruleResultManager.getConvertResultManager().getReporter();

		this.linkEntityMap = linkEntityMap;
		this.sourceMainType = ruleContext.getContext().getSourceMainType();
		this.targetMainType = ruleContext.getContext().getTargetMainType();
		// Defaults to the source main type. A link-entity map picks its link entity key. Otherwise
		// a sub-entry key overrides an entry key, because it is assigned last.
		EntityType linkEntity = sourceMainType;
		if (linkEntityMap instanceof CtLinkEntityMap) {
			linkEntity = (EntityType) ruleContext.getContext().getSourceMainType().getAllEntities()
					.get(((CtLinkEntityMap) linkEntityMap).getSourceLinkEntityKey());
		} else {
			if (StringUtils.isNotBlank(linkEntityMap.getSourceEntryKey())) {
				linkEntity = (EntityType) sourceMainType.getAllEntities().get(linkEntityMap.getSourceEntryKey());
			}
			if (StringUtils.isNotBlank(linkEntityMap.getSourceSubEntryKey())) {
				linkEntity = (EntityType) sourceMainType.getAllEntities().get(linkEntityMap.getSourceSubEntryKey());
			}
		}
		this.fail = false;
	}

	public BillEntityType getSourceMainType() {
		return sourceMainType;
	}

	public BillEntityType getTargetMainType() {
		return targetMainType;
	}

	public List<CtRefBillFieldSetValueRequest> getRequests() {
		return requests;
	}

	public boolean isFail() {
		return fail;
	}

	public void batchDo() {
	}

	/**
	 * Requires fldRequests to be non-empty, since the first request supplies the field mapping and
	 * the source-organization handler. Returns the requests that still need cross-organization
	 * handling. Those whose organizations match are finished here and left out of the result.
	 */
	private List<CtRefBillFieldSetValueRequest> findOrgChangedRequests(CtRefBillFieldGroupKey fldGroupKey,
			List<CtRefBillFieldSetValueRequest> fldRequests, String useOrgFld) {
		// Works on a copy so that removing finished requests does not disturb the loop over
		// fldRequests.
		List<CtRefBillFieldSetValueRequest> changeOrgRequests = new ArrayList<CtRefBillFieldSetValueRequest>(fldRequests);
		CtFieldMapItem fieldMapItem = fldRequests.get(0).getFieldMapItem();
		// The handler from the first request is applied to every request in the group. Without a
		// handler, every request is returned for further handling.
		ICtGetValueMode srcOrg_GetHandler = changeOrgRequests.get(0).getSrcOrg_GetHandler();
		if(srcOrg_GetHandler==null)
			return changeOrgRequests;
		BillEntityType refBillType = getSrcFldRefType(fieldMapItem, fldGroupKey.getTargetFieldRefType());
		if(!StringUtils.equals(refBillType.getName(), fldGroupKey.getTargetFieldRefType().getName())){ // 源单据类型与目标单据类型不一致，不校验跨组织
			return changeOrgRequests;
		}		
		Long srcOrgId,targetOrgId;
		RowDataModel rowDataModel = new RowDataModel(fldGroupKey.getTargetFieldProp().getParent().getName(), targetMainType);	
		// Reads the id column of the organization field rather than the organization object.
		String useOrgFld_Id=useOrgFld+"_id";
		for (CtRefBillFieldSetValueRequest fldRequest : fldRequests) {
			srcOrgId = (Long) srcOrg_GetHandler.getValue(linkEntityMap.getBaseDataPropInfoMap(),
					linkEntityMap.getSrcFldPropertys(), fldRequest.getSourceRows().get(0));
			// A missing organization on either side counts as 0, so two missing organizations
			// compare equal. For example, null and null become 0 and 0, and the request is set
			// directly.
			if(srcOrgId==null) srcOrgId=0L;
			targetOrgId =(Long) rowDataModel.getValue(useOrgFld_Id);
			if(targetOrgId==null)targetOrgId=0L;
			// Equal organizations, for example source 100 and target 100, take the source
			// reference id unchanged as a string value. The request is then applied at once and
			// dropped from the returned list.
			if(Long.compare(srcOrgId, targetOrgId)==0){
				fldRequest.setTargetRefId(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(fldRequest.getSourceRefId())));
				fldRequest.setValue();
				changeOrgRequests.remove(fldRequest);
			}		
		}
		return changeOrgRequests;
			
	}
	
	// 源字段引用类型
	private BillEntityType getSrcFldRefType(CtFieldMapItem fieldMapItem, BillEntityType targetFldRefType) {
		BillEntityType refBDType = null;
		switch (fieldMapItem.getCtFieldConvertType()) {
		case CONSTANT:
		case Formula:
		case ByCondition:
			refBDType = targetFldRefType;
			break;
		default:
			IDataEntityProperty srcFieldProp = sourceMainType.findProperty(fieldMapItem.getSourceFieldKey());
			BillEntityType srcRefType = (BillEntityType) ((RefBillProp) srcFieldProp).getComplexType();
			refBDType = srcRefType;
		}
		return refBDType;
	}

	/**
	 * Builds one list per use-organization id. A missing organization goes under key 0. A list is
	 * created the first time its id is seen, so each request lands in exactly one bucket.
	 */
	private Map<Long, List<CtRefBillFieldSetValueRequest>> groupByOrg(
			RefBillProp targetFieldProp, String useOrgPropName,
			List<CtRefBillFieldSetValueRequest> requests) {
		Map<Long, List<CtRefBillFieldSetValueRequest>> dctByUseOrg = new HashMap<Long, List<CtRefBillFieldSetValueRequest>>();
		Long useOrgId;
		RowDataModel rowDataModel;
			
		rowDataModel = new RowDataModel(targetFieldProp.getParent().getName(), targetMainType);
		for (CtRefBillFieldSetValueRequest request : requests) {			
			DynamicObject useOrg = (DynamicObject) rowDataModel.getValue(useOrgPropName);
			useOrgId = 0L;
			if (useOrg != null) {
				useOrgId = (Long) useOrg.getPkValue();
			}
			if (!dctByUseOrg.containsKey(useOrgId)) {
				dctByUseOrg.put(useOrgId, new ArrayList<CtRefBillFieldSetValueRequest>());
			}
			dctByUseOrg.get(useOrgId).add(request);
		}
		return dctByUseOrg;
	}

	// 不跨组织
	private void setSrcFieldValue(List<CtRefBillFieldSetValueRequest> requests) {
		// Used when no cross-organization lookup applies. Each request gets its own source
		// reference id as a string value and is applied immediately.
		for (CtRefBillFieldSetValueRequest request : requests) {
			request.setTargetRefId(CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(request.getSourceRefId())));
			request.setValue();
		}
	}

	/*
	 * 获取使用组织字段：优先取字段的组织属性，其次取目标单主组织
	 */
	private String getUseOrgFieldKey(RefBillProp targetFieldProp) {
		if (StringUtils.isNotBlank(targetFieldProp.getOrgProp())) {
			return targetFieldProp.getOrgProp();
		} else if (StringUtils.isNotBlank(targetMainType.getMainOrg())) {
			return targetMainType.getMainOrg();
		} else {
			// Callers get null when neither the field nor the target bill defines an organization
			// field.
			return null;
		}
	}

	/**
	 * Returns null for a null id. Otherwise it loads that single id from the cache for the
	 * basedata type and uses the property's display text. If the id is not found, its string form
	 * is returned; for example, an uncached id 123 gives "123".
	 */
	private String getBDDisplayValue(BasedataProp bdProp, Object id) {
		if (id == null) {
			return null;
		}

		DynamicObjectType bdType = (DynamicObjectType) bdProp.getDynamicComplexPropertyType();
		Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[] { id }, bdType);
		if (!objs.isEmpty() && objs.containsKey(id)) {
			return bdProp.getDisplayValue(objs.get(id));
		}
		return String.valueOf(id);
	}

	/**
	 * Follows the same rules as getBDDisplayValue, but resolves through the referenced bill type
	 * of a RefBillProp.
	 */
	private String getBillDisplayValue(RefBillProp refBillProp, Object id) {
		if (id == null) {
			return null;
		}
		DynamicObjectType bdType = (DynamicObjectType) refBillProp.getDynamicComplexPropertyType();
		Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[] { id }, bdType);
		if (!objs.isEmpty() && objs.containsKey(id)) {
			return refBillProp.getDisplayValue(objs.get(id));
		}
		return String.valueOf(id);
	}
}
