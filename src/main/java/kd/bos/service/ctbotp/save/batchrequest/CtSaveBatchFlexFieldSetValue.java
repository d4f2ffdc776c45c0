/*
 * Creates flex-field data for target entry rows during a batch save and writes the new flex id
 * back into each request. Callers add requests to the list from getRequests and then call batchDo.
 * batchDo first loads, with one query per base data entity, every non-manual dimension value that
 * the requests name. Then, for each request, it builds a flex object from the target field's flex
 * entity type, filling base data dimensions from the preloaded map by pk or number and manual
 * dimensions by display name. Failures are logged or reported through the shared result manager.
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.ctbotp.CtFlexItem;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.form.operate.webapi.FlexEntityTypeReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 弹性域字段执行器，负责执行弹性域字段相关业务
 * 
 */
public class CtSaveBatchFlexFieldSetValue {

	/**
	 * Resource project name passed to ResManager.loadKDString for each error message in this
	 * class.
	 */
	private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
	private static final Log logger = LogFactory.getLog(CtSaveBatchFlexFieldSetValue.class);

	/**
	 * 参数
	 */
	private List<CtSaveFlexFieldSetValueRequest> requests = new ArrayList<>();

	/**
	 * 结果收集器
	 */
	private CtSaveResultManager ctSaveResultManager;

	/**
	 * Only the result manager is kept; its target reporter receives every failure, keyed by the
	 * request's target bill id.
	 */
	public CtSaveBatchFlexFieldSetValue(final CtSingleRuleContext ruleContext,
			final CtSaveResultManager ctSaveResultManager) {
		this.ctSaveResultManager = ctSaveResultManager;
	}

	/**
	 * Returns the live list, so callers must add their requests here before calling batchDo;
	 * nothing else in this class fills it.
	 */
	public List<CtSaveFlexFieldSetValueRequest> getRequests() {
		return requests;
	}

	/**
	 * 批量创建弹性域数据
	 */
	public void batchDo() {
		// Preloading has to come first because createFlex only reads this grouped map and never
		// queries base data itself.
		Map<String, Map<Object, DynamicObject>> flexBaseObjGroupMap = preLoadFlexBaseObj();
		for (CtSaveFlexFieldSetValueRequest request : requests) {
			Object flexId = createFlex(request, flexBaseObjGroupMap);
			// A null id means createFlex has already reported a failure, so the target field is
			// left as it was; otherwise the id is stored as the new value and then applied to the
			// row.
			if (flexId != null) {
				request.setNewValue(flexId);
				request.setValue();
			}
		}

	}

	/**
	 * 预查询要分录中要设置的弹性域数据的基础资料
	 * 
	 * @return
	 */
	private Map<String, Map<Object, DynamicObject>> preLoadFlexBaseObj() {
		Map<String, Map<Object, DynamicObject>> flexBaseObjGroupMap = new HashMap<>(16);
		Map<String, List<CtFlexItem>> baseFlexItemGroupMap = new HashMap<>(16);

		// 第一次遍历中，将要预加载的基础资料对象按基础资料实体分组收集起来
		for (CtSaveFlexFieldSetValueRequest request : requests) {
			// 获取业务单据上的关联基础资料的值
			String flexBasePropertyKey = request.getTargetFieldProp().getBasePropertyKey();
			// Rows whose linked base data field is empty are left out of the preload; createFlex
			// reports them when it reaches the same request.
			DynamicObject baseDataObj = request.getActiveRow().getDynamicObject(flexBasePropertyKey);
			if (baseDataObj == null) {
				continue;
			}
			Map<String, CtFlexItem> flexItemMap = request.getCtDataFlexValue().getFlexItemMap();
			for (Entry<String, CtFlexItem> flexItemEnty : flexItemMap.entrySet()) {
				String baseEntityNum = flexItemEnty.getKey();
				CtFlexItem flexItem = flexItemEnty.getValue();
				// 跳过手工输入项
				if ("3".equals(String.valueOf(flexItem.getItemValueType()))) {
					continue;
				}
				// Groups items from all requests by the flex item map key. For example, two
				// requests that each name entity E, with pks 1 and 2, give one list of two items
				// for E and later a single query.
				List<CtFlexItem> flexItemList = baseFlexItemGroupMap.getOrDefault(baseEntityNum, new ArrayList<>());
				flexItemList.add(flexItem);
				baseFlexItemGroupMap.put(baseEntityNum, flexItemList);
			}
		}

		// 第二次遍历中，根据实体分组收集起来的基础资料配置中，按实体预查询出实际存在的基础资料
		for (Entry<String, List<CtFlexItem>> baseFlexItemGroupEntry : baseFlexItemGroupMap.entrySet()) {
			String baseEntityNum = baseFlexItemGroupEntry.getKey();

			List<CtFlexItem> flexItemList = baseFlexItemGroupEntry.getValue();
			Set<String> numberSet = new HashSet<>(flexItemList.size());
			Set<Object> pkSet = new HashSet<>(flexItemList.size());
			String flexItemPkProp = null;
			String flexItemNumberProp = null;
			// Only the pk and number property names of the last item in the group reach the
			// filter, so all items of one entity are expected to share them.
			for (CtFlexItem flexItem : flexItemList) {
				numberSet.add(flexItem.getItemNumberVal());
				pkSet.add(flexItem.getItemValue());
				flexItemPkProp = flexItem.getItemPkProp();
				flexItemNumberProp = flexItem.getItemNumberProp();
			}

			QFilter numberInFilter = new QFilter(flexItemNumberProp, "in", numberSet);
			QFilter pkInFilter = new QFilter(flexItemPkProp, "in", pkSet);

			// Rows match by pk or by number. For example, pks {1,2} and numbers {"A","B"} load any
			// row with pk 1 or 2 or number A or B, so a later number-only match in createFlex can
			// still find its row.
			Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(baseEntityNum,
					new QFilter[] { pkInFilter.or(numberInFilter) });

			flexBaseObjGroupMap.put(baseEntityNum, objectDynamicObjectMap);
		}

		return flexBaseObjGroupMap;
	}

	/**
	 * 创建弹性域数据
	 * 
	 * @param request
	 * @return
	 */
	private Object createFlex(CtSaveFlexFieldSetValueRequest request,
			Map<String, Map<Object, DynamicObject>> flexBaseObjGroupMap) {
		// The flex entity type is read for the row's own entity type name, together with the flex
		// property and its linked base data value.
		String targetEntityType = request.getActiveRow().getDataEntityType().getName();
		FlexProp targetFlexProp = request.getTargetFieldProp();
		EntityType entityType = (EntityType) request.getActiveRow().getDataEntityType();
		String flexBasePropertyKey = targetFlexProp.getBasePropertyKey();
		IDataEntityProperty iDataEntityProperty = entityType.findProperty(flexBasePropertyKey);

		// Without the linked base data property the flex entity type cannot be read, so the whole
		// request fails and returns null.
		if (iDataEntityProperty == null) {
			String errMsg = String.format(
					ResManager.loadKDString("弹性域字段“%1$s”未找到关联基础资料字段“%2$s”。",
							"CtSaveBatchFlexFieldSetValue_1", BOS_MSERVICE_CTBOTP),
					targetFlexProp.getName(), flexBasePropertyKey);
			ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errMsg);
			return null;
		}

		// The cast assumes that the property named by the flex field's base property key is a base
		// data property.
		BasedataProp flexBasedataProp = (BasedataProp) iDataEntityProperty;
		DynamicObject flexBasedataObj = request.getActiveRow().getDynamicObject(flexBasedataProp);

		// An empty linked value also fails the whole request, because the flex entity type is read
		// from this object.
		if (flexBasedataObj == null) {
			String errMsg = String.format(
					ResManager.loadKDString(
							"弹性域字段“%1$s”关联基础资料字段“%2$s”的值为空，可能原因是：数据协同规则中未配置源单的“%3$s”字段映射。",
							"CtSaveBatchFlexFieldSetValue_6", BOS_MSERVICE_CTBOTP),
					targetFlexProp.getName(), flexBasePropertyKey, flexBasePropertyKey);
			ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errMsg);
			return null;
		}

		logger.info("target flexBasedataObj entityNumber is " + flexBasedataObj.getDataEntityType().getName() + " , "
				+ "pk is " + flexBasedataObj.getPkValue());

		// 读取并构建弹性域数据
		FlexEntityTypeReader flexEntityTypeReader = new FlexEntityTypeReader(targetEntityType);
		FlexEntityType flexFieldEntityType = flexEntityTypeReader.read(targetFlexProp, flexBasedataProp,
				flexBasedataObj);

		DynamicObject flexField = new DynamicObject(flexFieldEntityType);
		DataEntityPropertyCollection properties = flexFieldEntityType.getProperties();
		Map<String, CtFlexItem> flexItemMap = request.getCtDataFlexValue().getFlexItemMap();

		// Each property of the flex entity type is filled in turn. A dimension that fails only
		// skips its own property, so the flex data is still saved with the remaining dimensions.
		for (IDataEntityProperty flexItemProp : properties) {
			String key = flexItemProp.getName();
			logger.info("flexItemProp name is :" + key);
			// 跳过系统分录主键id
			if ("id".equals(key)) {
				continue;
			}

			// 基础资料
			if (flexItemProp instanceof BasedataProp) {
				// A base data dimension is matched by its base entity id against the flex item map
				// keys; an unmatched dimension is only logged and is not reported against the
				// bill.
				BasedataProp basedataProp = (BasedataProp) flexItemProp;
				// 从源单配置的项目map中查找本基础资料实体类型
				CtFlexItem matchFlexItem = flexItemMap.get(basedataProp.getBaseEntityId());
				logger.info("flexItemProp is BasedataProp ,entityNumber is :" + basedataProp.getBaseEntityId());
				// 没匹配上这个弹性域需要的基础资料，打日志跳过，弹性域完事
				if (matchFlexItem == null) {
					String errMsg = String.format(
							ResManager.loadKDString("弹性域字段“%1$s”未找到关联维度的基础资料字段“%2$s”。",
									"CtSaveBatchFlexFieldSetValue_2", BOS_MSERVICE_CTBOTP),
							targetFlexProp.getName(), basedataProp.getBaseEntityId());
					logger.warn(errMsg);
					continue;
				}

				// Preloaded rows are looked up by the item's entity key. An absent or empty group
				// means the preload found nothing, and this is reported against the bill.
				Map<Object, DynamicObject> baseResultMap = flexBaseObjGroupMap.get(matchFlexItem.getItemEntityKey());
				if (MapUtils.isEmpty(baseResultMap)) {
					String errMsg = String.format(ResManager.loadKDString(
							"弹性域字段“%1$s”关联维度的基础资料字段“%2$s”不存在“%3$s”=“%4$s”"
									+ "或“%5$s”=“%6$s”的数据。",
							"CtSaveBatchFlexFieldSetValue_3", BOS_MSERVICE_CTBOTP),
							targetFlexProp.getName(), basedataProp.getBaseEntityId(), matchFlexItem.getItemPkProp(),
							matchFlexItem.getItemValue(), matchFlexItem.getItemNumberProp(),
							matchFlexItem.getItemNumberVal());
					// 生成弹性域数据时需要的基础资料在目标单据中不存在

					ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errMsg);
					continue;
				}

				// 尝试通过主键取目标单据上对应的基础资料id，取不到的话，通过编码取
				DynamicObject dynamicObject = baseResultMap.get(matchFlexItem.getItemValue());
				// The pk was not a key of the loaded map, so each row's number is compared with
				// the item's number instead; if several rows match, the last one iterated is kept.
				if (dynamicObject == null) {

					for (DynamicObject baseObj : baseResultMap.values()) {
						String number = baseObj.getString(basedataProp.getNumberProp());
						if (matchFlexItem.getItemNumberVal().equals(number)) {
							dynamicObject = baseObj;
						}
					}
				}

				// Reached when neither the pk nor the number matched any loaded row.
				if (dynamicObject == null) {
					String errMsg = String.format(ResManager.loadKDString(
							"弹性域字段“%1$s”关联维度的基础资料字段“%2$s”不存在“%3$s”=“%4$s”的数据。",
							"CtSaveBatchFlexFieldSetValue_4", BOS_MSERVICE_CTBOTP),
							targetFlexProp.getName(), basedataProp.getBaseEntityId(), matchFlexItem.getItemNumberProp(),
							matchFlexItem.getItemNumberVal());

					// 按编码查不到也报错
					ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errMsg);
					continue;
				}
				// 设置目标单据上基础资料对应实体的基础资料id，而不是主键id
				flexItemProp.setValue(flexField, dynamicObject);

				logger.info("flexItemProp.setValue value is " + dynamicObject.getPkValue());
			}
			// 核算项目中的字段的属性名如果是以"_id"结尾，则为基础资料引用的id存储字段，
			// 本轮只处理基础资料和手工输入，open字段没有，所以这里直接略过，防止下面的textItemName为空串以致后面找错手工输入字段值
			else if (key.endsWith("_id")) {
				continue;
			} else {
				// 真手工输入或自定义数据
				String textItemName = flexItemProp.getDisplayName().getLocaleValue();

				// 从手工输入和集合中查找弹性域字段里手工输入字段
				CtFlexItem matchFlexItem = flexItemMap.get(textItemName);

				// 数据中心的弹性域解析得到的手工输入属性名是名称字段名，方便手工修改名称来切换手工输入的值
				if (matchFlexItem == null) {
					// An unmatched manual dimension is only logged, and the property stays unset
					// in the saved flex data.
					String errMsg = String.format(
							ResManager.loadKDString("弹性域字段“%1$s”找不到关联维度名称=“%2$s”的手工输入字段。",
									"CtSaveBatchFlexFieldSetValue_5", BOS_MSERVICE_CTBOTP),
							targetFlexProp.getName(), textItemName);
					logger.warn(errMsg);
					continue;
				}
				// 从本方案的手工输入和map中查找并设置手工输入的值
				flexItemProp.setValue(flexField, matchFlexItem.getItemValue());
				logger.info("flexItemProp.setValue value is " + matchFlexItem.getItemValue());
			}
		}
		// 保存弹性域数据
		FlexEntireData flexEntireData = new FlexEntireData();
		// Wraps the filled object with its type. saveFlexData returns the new id as a long, which
		// is boxed into the non-null result that batchDo writes back.
		flexEntireData.setFlexData(flexFieldEntityType, flexField);
		long flexId = FlexService.saveFlexData(flexFieldEntityType, flexEntireData);
		logger.info("FlexService.saveFlexData flexId is " + flexId);
		return flexId;
	}
}
