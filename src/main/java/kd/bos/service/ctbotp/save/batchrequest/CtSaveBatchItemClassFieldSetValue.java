/*
 * Resolves the base data that multi-type base data fields on target rows refer to during a batch
 * save. preLoadItemClassBaseObj reads each request's base entity type from the row's type
 * property, groups the requested values by that type, and loads them with one query per type.
 * findItemClassBaseData then takes that grouped map and picks the row for one request, first by pk
 * and then by number. Failures at either step are reported against the request's target bill
 * through the shared result manager.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataItemClassValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 多类别字段执行器，负责执行多类别字段相关业务
 * 
 */
public class CtSaveBatchItemClassFieldSetValue {

	/**
	 * Resource project name passed to ResManager.loadKDString for the error messages below.
	 */
	private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
	private static final Log logger = LogFactory.getLog(CtSaveBatchItemClassFieldSetValue.class);

	/**
	 * 参数
	 */
	private List<CtSaveItemClassFieldSetValueRequest> requests = new ArrayList<>();

	/**
	 * 结果收集器
	 */
	private CtSaveResultManager ctSaveResultManager;

	/**
	 * Only the result manager is kept; failures are reported through its target reporter, keyed by
	 * target bill id.
	 */
	public CtSaveBatchItemClassFieldSetValue(final CtSingleRuleContext ruleContext,
			final CtSaveResultManager ctSaveResultManager) {
		this.ctSaveResultManager = ctSaveResultManager;
	}

	/**
	 * Returns the live request list, which is the only way requests enter this class.
	 */
	public List<CtSaveItemClassFieldSetValueRequest> getRequests() {
		return requests;
	}

	public void batchDo() {
	}

	/**
	 * Needs the map built by preLoadItemClassBaseObj. It returns null, after reporting a failure,
	 * when no loaded row matches.
	 */
	private DynamicObject findItemClassBaseData(CtSaveItemClassFieldSetValueRequest request,
			Map<String, Map<Object, DynamicObject>> itemClassBaseObjGroupMap) {

		CtDataItemClassValue itemClassValue = request.getCtDataItemClassValue();

		String baseEntityNum = itemClassValue.getBaseEntityNumber();
		Map<Object, DynamicObject> baseResultMap = itemClassBaseObjGroupMap.get(baseEntityNum);
		// An absent or empty group for the value's base entity number means nothing was loaded for
		// it, so the request fails before any pk or number check.
		if (MapUtils.isEmpty(baseResultMap)) {
			String errMsg = String.format(ResManager.loadKDString(
					"多类别基础资料字段“%1$s”关联的基础资料类型字段“%2$s”不存在“%3$s”=“%4$s”"
							+ "或“%5$s”=“%6$s”的数据。",
					"CtSaveBatchItemClassFieldSetValue_2", BOS_MSERVICE_CTBOTP), request.getTargetFieldProp().getName(),
					request.getTargetFieldProp().getTypePropName(), itemClassValue.getBaseDataPkProp(),
					itemClassValue.getBaseDataPkVal(), itemClassValue.getBaseDataNumberProp(),
					itemClassValue.getBaseDataNumberVal());
			ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errMsg);
			return null;
		}
		DynamicObject itemClassBaseData = baseResultMap.get(itemClassValue.getBaseDataPkVal());

		// 尝试通过基础资料主键查找，查找不到再尝试通过编码查找
		if (itemClassBaseData == null) {
			// Number fallback, used when the pk is not a key of the loaded map; if several rows
			// match, the last one iterated is kept.
			for (DynamicObject baseObj : baseResultMap.values()) {
				String number = baseObj.getString(itemClassValue.getBaseDataNumberProp());
				if (StringUtils.equals(itemClassValue.getBaseDataNumberVal(), number)) {
					itemClassBaseData = baseObj;
				}
			}
		}

		// Reached when neither the pk nor the number matched. The failure is reported and the null
		// is still returned to the caller.
		if (itemClassBaseData == null) {
			String errMsg = String.format(ResManager.loadKDString(
					"多类型基础资料字段“%1$s”关联的基础资料类型字段“%2$s”不存在“%3$s”=“%4$s”的数据。",
					"CtSaveBatchItemClassFieldSetValue_3", BOS_MSERVICE_CTBOTP), request.getTargetFieldProp().getName(),
					request.getTargetFieldProp().getTypePropName(), itemClassValue.getBaseDataNumberProp(),
					itemClassValue.getBaseDataNumberVal());
			ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errMsg);
		}

		return itemClassBaseData;
	}

	/**
	 * 预查询要分录中要设置的多类别基础资料字段的基础资料
	 * 
	 * @return
	 */
	private Map<String, Map<Object, DynamicObject>> preLoadItemClassBaseObj() {
		Map<String, Map<Object, DynamicObject>> ItemClassBaseObjGroupMap = new HashMap<>(16);
		Map<String, List<CtDataItemClassValue>> baseItemClassItemGroupMap = new HashMap<>(16);

		// 第一次遍历中，将要预加载的基础资料按基础资料类型收集起来
		for (CtSaveItemClassFieldSetValueRequest request : requests) {
			// 获取业务单据上的关联基础资料的值
			CtDataItemClassValue itemClassValue = request.getCtDataItemClassValue();

			// 先获取基础资料类型，再通过多类别基础资料查询基础资料
			String itemClassBaseDataTypePropKey = request.getTargetFieldProp().getTypePropName();
			// Groups are keyed by the type string stored on the row, not by the value's own base
			// entity number.
			String baseEntityNum = request.getActiveRow().getString(itemClassBaseDataTypePropKey);

			// A blank type leaves no entity to query, so the request is reported and kept out of
			// every group.
			if (StringUtils.isBlank(baseEntityNum)) {
				String errMsg = String.format(
						ResManager.loadKDString(
								"多类别基础资料字段“%1$s”关联基础资料类型字段“%2$s”的值为空，可能原因是：数据协同规则中未配置源单的“%3$s”字段映射。",
								"CtSaveBatchItemClassFieldSetValue_1", BOS_MSERVICE_CTBOTP),
						request.getTargetFieldProp().getName(), itemClassBaseDataTypePropKey,
						itemClassBaseDataTypePropKey);
				ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errMsg);
				continue;
			}

			// For example, three requests whose rows name types T, T and U yield two groups, and
			// so two queries.
			List<CtDataItemClassValue> ItemClassValueList = baseItemClassItemGroupMap.getOrDefault(baseEntityNum,
					new ArrayList<>());
			ItemClassValueList.add(itemClassValue);
			baseItemClassItemGroupMap.put(baseEntityNum, ItemClassValueList);
		}

		// 第二次遍历中，根据实体分组收集起来的基础资料配置中，按实体预查询出实际存在的基础资料
		for (Entry<String, List<CtDataItemClassValue>> baseItemClassItemGroupEntry : baseItemClassItemGroupMap
				.entrySet()) {
			String baseEntityNum = baseItemClassItemGroupEntry.getKey();

			List<CtDataItemClassValue> ItemClassItemList = baseItemClassItemGroupEntry.getValue();
			Set<String> numberSet = new HashSet<>(ItemClassItemList.size());
			Set<Object> pkSet = new HashSet<>(ItemClassItemList.size());
			String ItemClassItemPkProp = null;
			String ItemClassItemNumberProp = null;

			for (CtDataItemClassValue ItemClassValue : ItemClassItemList) {
				numberSet.add(ItemClassValue.getBaseDataNumberVal());
				pkSet.add(ItemClassValue.getBaseDataPkVal());
				// Only the last value's pk and number property names reach the filter, so all
				// values of one type are expected to share them.
				ItemClassItemPkProp = ItemClassValue.getBaseDataPkProp();
				ItemClassItemNumberProp = ItemClassValue.getBaseDataNumberProp();
			}

			QFilter numberInFilter = new QFilter(ItemClassItemNumberProp, "in", numberSet);
			QFilter pkInFilter = new QFilter(ItemClassItemPkProp, "in", pkSet);

			// Each type is queried once, matching a pk among the collected pks or a number among
			// the collected numbers.
			Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(baseEntityNum,
					new QFilter[] { pkInFilter.or(numberInFilter) });

			ItemClassBaseObjGroupMap.put(baseEntityNum, objectDynamicObjectMap);
		}

		return ItemClassBaseObjGroupMap;
	}
}
