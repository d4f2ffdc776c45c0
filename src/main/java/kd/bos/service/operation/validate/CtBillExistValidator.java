/*
 * Blocks an operation on bills that have linked bills in another tenant, either upstream (source
 * bills) or downstream (target bills). validate skips bills whose primary key is not a Long. For
 * each enabled direction, it asks CtBillLkServiceHelper for a per-key flag under the current
 * request's tenant code and account id. It then adds a fatal error to each flagged entity. Each
 * direction is switched on by its own validation parameter, read once and cached in a Boolean
 * field.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;

/**
 * 操作前，检查单据是否存在跨租户的上游或下游单据，如果存在则给出提示，不能进行相应操作
 */
public class CtBillExistValidator extends AbstractValidator {
	private static final String PARAM_CHECK_CT_TBILL = "CheckCtTBill";
	private static final String PARAM_CHECK_CT_SBILL = "CheckCtSBill";
	
	/**
	 * Null means the parameter has not been read yet; the first call of isCheckCtTBill fills it,
	 * and the value then stays fixed for this validator instance.
	 */
	private Boolean checkCtTBill;
	private Boolean checkCtSBill;
	
	@Override
	public void validate() {
		// The link lookups take Long keys, so bill types with any other primary key type pass
		// unchecked.
		if (!(getValidateContext().getBillEntityType().getPrimaryKey() instanceof LongProp))
		{
			return;
		}
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		if (extendedDataEntities == null || extendedDataEntities.length == 0) {
			return;
		}
		List<Long> pkList = new ArrayList<>(extendedDataEntities.length);
		Map<Long, ExtendedDataEntity> extendedDataEntityMap = new HashMap<>(extendedDataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();
			// Entities whose key value is not a Long are left out of both the key list and the
			// map, so neither check covers them.
			if(dyn.getPkValue() instanceof Long) {
				pkList.add((Long) dyn.getPkValue());
				extendedDataEntityMap.put((Long) dyn.getPkValue(), extendedDataEntity);
			}
		}
		String operationName = this.getOperationName();
		String tenantCode = RequestContext.get().getTenantCode();
		String accountId = RequestContext.get().getAccountId();
		// 存在跨租户源单（上游单据）则不允许进行该操作
		if (isCheckCtSBill()) {
			Map<Long, Boolean> hasCtBillLkMap = CtBillLkServiceHelper.hasCtBillLksUp(tenantCode, accountId, entityKey, pkList);
			for (Entry<Long, Boolean> hasCtBillLkEntry : hasCtBillLkMap.entrySet()) {
				Long pk = hasCtBillLkEntry.getKey();
				Boolean hasCtBillLkEntryValue = hasCtBillLkEntry.getValue();
				if (hasCtBillLkEntryValue) {
					// The operation name fills %1$s; for an operation named "delete", the message
					// becomes 存在跨租户源单，不允许delete。
					String msg = String.format(ResManager.loadKDString("存在跨租户源单，不允许%1$s。", "OperateSyncFacade_1", "bos-mservice-ctbotp"), operationName);
					this.addFatalErrorMessage(extendedDataEntityMap.get(pk), msg);
				}
			}
		}

		// 存在跨租户目标单（下游单据）则不允许进行该操作
		if (isCheckCtTBill()) {
			// Runs after the upstream check with the same key list, so one bill with links in both
			// directions gets two fatal messages.
			Map<Long, Boolean> hasCtBillLkMap = CtBillLkServiceHelper.hasCtBillLksDown(tenantCode, accountId, entityKey, pkList);
			for (Entry<Long, Boolean> hasCtBillLkEntry : hasCtBillLkMap.entrySet()) {
				Long pk = hasCtBillLkEntry.getKey();
				Boolean hasCtBillLkEntryValue = hasCtBillLkEntry.getValue();
				if (hasCtBillLkEntryValue) {
					String msg = String.format(ResManager.loadKDString("存在跨租户目标单，不允许%1$s。", "OperateSyncFacade_2", "bos-mservice-ctbotp"), operationName);
					this.addFatalErrorMessage(extendedDataEntityMap.get(pk), msg);
				}
			}
		}
	}

	private boolean isCheckCtTBill() {
		if (this.checkCtTBill == null) {
			Object checkCtTBillVal = this.getValidation().get(PARAM_CHECK_CT_TBILL);
			// A missing or blank parameter turns the check off; otherwise Boolean.valueOf yields
			// true only for the text "true" in any letter case, so values like "1" or "yes" also
			// turn it off.
			if (StringUtils.isBlank(checkCtTBillVal)) {
				this.checkCtTBill = false;
			} else {
				this.checkCtTBill = Boolean.valueOf(checkCtTBillVal.toString());
			}
		}
		return this.checkCtTBill;
	}
	
	private boolean isCheckCtSBill() {
		if (this.checkCtSBill == null) {
			Object checkCtSBillVal = this.getValidation().get(PARAM_CHECK_CT_SBILL);
			// Same rule as the target-bill flag: missing, blank or any text other than "true" in
			// any letter case means off.
			if (StringUtils.isBlank(checkCtSBillVal)) {
				this.checkCtSBill = false;
			} else {
				this.checkCtSBill = Boolean.valueOf(checkCtSBillVal.toString());
			}
		}
		return this.checkCtSBill;
	}
}
