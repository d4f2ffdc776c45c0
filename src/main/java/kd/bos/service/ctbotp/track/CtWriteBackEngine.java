/*
 * Loads the source bills that write-back rules point at, attaches their rows to those rules, runs
 * every write-back logic unit per source table, then returns the loaded objects to a cache shared
 * through the tracker result. doWriteBack fixes the order of these steps. First it gathers bill
 * and entry ids from rule rows and a plugin event. Next it builds a reduced entity type holding
 * only the needed fields, then loads heads from the cache or the database under a source mutex and
 * merges entry rows into them. After the rules are bound and the logic runs, entry rows are
 * stripped from the heads and cached separately. The CtWriteBackContext carries ids, types and
 * field lists between steps, and currentEntryBillIdMap lets entry reads be routed by owning bill
 * when the source is sharded.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterBuildSourceBillIdsEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterReadSourceBillEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeReadSourceBillEventArgs;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.service.ctbotp.track.wblogicunit.ICtWriteBackLogic;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 反写引擎
 *
 */
public class CtWriteBackEngine {
	/**
	 * Property read from every loaded entry row to find the bill it belongs to, so rows can be
	 * merged into the right head.
	 */
	private static final String KEY_BILLID = "billid";
	/**
	 * Operate option variable that switches on intent locks; when it is absent, isOpenIntentLocks
	 * returns false.
	 */
	private static final String ISOPENINTENTLOCKS = "isOpenIntentLocks";
	private CtBFTrackerContext trackerContext;
	private CtBFTrackerResult trackerResult;
	private CtBFTrackerDbService dbService;
	private CtWriteBackContext ctWriteBackContext;
	/**
	 * Filled once in the constructor; execWriteLogic runs these units in list order for every
	 * source table group.
	 */
	private List<ICtWriteBackLogic> writeLogics = new ArrayList<>();
	/**
	 * 分录id和单据id映射（如果使用分库分表时使用）
	 */
	private Map<Long, Long> currentEntryBillIdMap;
	/**
	 * Set anew by each doWriteBack from the source main type alias; when false,
	 * currentEntryBillIdMap stays null and every write into it is skipped.
	 */
	private boolean useSharding;
	private static Log log = LogFactory.getLog(CtWriteBackEngine.class);

	/**
	 * 初始化反写引擎
	 * @param ctWriteBackContext 反写上下文
	 */
	public CtWriteBackEngine(CtWriteBackContext ctWriteBackContext) {
		this.trackerContext = ctWriteBackContext.getTrackerContext();
		this.trackerResult = ctWriteBackContext.getTrackerResult();
		this.dbService = ctWriteBackContext.getDbService();
		this.ctWriteBackContext = ctWriteBackContext;

		writeLogics.addAll(ICtWriteBackLogic.create(ctWriteBackContext));
	}

	/**
	 * 反写引擎执行反写逻辑
	 *
	 * @param rules 反写规则编译器集合
	 * @param wRules 反写规则集合
	 */
	public void doWriteBack(Map<Long, CtWRuleCompiler> rules, List<CtWRule> wRules) {
		// Stored before id collection because getSrcBillIds reads the compilers back through
		// getRules to build the plugin event.
		ctWriteBackContext.setRules(rules);
		useSharding = ShardingHinter.isSharding(ctWriteBackContext.getSrcMainType().getAlias());
		// A fresh map per call, so entry-to-bill pairs from an earlier call are not reused.
		if(useSharding) currentEntryBillIdMap = new HashMap<>();
		// 1.组织源单id集合，分录id集合;
		getSrcBillIds(wRules, ctWriteBackContext.getSrcBillIds(), ctWriteBackContext.getSrcEntryIds());

		// 2.生成一个仅包含执行反写字段的源单子类型
		buildSubSrcMainType(rules, wRules);

		// 3.加载主表、分录表的数据对象，解析为扩展实体集合
		ExtendedDataEntitySet srcDataSet = loadSrcBillData(wRules);
		// Null means there were no source bill ids or no head could be loaded; binding, logic and
		// merging are then all skipped.
		if(srcDataSet == null){
			return;
		}

		// 4.给反写规则绑定源单行数据
		Map<Long, List<CtWRule>> dctWRuleByTableId = bindSrcRowObj(wRules, srcDataSet);

		// 5.按源单数据表，分组并执行反写逻辑
		execWriteLogic(dctWRuleByTableId);

		// 6.合并反写规则的源单数据
		mergeSourceObjs(srcDataSet);
	}

	/**
	 * 组织源单id集合，分录id集合
	 *
	 * @param wRules 写回规则集合
	 * @param billIds 单据id集合
	 * @param entryIds 分录id集合
	 */
	private void getSrcBillIds(List<CtWRule> wRules, Set<Long> billIds, Map<Long, Set<Long>> entryIds) {
		// 1 规则收集到的表行
		for (CtWRule wRule : wRules) {
			// Both current and history source rows add ids, so bills referenced only by history
			// rows are still loaded.
			getSrcBillIds(wRule.getCurrSourceRows().values(), billIds, entryIds);
			getSrcBillIds(wRule.getHistorySourceRows().values(), billIds, entryIds);
		}
		// 2 插件追加的行
		Map<Long, CtWRuleCompiler> rules = ctWriteBackContext.getRules();
		List<CtWriteBackRuleElement> ruleElements = new ArrayList<>(rules.size());
		for (CtWRuleCompiler ruleCompiler : rules.values()) {
			ruleElements.add(ruleCompiler.getRule());
		}

		// The event receives the same billIds set that was just filled, and any entry infos a
		// plugin adds are merged in the next step.
		CtAfterBuildSourceBillIdsEventArgs eventArgs = fireAfterBuildSourceBillIds(
				ctWriteBackContext.getSrcMainType(), ruleElements, billIds);

		// 2.1 通过事件设置单据id，和分录id
		getSrcBillIdsByEvent(billIds, entryIds, eventArgs);
	}

	/**
	 * 按源单数据表，组织源单行记录源单id，和分录id
	 *
	 * @param wsRows 写回源单规则行集合
	 * @param billIds 单据id集合
	 * @param entryIds 分录id集合
	 */
	private void getSrcBillIds(Collection<CtWSRow> wsRows, Set<Long> billIds, Map<Long, Set<Long>> entryIds) {
		for (CtWSRow wsRow : wsRows) {
			CtRowId rowId = wsRow.getSId();
			long billId = rowId.getBillId();
			long tableId = rowId.getTableId();
			// 单据主键
			billIds.add(billId);
			// 单据分录主键
			if (rowId.getMainTableId().longValue() != tableId) {
				Set<Long> set = entryIds.get(tableId);
				if (set == null) {
					entryIds.put(tableId, set = new HashSet<>());
				}
				long entryId = rowId.getEntryId();
				set.add(entryId);
				if(useSharding){
					// Remembers the owning bill so loadSrcEntryRows can build a sharding hint for
					// entry reads.
					currentEntryBillIdMap.put(entryId,billId);
				}
			}
		}
	}

	/**
	 * 获取源单据id集合和关联分录id集合事件
	 *
	 * @param billIds 源单单据id集合
	 * @param entryIds 分录id集合
	 * @param eventArgs 自定义事件
	 */
	private void getSrcBillIdsByEvent(Set<Long> billIds, Map<Long, Set<Long>> entryIds,
									  CtAfterBuildSourceBillIdsEventArgs eventArgs) {
		List<CtAfterBuildSourceBillIdsEventArgs.EntryInfo> entryIdMode = eventArgs.getEntryInfos();
		for (CtAfterBuildSourceBillIdsEventArgs.EntryInfo idMode : entryIdMode) {
			billIds.add(idMode.getBillId());

			Long entryTableId = idMode.getEntryTableId();
			Long entryId = idMode.getEntryId();
			// An entry info lacking either the table id or the entry id contributes only its bill
			// id.
			if(entryId != null && entryTableId != null){
				Set<Long> set = entryIds.computeIfAbsent(entryTableId, k -> new HashSet<>());
				set.add(entryId);
				if(useSharding){
					currentEntryBillIdMap.put(entryId, idMode.getBillId());
				}
			}
		}
	}

	/**
	 * 生成一个仅包含执行反写字段的源单子类型
	 *
	 * @param rules 反写规则编译器集合
	 * @param wRules 反写规则集合
	 */
	private void buildSubSrcMainType(Map<Long, CtWRuleCompiler> rules, List<CtWRule> wRules) {
		BillEntityType srcMainType = this.ctWriteBackContext.getSrcMainType();
		// 1 主表的字段，所有分录表的字段
		List<String> selectFields = new ArrayList<>();
		Set<String> entryKeys = new HashSet<String>(1);
		// 1.1 主表标识
		selectFields.add("id");
		// 1.2 单据编码
		if (StringUtils.isNotBlank(srcMainType.getBillNo())) {
			selectFields.add(srcMainType.getBillNo());
		}
		// 1.3 最后修改人，最后修改时间
		Map<String, EntityType> entityMap = srcMainType.getAllEntities();
		// The modifier and modify-time fields of the header and of every entry entity are
		// selected.
		for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
			EntityType type = entry.getValue();
			IModifierProperty modifierProperty = type.getModifierProperty();
			if (modifierProperty != null) {
				selectFields.add(modifierProperty.getName());
			}
			IModifyTimeProperty modifyTimeProperty = type.getModifyTimeProperty();
			if (modifyTimeProperty != null) {
				selectFields.add(modifyTimeProperty.getName());
			}
		}
		// 1.4 所有执行反写字段
		for (CtWRuleCompiler ruleCompiler : rules.values()) {
			selectFields.addAll(ruleCompiler.getSourceFields().keySet());
		}
		// 1.5 分录标识
		Set<Long> sTableIds = new HashSet<>(ctWriteBackContext.getSrcEntryIds().keySet());
		for (Long sTableId : sTableIds) {
			TableDefine tableDefine = dbService.loadTableDefine(sTableId);
			// Tables belonging to another entity, or whose entity key is not part of this bill,
			// add no fields.
			if (!StringUtils.equals(tableDefine.getEntityNumber(), srcMainType.getName())
					|| !srcMainType.getAllEntities().containsKey(tableDefine.getEntityKey())) {
				continue;
			}
			EntityType entityType = srcMainType.getAllEntities().get(tableDefine.getEntityKey());
			// A sub entry selects its parent's id and seq as well as its own, and records the
			// parent name in entryKeys, because sub entry rows are loaded through their parent
			// entry.
			if (entityType instanceof SubEntryType) {
				selectFields.add(entityType.getParent().getName() + ".id");
				selectFields.add(entityType.getParent().getName() + ".seq");
				selectFields.add(entityType.getName() + ".id");
				selectFields.add(entityType.getName() + ".seq");
				entryKeys.add(entityType.getParent().getName());
			} else if (entityType instanceof EntryType) {
				selectFields.add(tableDefine.getEntityKey() + ".id");
				selectFields.add(tableDefine.getEntityKey() + ".seq");
				entryKeys.add(entityType.getName());
			}
		}

		List<CtWriteBackRuleElement> ruleElements = new ArrayList<>(rules.size());
		for (CtWRuleCompiler ruleCompiler : rules.values()) {
			ruleElements.add(ruleCompiler.getRule());
		}
		// 2 反写插件
		CtBeforeReadSourceBillEventArgs eventArgs = fireBeforeReadSourceBill(srcMainType, ruleElements);
		// 3 插件追加的字段
		selectFields.addAll(eventArgs.getFieldKeys());

		// 4 生成子实体类型
		BillEntityType subMainType =
				(BillEntityType) EntityMetadataCache.getSubDataEntityType(srcMainType.getName(), selectFields);

		// 5 获取本地子实体类型
		BillEntityType srcSubMainType =
				CtBFTrackerContext.buildLocalSubMainType(subMainType, entryKeys, ctWriteBackContext.getSrcEntryTypes());

		// Both are later used by loadSrcBillData to create the cache entry and to read heads.
		ctWriteBackContext.setSrcSubMainType(srcSubMainType);
		ctWriteBackContext.setSrcSelectFields(selectFields);
	}

	/**
	 * 加载主表、分录表的数据对象，解析为扩展实体集合
	 *
	 * @param wRules 反写规则集合
	 * @return 源单扩展实体集合
	 */
	private ExtendedDataEntitySet loadSrcBillData(List<CtWRule> wRules) {
		//如果源单单据id集合为空
		if (ctWriteBackContext.getSrcBillIds().isEmpty()) {
			// No bill ids means nothing to read; doWriteBack stops on the null.
			return null;
		}
		//加载单据缓存，如果为空放入映射单据缓存
		CtSourceBillInfo sourceBillInfo = trackerResult.getSrcBillInfos().get(ctWriteBackContext.buildSrcBillInfoKey());
		if (sourceBillInfo == null) {
			sourceBillInfo = new CtSourceBillInfo(
					ctWriteBackContext.getSrcMainType(),
					ctWriteBackContext.getSrcSubMainType(),
					ctWriteBackContext.getSrcSelectFields());
			trackerResult.getSrcBillInfos().put(ctWriteBackContext.buildSrcBillInfoKey(), sourceBillInfo);
		}
		// 主表缓存数据
		Map<Long, DynamicObject> headObjs = new HashMap<>();
		List<Long> billIds = new ArrayList<>(1);
		BillEntityType srcSubMainType = ctWriteBackContext.getSrcSubMainType();
		// Locked on the shared cache entry so that cache lookup, locking and reading of the same
		// bills are serialized among users of this entry.
		synchronized (sourceBillInfo) {
			// 按id获取主表缓存数据，如果缓存数据不存在，则收集待读取的id
			for (Long billId : ctWriteBackContext.getSrcBillIds()) {
				DynamicObject headObj = sourceBillInfo.getHeadObj(billId);
				if (headObj != null) {
					headObjs.put(billId, headObj);
				} else {
					// Only bills without a cached head are read from the database.
					billIds.add(billId);
				}
			}
			//如果查询集合不为空，执行一次业务数据读取
			if (!billIds.isEmpty()) {
				// 源单并发控制
				startNetworkCtrl(billIds);

				String msg = ResManager.loadKDString("反写引擎，读取源单开始：%1$s, %2$s(%3$s bills)", "WriteBackEngine_3", "bos-mservice-botp");
				msg = String.format(msg, srcSubMainType.getName(), billIds.get(0), billIds.size());
				log.info(msg);

				DynamicObject[] billObjs = BusinessDataReader.load(billIds.toArray(), srcSubMainType, Boolean.TRUE);
				//如果源单数据不为空则设置主表数据
				if (billObjs != null && billObjs.length > 0) {
					for (DynamicObject billObj : billObjs) {
						headObjs.put((Long) billObj.getPkValue(), billObj);
					}
					// Newly read heads are stored in the cache, with the split-page flag passed
					// through.
					sourceBillInfo.addHeadObjs(billObjs, ctWriteBackContext.getCtLinkItemContext().isSplitPage());
				}
			}
		}
		billIds = null;
		//如果主表数据为空则结束程序
		if (headObjs.isEmpty()) {
			// No head was found in the cache or the database, so there is nothing to bind.
			return null;
		}
		//将分录id及表id，按同一表id放入缓存
		Map<String, Map<Long, Set<Long>>> entryIds = new HashMap<>();
		for (Map.Entry<Long, Set<Long>> mapItem : ctWriteBackContext.getSrcEntryIds().entrySet()) {
			Long sTableId = mapItem.getKey();
			TableDefine tableDefine = dbService.loadTableDefine(sTableId);
			EntityType entityType = ctWriteBackContext.getSrcSubMainType().getAllEntities().get(
					tableDefine.getEntityKey());
			// A table whose entity is neither an entry nor a sub entry writes into this local map,
			// which is then dropped, so its ids are not read.
			Map<Long, Set<Long>> subEntryIds = new HashMap<>(16);
			if (entityType instanceof SubEntryType) {
				EntryType parentEntryType = (EntryType) entityType.getParent();
				if (!entryIds.containsKey(parentEntryType.getName())) {
					entryIds.put(parentEntryType.getName(), new HashMap<Long, Set<Long>>());
				}
				subEntryIds = entryIds.get(parentEntryType.getName());
			} else if (entityType instanceof EntryType) {
				if (!entryIds.containsKey(entityType.getName())) {
					entryIds.put(entityType.getName(), new HashMap<Long, Set<Long>>());
				}
				subEntryIds = entryIds.get(entityType.getName());
			}
			subEntryIds.put(sTableId, mapItem.getValue());
		}
		//读取分录数据，并合并到主表数据中
		Map<Long, List<DynamicObject>> billRows = new HashMap<>();
		for (Map.Entry<String, Map<Long, Set<Long>>> entryItem : entryIds.entrySet()) {
			EntryType entryType = ctWriteBackContext.getSrcEntryTypes().get(entryItem.getKey());
			DynamicObject[] rows = loadSrcEntryRows(sourceBillInfo, entryType, entryItem.getValue());
			// The billid value of each row decides which head it is merged into.
			IDataEntityProperty billProp = entryType.getProperty(KEY_BILLID);
			for (DynamicObject row : rows) {
				Long billId = (Long) billProp.getValueFast(row);
				if (!billRows.containsKey(billId)) {
					billRows.put(billId, new ArrayList<DynamicObject>());
				}
				billRows.get(billId).add(row);
			}
			for (Map.Entry<Long, List<DynamicObject>> billItem : billRows.entrySet()) {
				DynamicObject headObj = headObjs.get(billItem.getKey());
				// 1 主表行不存在，直接忽略
				if (headObj == null) {
					ErrorCode ec = new ErrorCode("WriteBackEngine.loadSrcBillData.billId.NotExists",
							String.format(ResManager.loadKDString("源单分录行%s，实际对应的源单内码和关联关系中填写的源单内码不一致，请检查关联关系是否填写有误", "WriteBackEngine_2", "bos-mservice-botp"),
									billItem.getValue().get(0).getPkValue()));
					log.error(ec.getMessage());
					continue;
				}
				// 2 合并分录行数据
				DynamicObjectCollection entryRows = headObj.getDynamicObjectCollection(entryType.getName());
				for (DynamicObject entryRow : billItem.getValue()) {
					entryRows.add(entryRow);
				}
			}
			// Cleared per entry type so the next entry type's merge does not re-add these rows.
			billRows.clear();
		}

		// 6 将动态对象转为扩展实体数据 DynamicObject to ExtendedDataEntitySet
		ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();
		// Parse turns the heads and their nested entry rows into extended entities that can later
		// be found by entity key.
		extDataSet.Parse(headObjs.values().toArray(new DynamicObject[0]), srcSubMainType);

		//7 源单加载后触发事件
		fireAfterReadSourceBill(srcSubMainType, headObjs.values().toArray(new DynamicObject[0]));

		return extDataSet;
	}

	/**
	 * 加载源单分录行数据
	 *
	 * @param sourceBillInfo 缓存源单数据
	 * @param entryType 分录实体
	 * @param subEntryIds 明细实体表行id集合
	 * @return 源单分录行数据
	 */
	private DynamicObject[] loadSrcEntryRows(CtSourceBillInfo sourceBillInfo, EntryType entryType, Map<Long,
			Set<Long>> subEntryIds) {
		// Collects the ids of rows of this entry type, whether given directly or reached from sub
		// entry ids.
		Set<Long> entryIds = new HashSet<Long>();
		ORM orm = ORM.create();
		// 1 按行标识
		for (Map.Entry<Long, Set<Long>> mapItem : subEntryIds.entrySet()) {
			Long sTableId = mapItem.getKey();
			TableDefine tableDefine = dbService.loadTableDefine(sTableId);
			// The table is this entry itself, so its ids are entry row ids already.
			if (StringUtils.equals(tableDefine.getEntityKey(), entryType.getName())) {
				entryIds.addAll(mapItem.getValue());
				continue;
			}
			// 按父级行标识
			String subEntryPKName = entryType.getName() + "." + tableDefine.getEntityKey() + ".id";
			String selectString = "id, " + entryType.getName() + ".id f1";
			QFilter qFilter = new QFilter(subEntryPKName, "in", mapItem.getValue());
			// try-with-resources closes the DataSet even if reading a row fails.
			try (DataSet dSet = orm.queryDataSet("WriteBackEngine.loadSrcEntryRows",
					sourceBillInfo.getMainType().getName(), selectString, new QFilter[] {qFilter})) {
				while (dSet.hasNext()) {
					Row row = dSet.next();
					entryIds.add(row.getLong("f1"));
					if(useSharding){
						currentEntryBillIdMap.put(row.getLong("f1"), row.getLong("id"));
					}
				}
			}
		}

		// 2 分录存在缓存，直接返回缓存对象
		List<DynamicObject> entryRowObjs = new ArrayList<>(entryIds.size());
		List<Long> readEntryIds = new ArrayList<>(entryIds.size());
		// Rows of this entry type cached by earlier calls; a missing map is treated as an empty
		// cache.
		Map<Long, DynamicObject> existEntryRows = sourceBillInfo.getEntryRowObjs().get(entryType);
		if (existEntryRows == null) {
			existEntryRows = new HashMap<>();
		}
		for (Long entryId : entryIds) {
			DynamicObject dynamicObject = existEntryRows.get(entryId);
			if (dynamicObject != null) {
				entryRowObjs.add(dynamicObject);
			} else {
				readEntryIds.add(entryId);
			}
		}

		// 3 不在缓存中，重新读取
		if (!readEntryIds.isEmpty()) {
			ShardingHintContext ctx = null;
			// The hint is built from the owning bills of the rows still to read, using the map
			// filled by the id collection steps or the query above.
			if(useSharding){
				Set<Long> billIds = new HashSet<>(16);
				for(Long entryId : readEntryIds){
					billIds.add(currentEntryBillIdMap.get(entryId));
				}
				ctx = ShardingHinter.tryHint(ctWriteBackContext.getSrcMainType(),billIds.toArray());
			}
			// When a hint exists it is set before the load and closed in finally, so it does not
			// stay active after the read; otherwise the rows are read without a hint.
			if (ctx != null){
				ctx.set();
				try{
					DynamicObject[] objs = BusinessDataReader.load(readEntryIds.toArray(), entryType, Boolean.TRUE);
					entryRowObjs.addAll(Arrays.asList(objs));
				}finally{
					ctx.close();
				}
			}else{
				DynamicObject[] objs = BusinessDataReader.load(readEntryIds.toArray(), entryType, Boolean.TRUE);
				entryRowObjs.addAll(Arrays.asList(objs));
			}
		}
		// Cached rows come first, then rows read now.
		return entryRowObjs.toArray(new DynamicObject[0]);
	}

	/**
	 * 是否对源单加互斥锁，默认加锁
	 *
	 * @return true:加锁。
	 *            false:不加锁。
	 */
	private boolean isMutexSourceBill() {
		// Reads option mutex_writeback with default "true"; Boolean.parseBoolean yields true only
		// for "true" in any case, so any other value turns the mutex off.
		String paramValue =
				ctWriteBackContext.getTrackerContext().getOption().getVariableValue("mutex_writeback", String.valueOf(true));
		return Boolean.parseBoolean(paramValue);
	}

	/**
	 * 源单的并发控制
	 *
	 * @param billIds billIds
	 */
	private void startNetworkCtrl(List<Long> billIds) {
		if (!isMutexSourceBill()) {
			trackerContext.getOperateLog().info(
					"WriteBackEngine.startNetworkCtrl() return false becuase of isMutexSourceBill() == false");
			return;
		}
		if (billIds == null || billIds.isEmpty()) {
			trackerContext.getOperateLog().info(
					"WriteBackEngine.startNetworkCtrl() return false becuase of billIds.isEmpty");
			return;
		}
		// 已锁定成功的源单
		Set<String> mutexSuccessIds = new HashSet<>();
		// Ids already locked by any cache entry of the same source entity, under any key, are
		// gathered as strings.
		for (CtSourceBillInfo sourceBillInfo : this.trackerResult.getSrcBillInfos().values()) {
			if (StringUtils.equals(sourceBillInfo.getMainType().getName(), ctWriteBackContext.getSrcMainType().getName())) {
				mutexSuccessIds.addAll(sourceBillInfo.getMutexDataIds());
			}
		}

		// 只锁定，尚未锁定成功的源单
		Set<String> srcBillIds = new HashSet<>(billIds.size());
		// Ids are compared in string form because the locked ids are held as strings.
		for (Long idValue : billIds) {
			String objId = String.valueOf(idValue);
			if (!mutexSuccessIds.contains(objId)) {
				srcBillIds.add(objId);
			}
		}
		if (srcBillIds.isEmpty()) {
			trackerContext.getOperateLog().info(
					"WriteBackEngine.startNetworkCtrl() return false becuase of all billIds has mutex success.");
			return;
		}
		// 开始加锁
		CtSourceBillInfo sourceBillInfo = trackerResult.getSrcBillInfos().get(ctWriteBackContext.buildSrcBillInfoKey());
		boolean openIntentLocks = isOpenIntentLocks();
		sourceBillInfo.setMutexGroupId("writeback");
		sourceBillInfo.setMutexStrict(true);
		sourceBillInfo.setOpenIntentClocks(openIntentLocks);

		// Optional overrides of the lock limits; Integer.parseInt throws NumberFormatException on
		// a non-numeric value.
		String sameMutexCount = ctWriteBackContext.getTrackerContext().getOption().getVariableValue("max_same_mutex_id_count", null);
		if(StringUtils.isNotBlank(sameMutexCount)){
			sourceBillInfo.setMAX_SAME_COUNT_MUTEX_ID(Integer.parseInt(sameMutexCount));
		}
		String mutextryCount = ctWriteBackContext.getTrackerContext().getOption().getVariableValue("max_try_again_count", null);
		if(StringUtils.isNotBlank(mutextryCount)){
			sourceBillInfo.setMUTEX_TRY_AGAIN(Integer.parseInt(mutextryCount));
		}
		// Only ids not yet locked are passed on.
		sourceBillInfo.startNetworkCtrl(srcBillIds);
	}

	/**
	 * 给反写绑定源单行数据
	 *
	 * @param wRules 反写规则集合
	 * @param srcDataSet 源单扩展实体集合
	 * @return 按源单数据表，给反写规则分组
	 */
	private Map<Long, List<CtWRule>> bindSrcRowObj(List<CtWRule> wRules, ExtendedDataEntitySet srcDataSet) {
		Map<Long, List<CtWRule>> dctWRuleByTableId = new HashMap<>();
		//1 按源单数据表，给反写规则分组
		for (CtWRule wRule : wRules) {
			// Rules without execute source rows get no group, so no logic runs for them.
			if (wRule.getExecuteSourceRows().isEmpty()) {
				continue;
			}
			// The table of the first execute row decides the group; every row of the rule is then
			// looked up in that table's row map.
			CtRowId sId = wRule.getExecuteSourceRows().keySet().iterator().next();
			Long sTableId = sId.getTableId();
			if (!dctWRuleByTableId.containsKey(sTableId)) {
				List<CtWRule> list = new ArrayList<>();
				dctWRuleByTableId.put(sTableId, list);
			}
			dctWRuleByTableId.get(sTableId).add(wRule);
		}
		for (Map.Entry<Long, List<CtWRule>> entry : dctWRuleByTableId.entrySet()) {
			Long sTableId = entry.getKey();
			List<CtWRule> list = entry.getValue();

			TableDefine tableDefine = dbService.loadTableDefine(sTableId);
			String entityKey = tableDefine.getEntityKey();

			//源单扩展实体集合
			ExtendedDataEntity[] extSrcRows = srcDataSet.FindByEntityKey(entityKey);

			//2 辅助映射：源单行id->源单行
			Map<Long, DynamicObject> mapSrcRows = new HashMap<>(extSrcRows.length);
			for (ExtendedDataEntity extSrcRow : extSrcRows) {
				Long entryId = (Long) extSrcRow.getDataEntity().getPkValue();
				mapSrcRows.put(entryId, extSrcRow.getDataEntity());
			}

			//3 遍历反写规则表
			for (CtWRule wRule : list) {
				List<CtRowId> notExistRowIds = new ArrayList<>(wRule.getExecuteSourceRows().size());
				//3.1 遍历反写规则的执行源单行
				for (Map.Entry<CtRowId, CtWSRow> wsRowItem : wRule.getExecuteSourceRows().entrySet()) {
					CtWSRow wsRow = wsRowItem.getValue();
					// Rows are matched by entry id against rows actually loaded.
					DynamicObject srcActiveRow = mapSrcRows.get(wsRow.getSId().getEntryId());
					//3.2 源单激活行不为空，设置源单激活行
					if (srcActiveRow != null) {
						wsRow.setSrcActiveRow(srcActiveRow);
					} else {
						//3.3 源单行不存在，记录待移除
						notExistRowIds.add(wsRowItem.getKey());
					}
				}
				//3.4 移除不存在源单行的数据
				for (CtRowId sId : notExistRowIds) {
					wRule.getExecuteSourceRows().remove(sId);
				}
			}
		}

		return dctWRuleByTableId;
	}

	/**
	 * 按源单数据表，分组并执行反写逻辑
	 *
	 * @param wRules 反写规则按源单数据表分组
	 */
	private void execWriteLogic(Map<Long, List<CtWRule>> wRules) {
		for (Map.Entry<Long, List<CtWRule>> entry : wRules.entrySet()) {
			Long sTableId = entry.getKey();
			List<CtWRule> list = entry.getValue();

			TableDefine tableDefine = dbService.loadTableDefine(sTableId);
			String entityKey = tableDefine.getEntityKey();

			// One row model per source table, built on the reduced type; every logic unit receives
			// the same model and rule list in turn.
			RowDataModel rowDataModel = new RowDataModel(entityKey, ctWriteBackContext.getSrcSubMainType());
			//反写子规则逻辑依次执行
			for (ICtWriteBackLogic action : writeLogics) {
				action.doWriteBack(rowDataModel, list);
			}
		}
	}

	/**
	 * 合并反写规则的源单数据
	 *
	 * @param srcDataSet 源单扩展实体集合
	 */
	private void mergeSourceObjs(ExtendedDataEntitySet srcDataSet) {
		//获取反写单据缓存
		CtSourceBillInfo sourceBillInfo =
				trackerResult.getSrcBillInfos().get(ctWriteBackContext.buildSrcBillInfoKey());
		//如果反写单据缓存为空则结束程序
		if (sourceBillInfo == null) {
			return;
		}
		//获取源单扩展集合中的单据数据
		ExtendedDataEntity[] dataEntities = srcDataSet.FindByEntityKey(
				ctWriteBackContext.getSrcSubMainType().getName());
		DynamicObject[] headObjs = new DynamicObject[dataEntities.length];
		//遍历之前组装好的单据分录结构，根据hashmap键，清空其分录行数据
		for (int i = 0; i < dataEntities.length; i++) {
			headObjs[i] = dataEntities[i].getDataEntity();
			for (Map.Entry<String, EntryType> entry : ctWriteBackContext.getSrcEntryTypes().entrySet()) {
				DynamicObjectCollection rows = headObjs[i].getDynamicObjectCollection(entry.getKey());
				rows.clear();
				rows.getDeleteRows().clear();
			}
		}
		sourceBillInfo.addHeadObjs(headObjs, ctWriteBackContext.getCtLinkItemContext().isSplitPage());
		//遍历反写上下文-原始单据分录键值对
		for (Map.Entry<String, EntryType> entry : ctWriteBackContext.getSrcEntryTypes().entrySet()) {
			// Entry rows are still reachable here because srcDataSet was parsed before the
			// collections were cleared.
			ExtendedDataEntity[] entryDataEntities = srcDataSet.FindByEntityKey(entry.getKey());
			DynamicObject[] entryRows = new DynamicObject[entryDataEntities.length];
			for (int i = 0; i < entryDataEntities.length; i++) {
				entryRows[i] = entryDataEntities[i].getDataEntity();
			}
			sourceBillInfo.addEntryRowObjs(entry.getValue(), entryRows, ctWriteBackContext.getCtLinkItemContext().isSplitPage());
		}
	}

	/**
	 * 获取源单据id集合和关联分录id集合
	 *
	 * @param srcMainType 正向生成源单主元数据
	 * @param ruleElements 转换规则元素集合
	 * @param billIds 源单单据id集合
	 * @return 源单据id集合和关联分录id集合 自定义事件参数
	 */
	private CtAfterBuildSourceBillIdsEventArgs fireAfterBuildSourceBillIds(BillEntityType srcMainType,
																		   List<CtWriteBackRuleElement> ruleElements, Set<Long> billIds) {
		CtAfterBuildSourceBillIdsEventArgs eventArgs = new CtAfterBuildSourceBillIdsEventArgs(srcMainType, ruleElements
				, billIds);
		// Plugins may add entry infos to these args, which getSrcBillIdsByEvent then reads.
		this.trackerContext.getPlugInProxy().fireAfterBuildSourceBillIds(eventArgs);
		return eventArgs;
	}

	/**
	 * 触发源单读取前事件
	 *
	 * @param srcMainType 正向生成源单元数据
	 * @param ruleElements 转换规则元素集合
	 * @return 反写之前，源单数据读取 自定义事件参数
	 */
	private CtBeforeReadSourceBillEventArgs fireBeforeReadSourceBill(BillEntityType srcMainType,
																	 List<CtWriteBackRuleElement> ruleElements) {
		CtBeforeReadSourceBillEventArgs eventArgs = new CtBeforeReadSourceBillEventArgs(srcMainType, ruleElements);
		// The bill id set held on the context is handed to plugins with the rules.
		eventArgs.setSrcBillIds(ctWriteBackContext.getSrcBillIds());
		this.trackerContext.getPlugInProxy().fireBeforeReadSourceBill(eventArgs);
		return eventArgs;
	}

	/**
	 * 触发源单读取完成插件自定义事件参数
	 *
	 * @param srcMainType 源单主实体
	 * @param srcDataEntities 源单数据实体集合
	 * @return 源单读取完成插件自定义事件参数
	 */
	private CtAfterReadSourceBillEventArgs fireAfterReadSourceBill(BillEntityType srcMainType,
			DynamicObject[] srcDataEntities) {
		CtAfterReadSourceBillEventArgs eventArgs = new CtAfterReadSourceBillEventArgs(
				srcMainType, srcDataEntities);
		// Fired through the same plugin proxy as the other events, with heads that already carry
		// their entry rows.
		this.ctWriteBackContext.getTrackerContext().getPlugInProxy().fireAfterReadSourceBill(eventArgs);
		return eventArgs;
	}

	/**
	 * 判断是否加意向锁
	 *
	 * @return true 加意向锁 false 不加意向锁
	 */
	private boolean isOpenIntentLocks(){
		// A null option or a missing variable leaves intent locks off.
		OperateOption option = trackerContext.getOption();
		//默认不加意向锁
		boolean isOpenIntentLocks = false;
		if(option != null && option.containsVariable(ISOPENINTENTLOCKS)){
			isOpenIntentLocks = Boolean.parseBoolean(option.getVariableValue(ISOPENINTENTLOCKS));
		}
		return isOpenIntentLocks;
	}
}
