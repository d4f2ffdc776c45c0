/*
 * Takes the main org from the rule's main-org field mapping. get publishes the push arguments'
 * default org as the "botp_firstrelationorgid" option variable and evaluates the mapping over the
 * source rows; after the base class applies org handover, check loads the org and tests it against
 * main-org rules and the user's permitted orgs. A missing mapping makes both get and check return
 * null, while a missing or unusable org yields a NORMAL_REPORT failure whose localized message
 * names the target bill and field.
 */
package kd.bos.service.ctbotp.convert.org;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 使用转换规则字段默认值取默认值
 */
class CtGetMainOrgForMapping extends CtGetMainOrgProcess {

	public CtGetMainOrgForMapping(CtMainOrgContext context, CtPermOrgManager permOrgManager,
			CtHandoverOrgManager handoverOrgManager) {
		super(context, permOrgManager, handoverOrgManager);
	}

	@Override
	protected Long get(List<DynamicObject> sourceRows) {
		if (context.getMappingMainOrg() == null) {
			return null;// 表明没有配置映射
		}

		// The input arguments must be CtPushArgs, otherwise this cast throws.
		Long pushDefOrgId = ((CtPushArgs) context.getConvertContext().getInputArgs()).getDefOrgId();
		Long orgId = calcMainOrg(pushDefOrgId, sourceRows);
		return orgId;
	}

	@Override
	protected CtMainOrgResult check(Long orgId) {
		if (context.getMappingMainOrg() == null) {
			return null;// 表明没有配置映射
		}
		// With a mapping configured, no computed org is reported as a failure rather than as null.
		if (orgId == null) {
			String failMessage = this.buildErrMessageForMainOrg();
			return CtMainOrgResult.fail(failMessage, CtMainOrgResult.FailType.NORMAL_REPORT);
		}

		// Loads the org through the cache by the property's complex type; an id with no record
		// leads to the same failure text as a missing id.
		Map<Object, DynamicObject> orgObjs = BusinessDataServiceHelper.loadFromCache(new Long[]{orgId},
				context.getMainOrgProp().getDynamicComplexPropertyType());
		DynamicObject calcOrgObj = orgObjs.get(orgId);

		if (calcOrgObj == null) {
			String failMessage = this.buildErrMessageForMainOrg();
			return CtMainOrgResult.fail(failMessage, CtMainOrgResult.FailType.NORMAL_REPORT);
		}

		// canBeMainOrg receives true as its second argument only when the user lacks all-org
		// permission, together with the permitted org ids.
		HasPermOrgResult permResult = permOrgManager.loadPermOrgResult();
		Set<Long> authOrgIds = new HashSet<>(permResult.getHasPermOrgs());
		if (context.getMainOrgProp().canBeMainOrg((Long) calcOrgObj.getPkValue(),
				!permResult.hasAllOrgPerm(), authOrgIds)) {
			return CtMainOrgResult.success((Long) calcOrgObj.getPkValue());
		}
		// With all-org permission, or when the org is among the permitted ids, the failure is put
		// down to the target bill's org function rule (key _24); only an org outside the permitted
		// set gets the no-add-permission text (key _25).
		String failMessage = "";
		if (permResult.hasAllOrgPerm()) {
			failMessage = String.format(ResManager.loadKDString(
					"【%1$s】【%2$s】取值失败：计算出的组织【%3$s】不符合目标单组织职能要求",
					"CreateTargetBillAction_24", BOS_MSERVICE_BOTP),
					context.getTargetMainType().getDisplayName().toString(),
					context.getMainOrgProp().getDisplayName().toString(), calcOrgObj.getString("name"));
		} else {
			if (!authOrgIds.contains((Long) calcOrgObj.getPkValue())) {
				failMessage = String.format(ResManager.loadKDString("【%1$s】【%2$s】取值失败：计算出的组织【%3$s】没有新增权限",
						"CreateTargetBillAction_25", BOS_MSERVICE_BOTP),
						context.getTargetMainType().getDisplayName().toString(),
						context.getMainOrgProp().getDisplayName().toString(), calcOrgObj.getString("name"));
			} else {
				failMessage = String.format(ResManager.loadKDString(
						"【%1$s】【%2$s】取值失败：计算出的组织【%3$s】不符合目标单组织职能要求",
						"CreateTargetBillAction_24", BOS_MSERVICE_BOTP),
						context.getTargetMainType().getDisplayName().toString(),
						context.getMainOrgProp().getDisplayName().toString(), calcOrgObj.getString("name"));
			}
		}
		return CtMainOrgResult.fail(failMessage, CtMainOrgResult.FailType.NORMAL_REPORT);
	}

	/**
	 * 设置首个关联组织变量后，按主组织映射配置计算主组织
	 */
	private Long calcMainOrg(Long defOrgId, List<DynamicObject> sourceRows) {

		// A null or 0 default org removes the variable, so the mapping never reads a value left by
		// an earlier call; otherwise it is set as a decimal string, e.g. 1001 gives "1001".
		if (defOrgId == null || Long.compare(0L, defOrgId) == 0) {
			context.getConvertContext().getOption().removeVariable("botp_firstrelationorgid");
		} else {
			context.getConvertContext().getOption().setVariableValue("botp_firstrelationorgid",
					defOrgId.toString());
		}

		if (context.getMappingMainOrg() != null) {
			// The mapping result is cast to Long, and 0 is treated the same as no result.
			Long calcOrgId = (Long) context.getMappingMainOrg().calcMapValue(
					context.getLinkEntityMap().getBaseDataPropInfoMap(),
					context.getLinkEntityMap().getSrcFldPropertys(), sourceRows);
			if (calcOrgId == null || Long.compare(0L, calcOrgId) == 0) {
				return null;
			}
			return calcOrgId;
		}
		return null;
	}

	/**
	 * Chooses the failure text: no mapping asks for a formula; a source-field mapping whose key is
	 * not among the source aliases says the main org may only come from the header or linked main
	 * entity; a known source field asks to check that field's value; any other conversion type
	 * asks to check the formula.
	 */
	@VisibleForTesting
	protected String buildErrMessageForMainOrg() {
		String failMessage = "";
		if (context.getMappingMainOrg() == null) {
			failMessage = String.format(ResManager
							.loadKDString("请配置【%1$s】【%2$s】字段的取值公式；",
									"CreateTargetBillAction_23", BOS_MSERVICE_BOTP),
					context.getTargetMainType().getDisplayName().toString(),
					context.getMainOrgProp().getDisplayName().toString());
		} else {
			if (context.getMappingMainOrg().getFieldMap().getCtFieldConvertType() == CtFieldConvertType.SourceField) {
				if (!context.getLinkEntityMap().getSrcFldAlias()
						.containsKey(context.getMappingMainOrg().getFieldMap().getSourceFieldKey())) {
					failMessage = String.format(ResManager.loadKDString(
							"【%1$s】【%2$s】是主组织字段，只能取源单单据头或者关联主实体字段值",
							"CreateTargetBillAction_26", BOS_MSERVICE_BOTP),
							context.getTargetMainType().getDisplayName().toString(),
							context.getMainOrgProp().getDisplayName().toString());
				} else {
					// The source field key is found among the aliases, so its property is looked
					// up on the source main type for its display name.
					IDataEntityProperty srcProp = context.getConvertContext().getSourceMainType()
							.findProperty(context.getMappingMainOrg().getFieldMap().getSourceFieldKey());
					failMessage = String.format(ResManager.loadKDString(
							"【%1$s】【%2$s】取值失败：请检查源单【%3$s】是否有值", "CreateTargetBillAction_27",
							BOS_MSERVICE_BOTP),
							context.getTargetMainType().getDisplayName().toString(),
							context.getMainOrgProp().getDisplayName().toString(),
							srcProp.getDisplayName().toString());
				}
			} else {
				failMessage = String.format(ResManager
						.loadKDString("【%1$s】【%2$s】取值失败：请检查字段取值公式是否无误","CreateTargetBillAction_28", BOS_MSERVICE_BOTP),
						context.getTargetMainType().getDisplayName().toString(),
						context.getMainOrgProp().getDisplayName().toString());
			}
		}
		return failMessage;
	}

}
