/*
 * Reads, caches and writes the tracking data that links target bills to their source rows across
 * bills. It covers three kinds of data: bill-level tracker rows, entry-level tracker rows (the
 * "snapshot"), and trees of source link-up nodes. setTrackerTypes must be called before any read
 * or write, because every query takes its table alias, database route and data manager from
 * trackerTypes; the snapshot and tc reads also need setTargetSubMainType for their sharding hints.
 * The instance keeps state between calls. snapshotIds is filled from the database by
 * doReadSnapshotIdsFromDB and then read in memory by the snapshot readers. sourceBFRows and
 * sourceBFSRows cache link-up nodes per table, and tableDefines and mainTableIds cache table
 * metadata, so one instance should serve one run of tracking work.
 */
package kd.bos.service.ctbotp.helper;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctbotp.CtBusinessFlowDataService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.runtime.CtAllBusEntityCountInfo;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class CtBFTrackerDbService {
    /**
     * Parameter name for target bill ids; with several ids it gets the index as a suffix, so three
     * ids bind :FTBillId0, :FTBillId1 and :FTBillId2.
     */
    private static final String FTBILL_ID = ":FTBillId";

    /**
     * Supplies the bill and entry tracker entity types whose alias, DB route key and data manager
     * drive every query, save and delete here; it must be set before any of them run.
     */
    private CtTrackerTypes trackerTypes;
    /**
     * 目标账单实体主类型
     */
    private BillEntityType targetSubMainType;
    /**
     * Cache from an entity table id to the table id of its bill's main table, filled lazily by
     * loadMainTableId.
     */
    private Map<Long, Long> mainTableIds = new HashMap<>();
    /**
     * Table definitions cached by table id; loadTableDefine(Long) and loadMainTableId fill it,
     * while loadTableDefine(String) neither reads nor writes it.
     */
    private Map<Long, TableDefine> tableDefines = new HashMap<>();

    /**
     * Source link-up nodes per main table id, then per source bill id, filled by the bill-level
     * readSourceRowIds; an empty inner map still marks a bill as already read, so later calls skip
     * the database for it.
     */
    private Map<Long, Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>>> sourceBFRows = new HashMap<>();

    /**
     * Cache for the entry-level readSourceRowIds, keyed first by table id; inner keys are looked
     * up with entry ids and written with the keys that doReadSourceRowIds returns.
     */
    private Map<Long, Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>>> sourceBFSRows = new HashMap<>();

    /**
     * 分录追踪数据<br>
     * <p>
     * Map.key: 目标账单id<br>
     * Map.value.key: 表标识<br>
     * Map.value.value: 追踪数据id与分录id的映射<br>
     */
    private Map<Long, Map<Long, Map<Long, Long>>> snapshotIds = new HashMap<>();

    public CtTrackerTypes getTrackerTypes() {
        return trackerTypes;
    }

    public void setTrackerTypes(CtTrackerTypes trackerTypes) {
        this.trackerTypes = trackerTypes;
    }

    public BillEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    /**
     * Sets the bill type used to derive sharding hints from target bill ids in
     * doReadSnapshotIdsFromDB, readTcRows and getTcLinkIds.
     */
    public void setTargetSubMainType(BillEntityType targetSubMainType) {
        this.targetSubMainType = targetSubMainType;
    }

    /**
     * Selects the ids of bill tracker rows for one main table and the given target bills, then
     * loads the full objects through the data manager. billIds must hold at least one id, because
     * both branches read billIds[0].
     */
    @SuppressWarnings("rawtypes")
    @Deprecated
    public List<Object> readBillTracker(Long mainTableId, Long[] billIds) {
        StringBuilder sBuilder = new StringBuilder();
        List<SqlParameter> params = new ArrayList<>();

        sBuilder.append("SELECT FId ");
        sBuilder.append("FROM  ").append(trackerTypes.getBillTrackerType().getAlias()).append(' ');
        sBuilder.append("WHERE FTTableId = ? ");
        params.add(new SqlParameter(":FTTableId", Types.BIGINT, mainTableId));
        // A single id binds "= ?", while several ids produce one placeholder each; for example,
        // three ids give "in (? ,?,?)".
        if (billIds.length == 1) {
            sBuilder.append("AND FTBillId = ? ");
            params.add(new SqlParameter(FTBILL_ID, Types.BIGINT, billIds[0]));
        } else {
            sBuilder.append("AND FTBillId in (? ");
            params.add(new SqlParameter(FTBILL_ID + '0', Types.BIGINT, billIds[0]));
            for (int i = 1; i < billIds.length; i++) {
                sBuilder.append(",?");
                params.add(new SqlParameter(FTBILL_ID + String.valueOf(i), Types.BIGINT, billIds[i]));
            }
            sBuilder.append(')');
        }

        // Collects the first column of each row as a Long, in query order.
        ResultSetHandler<List<Object>> action = new ResultSetHandler<List<Object>>() {

            @Override
            public List<Object> handle(ResultSet rs) throws Exception {
                List<Object> ids = new ArrayList<>(10);
                while (rs.next()) {
                    Long id = rs.getLong(1);
                    ids.add(id);
                }

                return ids;
            }

        };

        // Runs on the bill tracker's own DB route, so the statement must name that table's alias.
        List<Object> ids = DB.query(new DBRoute(trackerTypes.getBillTrackerType().getDBRouteKey()), sBuilder.toString(),
                params.toArray(new SqlParameter[params.size()]), action);
        // No matching rows means no select call at all; the caller gets a new empty list.
        if (ids.size() == 0) {
            return new ArrayList<Object>();
        }
        IDataManager datamanager = DataManagerUtils.getDataManager(trackerTypes.getBillTrackerType());
        List<Object> objects = datamanager.select(ids);
        return objects;
    }

    /**
     * 以来源表主表标识集合与来源账单id集合作为分片提示，读取目标账单的追踪数据
     */
    public List<Object> readBillTracker(Set<Long> sMainTableIds, Set<Long> sBillIds,
            Long tMainTableId, Long[] tBillIds) {
        // The hint narrows sharded routing to the given source table and source bill ids. It is
        // closed in finally so that it covers only the delegated query, even when that query
        // throws.
        ShardingHintContext ctx = ShardingHintContext.createAndSet(trackerTypes.getBillTrackerType().getAlias(),
                new HintCondition[]{
                        new HintCondition("fstableid", FilterType.in_range, sMainTableIds),
                        new HintCondition("fsbillid", FilterType.in_range, sBillIds)});

        try {
            return readBillTracker(tMainTableId, tBillIds);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * 读取账单级目标账单下指定分录类型全部分录Id集合
     *
     * @param billIds   账单Id集合
     * @param entryType 分录类型
     * @return 分录id集合
     */
    public Set<Long> readEntryIds(Long[] billIds, EntryType entryType) {
        BillEntityType mainType = null;
        EntryType parentType = null;
        if (entryType instanceof SubEntryType) {
            parentType = (EntryType) entryType.getParent();
        } else {
            parentType = entryType;
        }
        // Assumes that the parent of an entry type is the bill type, whose primary key column
        // filters the first query and whose route key is used for both queries.
        mainType = (BillEntityType)parentType.getParent();

        // Results go into a set, so duplicate ids collapse; the same handler serves both queries.
        ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {

            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> ids = new HashSet<>(16);
                while (rs.next()) {
                    Long id = rs.getLong(1);
                    ids.add(id);
                }
                return ids;
            }

        };

        // 第1步：获取账单下全部分录id
        StringBuilder sql_readEntryIds = new StringBuilder();
        List<SqlParameter> params = new ArrayList<>(10);
        sql_readEntryIds.append("SELECT ").append(parentType.getPrimaryKey().getAlias()).append(" entryid ");
        sql_readEntryIds.append("  FROM ").append(parentType.getAlias());

        sql_readEntryIds.append(" WHERE ");
        if (billIds.length == 1) {
            sql_readEntryIds.append(mainType.getPrimaryKey().getAlias()).append(" = ? ");
            params.add(new SqlParameter(":FId", Types.BIGINT, billIds[0]));
        } else {
            sql_readEntryIds.append(mainType.getPrimaryKey().getAlias()).append(" in (? ");
            params.add(new SqlParameter(":FId" + '0', Types.BIGINT, billIds[0]));
            for (int i = 1; i < billIds.length; i++) {
                sql_readEntryIds.append(",?");
                params.add(new SqlParameter(":FId" + String.valueOf(i), Types.BIGINT, billIds[i]));
            }
            sql_readEntryIds.append(") ");
        }

        Set<Long> entryIds = (Set<Long>) DB.query(new DBRoute(mainType.getDBRouteKey()), sql_readEntryIds.toString(),
                params.toArray(new SqlParameter[0]), action);

        // 第2步：
        // (1)如果指定是分录类型，直接返回分录id集合；
        // (2)如果指定是子分录类型，则查询子分录Id集合。
        if (parentType.equals(entryType) || entryIds.isEmpty()) {
            return entryIds;
        }

        StringBuilder sql_readSubEntryIds = new StringBuilder();
        params.clear();
        sql_readSubEntryIds.append("SELECT ").append(entryType.getPrimaryKey().getAlias()).append(" detailid ");
        sql_readSubEntryIds.append("  FROM ").append(entryType.getAlias());

        sql_readSubEntryIds.append(" WHERE ");
        // Each parent entry id gets its own placeholder, named :FEntryId0, :FEntryId1 and so on,
        // in the set's iteration order.
        sql_readSubEntryIds.append(parentType.getPrimaryKey().getAlias()).append(" in ( ");
        int i = 0;
        for (Long entryId : entryIds) {
            if (i == 0) {
                sql_readSubEntryIds.append('?');
            } else {
                sql_readSubEntryIds.append(",?");
            }
            params.add(new SqlParameter(":FEntryId" + String.valueOf(i), Types.BIGINT, entryId));
            i++;
        }
        sql_readSubEntryIds.append(") ");

        return (Set<Long>) DB.query(new DBRoute(mainType.getDBRouteKey()), sql_readSubEntryIds.toString(),
                params.toArray(new SqlParameter[0]), action);
    }

    /**
     * Loads the full bill objects for the ids through BusinessDataReader, using the given main
     * type.
     */
    public DynamicObject[] readBillHeadObj(MainEntityType mainType, Long[] billIds) {
        return BusinessDataReader.load(billIds, mainType, true);
    }

    /**
     * 通过已知id，获取实际存在的单据Id
     *
     * @param mainType 表实体类型
     * @param billIds  已知账单Id
     * @return 实际存在的账单id集合
     */
    public Set<Long> readBillIds(MainEntityType mainType, List<Long> billIds) {
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(mainType.getPrimaryKey().getName(), "in", billIds));

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(mainType.getName(),
                mainType.getPrimaryKey().getName(), qFilters.toArray(new QFilter[0]));
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ids.add(dynamicObject.getLong(mainType.getPrimaryKey().getName()));
        }
        return ids;
    }

    /**
     * Maps link entry ids onto rows of entryType. If the link table is entryType itself, the ids
     * are used as given. Otherwise the link table is taken as a child of entryType: the parent
     * entity is queried for entryType ids whose child id is in the link set. For example,
     * entryType "entry" with link key "sub" filters "entry.sub.id" and selects "entry.id" as f1.
     */
    public DynamicObject[] readEntryRows(EntryType entryType, Long linkTableId, Set<Long> linkEntryIds) {
        Set<Long> entryIds = new HashSet<>();
        TableDefine tableDefine = loadTableDefine(linkTableId);
        if (StringUtils.equals(tableDefine.getEntityKey(), entryType.getName())) {
            entryIds.addAll(linkEntryIds);
        } else {
            String subEntryPKName = entryType.getName() + '.' + tableDefine.getEntityKey() + ".id";
            String selectString = "id, " + entryType.getName() + ".id f1";
            QFilter qFilter = new QFilter(subEntryPKName, "in", linkEntryIds);
            ORM orm = ORM.create();
            // try-with-resources closes the DataSet even when reading a row fails.
            try (DataSet dSet = orm.queryDataSet("BFTrackerDbService.readEntryRows", entryType.getParent().getName(),
                    selectString, new QFilter[]{qFilter});) {
                while (dSet.hasNext()) {
                    Row row = dSet.next();
                    entryIds.add(row.getLong("f1"));
                }
            }
        }
        // entryIds is a set, so a parent entry reached from several child ids is loaded only once.
        return BusinessDataReader.load(entryIds.toArray(), entryType, true);
    }

    /**
     * Fills the snapshot cache for uncached bills, then reports whether any of the given bills has
     * at least one tracker table. An empty array yields false with no query.
     */
    public boolean existSnapshot(Long[] billIds) {
        this.doReadSnapshotIdsFromDB(billIds);

        boolean exist = false;
        for (Long billId : billIds) {
            if (this.snapshotIds.containsKey(billId) && !this.snapshotIds.get(billId).isEmpty()) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * 读取账单在指定表上追踪数据对应的分录id集合
     *
     * @param billIds 目标账单id
     * @param tableId 表标识
     * @return 分录id集合
     */
    public Set<Long> readSnapshotTIds(Long[] billIds, Long tableId) {
        // The database step must come first, because the in-memory lookup only sees bills that are
        // already in snapshotIds.
        this.doReadSnapshotIdsFromDB(billIds);

        return this.doReadSnapshotTIdsFromMemory(billIds, tableId);
    }

    /**
     * 根据表实体标识与账单id集合，获取账单的表快照数据。
     *
     * @param billIds   账单id
     * @param entityKey 实体标识
     * @return key：目标账单id；value：快照数据
     */
    public Map<Long, List<DynamicObject>> readSnapshot(Long[] billIds, String entityKey) {
        // Resolves the table from an entity key, reads the tracker rows of the given bills on that
        // table, and groups them by target bill id. Bills without rows are absent from the result
        // rather than mapped to empty lists.
        this.doReadSnapshotIdsFromDB(billIds);

        // This overload of loadTableDefine is not cached, so each call goes to
        // CtConvertMetaServiceHelper.
        TableDefine tableDefine = loadTableDefine(entityKey);
        Long tableId = tableDefine.getTableId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber());

        List<Object> objects = null;
        // tryHint may return null, in which case the read runs without a sharding hint; otherwise
        // the hint is set only around the read and closed in finally.
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, billIds);
        if (ctx != null) {
            try {
                ctx.set();
                objects = this.doReadSnapshot(billIds, tableId);
            } finally {
                ctx.close();
            }
        } else {
            objects = this.doReadSnapshot(billIds, tableId);
        }

        // Groups by the target bill id property of each tracker object, creating a list on the
        // first object seen for each bill.
        DynamicProperty tBillIdProp = trackerTypes.getTC_tBillIdProp();
        Map<Long, List<DynamicObject>> snapshotList = new HashMap<>();
        for (Object object : objects) {
            Long tBillId = (Long) tBillIdProp.getValueFast(object);
            if (!snapshotList.containsKey(tBillId)) {
                List<DynamicObject> list = new ArrayList<>();
                snapshotList.put(tBillId, list);
            }
            snapshotList.get(tBillId).add((DynamicObject) object);
        }

        return snapshotList;
    }

    /**
     * 根据表Id与账单分录id集合，获取账单的表快照数据。
     *
     * @param billIds
     * @param tableId
     * @param entryIds
     * @return 账单与快照数据映射集合。key：目标账单id；value：快照数据
     */
    public Map<Long, List<DynamicObject>> readSnapshot(Long[] billIds, Long tableId, Set<Long> entryIds) {
        // Returns tracker rows of one table whose entry id is in entryIds, grouped by target bill
        // id. The in-memory match scans every bill cached so far, so rows of bills read in earlier
        // calls can appear in the result along with those in billIds.
        this.doReadSnapshotIdsFromDB(billIds);

        TableDefine tableDefine = loadTableDefine(tableId);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber());
        List<Object> objects = null;
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, billIds);
        if (ctx != null) {
            try {
                ctx.set();
                objects = this.doReadSnapshot(tableId, entryIds);
            } finally {
                ctx.close();
            }
        } else {
            objects = this.doReadSnapshot(tableId, entryIds);
        }

        DynamicProperty tBillIdProp = trackerTypes.getTC_tBillIdProp();
        Map<Long, List<DynamicObject>> snapshotList = new HashMap<>();
        for (Object object : objects) {
            Long tBillId = (Long) tBillIdProp.getValueFast(object);
            if (!snapshotList.containsKey(tBillId)) {
                List<DynamicObject> list = new ArrayList<>();
                snapshotList.put(tBillId, list);
            }
            snapshotList.get(tBillId).add((DynamicObject) object);
        }

        return snapshotList;
    }

    /**
     * 按表读取指定分录的来源追踪数据，已读取过的分录取自缓存。
     *
     * @param tableInfo4Sid     key：表标识；value：分录id集合
     * @param tableInfo4SbillId key：表标识；value：账单id集合
     * @return 全部来源追踪节点
     */
    public Map<CtBFRowId, CtBFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> tableInfo4Sid,
                                                              Map<Long, Set<Long>> tableInfo4SbillId, CtAllBusEntityCountInfo allBusEntityCountInfo) {
        // For each table, the entry ids whose nodes are already cached are served from memory, and
        // only the rest go to the database.
        Map<CtBFRowId, CtBFRowLinkUpNode> allSRows = new HashMap<>();
        for (Entry<Long, Set<Long>> table : tableInfo4Sid.entrySet()) {
            Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> existBillSRows =
                    this.sourceBFSRows.computeIfAbsent(table.getKey(), v -> new HashMap<>());

            for (Long sid : table.getValue()) {
                if (existBillSRows.containsKey(sid)) {
                    allSRows.putAll(existBillSRows.get(sid));
                }
            }

            // Only entry ids without a cache key are passed on to the database read.
            Long[] entryIds = table.getValue().stream().filter(sid -> !existBillSRows.containsKey(sid)).toArray(Long[]::new);
            // tableInfo4SbillId must have an entry for every table in tableInfo4Sid, since billIds
            // is dereferenced without a check.
            Set<Long> billIds = tableInfo4SbillId.get(table.getKey());

            Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> entryNodes = this.doReadSourceRowIds(table.getKey(), billIds.toArray(new Long[0]), entryIds, allBusEntityCountInfo);

            for (Entry<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> entry : entryNodes.entrySet()) {
                // Each returned group is merged into the table's cache under the key the read
                // returned, and also into the combined result.
                existBillSRows.computeIfAbsent(entry.getKey(), v -> new HashMap<>()).putAll(entry.getValue());
                allSRows.putAll(entry.getValue());
            }
        }

        return allSRows;
    }

    /**
     * 按照源单的实体ID和单号读取来源追踪数据<br>
     * 得到所有的源单数据内容，key：追踪行标识，value：追踪节点，形成树结构
     */
    public Map<CtBFRowId, CtBFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> billIds) {
        // Uses a fresh counter, so the table ids it collects are dropped once the call returns.
        CtAllBusEntityCountInfo allBusEntityCountInfo = new CtAllBusEntityCountInfo();
        return this.readSourceRowIds(billIds, allBusEntityCountInfo);
    }

    /**
     * 按照源单的实体ID和单号读取来源追踪数据，已读取过的账单取自缓存<br>
     * 得到所有的源单数据内容，key：追踪行标识，value：追踪节点，形成树结构
     */
    public Map<CtBFRowId, CtBFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> billIds, CtAllBusEntityCountInfo allBusEntityCountInfo) {
        // For each source main table, bills already cached are served from sourceBFRows, and all
        // uncached bills of that table are read in one query. Every table key is added to
        // allBusEntityCountInfo, even when its bills are all cached.
        Map<CtBFRowId, CtBFRowLinkUpNode> allSRows = new HashMap<>();
        List<Long> ids = new ArrayList<>();

        for (Entry<Long, Set<Long>> table : billIds.entrySet()) {
            if (!this.sourceBFRows.containsKey(table.getKey())) {
                this.sourceBFRows.put(table.getKey(), new HashMap<>());
            }
            allBusEntityCountInfo.getAllBusEntityCountInfo().add(table.getKey());
            Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> existBillSRows = sourceBFRows.get(table.getKey());

            for (Long billId : table.getValue()) {
                Map<CtBFRowId, CtBFRowLinkUpNode> upNodeMap = existBillSRows.get(billId);
                if (upNodeMap != null) {
                    allSRows.putAll(upNodeMap);
                } else {
                    // The empty map is stored before the read. A bill with no tracking rows
                    // therefore still counts as cached, and the put below always finds a map,
                    // because doReadSourceRowIds returns a key for every bill id it is given.
                    existBillSRows.put(billId, new HashMap<>());
                    ids.add(billId);
                }
            }
            if (!ids.isEmpty()) {
                // 一个表一次性查询全部未缓存的账单
                Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> billNodes = this.doReadSourceRowIds(table.getKey(), ids.toArray(new Long[0]), allBusEntityCountInfo);

                for (Entry<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> bill : billNodes.entrySet()) {
                    existBillSRows.get(bill.getKey()).putAll(bill.getValue());
                    allSRows.putAll(bill.getValue());
                }
            }
            // ids is reused across tables, so it is cleared after each one.
            ids.clear();
        }

        return allSRows;
    }

    /**
     * Loads entry-tracker rows into snapshotIds as bill → table → (tracker id → entry id). The ids
     * list only decides whether a query is needed and sizes the result map; once any bill is
     * uncached, the WHERE clause uses the whole billIds array, and putAll replaces the cached
     * entries of bills that come back.
     */
    private void doReadSnapshotIdsFromDB(Long[] billIds) {
        List<Long> ids = new ArrayList<>(billIds.length);
        for (Long id : billIds) {
            if (!snapshotIds.containsKey(id)) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }

        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<>();

        sBuilder.append("SELECT FId, FTBillId, FTTableId, FTId", new Object[0]);
        sBuilder.append("FROM  ", new Object[0]).append(trackerTypes.getEntryTrackerType().getAlias(), new Object[0])
                .append(" ", new Object[0]);
        // A single bill binds one named parameter, while several bills go through appendIn; params
        // stays empty in that branch and is attached by the final append.
        if (billIds.length == 1) {
            sBuilder.append("WHERE FTBillId = ? ", new Object[0]);
            params.add(new SqlParameter(FTBILL_ID, Types.BIGINT, billIds[0]));
        } else {
            sBuilder.append("WHERE ", new Object[0]);
            sBuilder.appendIn("FTBillId", billIds);
        }
        sBuilder.append(" ", params.toArray(new Object[params.size()]));

        // Builds the three-level map row by row, creating the bill and table maps the first time
        // each one is seen.
        ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>> action = new ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>>() {

            @Override
            public Map<Long, Map<Long, Map<Long, Long>>> handle(ResultSet rs) throws Exception {
                Map<Long, Map<Long, Map<Long, Long>>> map = new HashMap<>(ids.size());

                while (rs.next()) {
                    Long id = rs.getLong(1);
                    Long billId = rs.getLong(2);
                    Long tableId = rs.getLong(3);
                    Long entryId = rs.getLong(4);

                    Map<Long, Map<Long, Long>> billMap = map.get(billId);
                    if (billMap == null) {
                        billMap = new HashMap<>(1);
                        map.put(billId, billMap);
                    }

                    Map<Long, Long> tableMap = billMap.get(tableId);
                    if (tableMap == null) {
                        tableMap = new HashMap<>();
                        billMap.put(tableId, tableMap);
                    }
                    tableMap.put(id, entryId);
                }

                return map;
            }

        };

        // The hint is derived from targetSubMainType and the target bill ids; with no hint, the
        // query runs unhinted on the entry tracker's route.
        ShardingHintContext ctx = ShardingHinter.tryHint(targetSubMainType, billIds);
        Map<Long, Map<Long, Map<Long, Long>>> map = null;
        if (ctx != null) {
            try {
                ctx.set();
                map = DB.query(new DBRoute(trackerTypes.getEntryTrackerType().getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        } else {
            map = DB.query(new DBRoute(trackerTypes.getEntryTrackerType().getDBRouteKey()), sBuilder, action);
        }

        this.snapshotIds.putAll(map);

        // Bills with no tracker rows get an empty map, so they count as cached and existSnapshot
        // sees them as having no snapshot.
        for (Long billId : billIds) {
            if (!snapshotIds.containsKey(billId)) {
                snapshotIds.put(billId, new HashMap<>(0));
            }
        }
    }
    /**
     * Reads entry-tracker rows grouped by FTLKTableId instead of FTTableId and merges them into
     * the same snapshotIds cache. Afterwards, the inner maps of the bills that were read are keyed
     * by link table id until they are replaced. The return value is the cache map itself, so
     * changes made by the caller show up in later reads.
     */
    public Map<Long, Map<Long, Map<Long, Long>>> readTcRows(Long[] billIds) {
        // This list is used only to size the map in the handler; the query filters on billIds
        // directly.
        List<Long> ids = Arrays.stream(billIds).collect(Collectors.toList());

        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<>();

        sBuilder.append("SELECT FId, FTBillId, FTLKTableId, FTId", new Object[0]);
        sBuilder.append("FROM  ", new Object[0]).append(trackerTypes.getEntryTrackerType().getAlias(), new Object[0])
                .append(" ", new Object[0]);
        if (billIds.length == 1) {
            sBuilder.append("WHERE FTBillId = ? ", new Object[0]);
            params.add(new SqlParameter(FTBILL_ID, Types.BIGINT, billIds[0]));
        } else {
            sBuilder.append("WHERE ", new Object[0]);
            sBuilder.appendIn("FTBillId", billIds);
        }
        sBuilder.append(" ", params.toArray(new Object[params.size()]));

        ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>> action = new ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>>() {

            @Override
            public Map<Long, Map<Long, Map<Long, Long>>> handle(ResultSet rs) throws Exception {
                Map<Long, Map<Long, Map<Long, Long>>> map = new HashMap<>(ids.size());

                while (rs.next()) {
                    Long id = rs.getLong(1);
                    Long billId = rs.getLong(2);
                    Long tableId = rs.getLong(3);
                    Long entryId = rs.getLong(4);

                    Map<Long, Map<Long, Long>> billMap = map.get(billId);
                    if (billMap == null) {
                        billMap = new HashMap<>(1);
                        map.put(billId, billMap);
                    }

                    Map<Long, Long> tableMap = billMap.get(tableId);
                    if (tableMap == null) {
                        tableMap = new HashMap<>();
                        billMap.put(tableId, tableMap);
                    }
                    tableMap.put(id, entryId);
                }

                return map;
            }

        };

        ShardingHintContext ctx = ShardingHinter.tryHint(targetSubMainType, billIds);
        Map<Long, Map<Long, Map<Long, Long>>> map = null;
        if (ctx != null) {
            try {
                ctx.set();
                map = DB.query(new DBRoute(trackerTypes.getEntryTrackerType().getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        } else {
            map = DB.query(new DBRoute(trackerTypes.getEntryTrackerType().getDBRouteKey()), sBuilder, action);
        }

        this.snapshotIds.putAll(map);
        return this.snapshotIds;
    }

    /**
     * Returns the entry-tracker row ids (FId) of the given target bills. It returns null, not an
     * empty list, when billIds is null or empty or when no entry tracker type is set.
     */
    public List<Long> getTcLinkIds(Long[] billIds) {
        if (billIds == null || billIds.length == 0 || trackerTypes.getEntryTrackerType() == null) {
            return null;
        }

        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<>();

        sBuilder.append("SELECT FId, FTBillId, FTTableId, FTId", new Object[0]);
        sBuilder.append("FROM  ", new Object[0]).append(trackerTypes.getEntryTrackerType().getAlias(), new Object[0])
                .append(" ", new Object[0]);
        if (billIds.length == 1) {
            sBuilder.append("WHERE FTBillId = ? ", new Object[0]);
            params.add(new SqlParameter(FTBILL_ID, Types.BIGINT, billIds[0]));
        } else {
            sBuilder.append("WHERE ", new Object[0]);
            sBuilder.appendIn("FTBillId", billIds);
        }
        sBuilder.append(" ", params.toArray(new Object[params.size()]));

        ResultSetHandler<List<Long>> action = new ResultSetHandler<List<Long>>() {

            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> ids = new ArrayList<>(16);
                while (rs.next()) {
                    Long id = rs.getLong(1);
                    Long billId = rs.getLong(2);
                    Long tableId = rs.getLong(3);
                    Long entryId = rs.getLong(4);

                    ids.add(id);
                }

                return ids;
            }
        };

        // Hinted the same way as the snapshot read: with the target type and bill ids, or with no
        // hint when tryHint returns null.
        ShardingHintContext ctx = ShardingHinter.tryHint(targetSubMainType, billIds);
        List<Long> tcIds = null;
        if (ctx != null) {
            try {
                ctx.set();
                tcIds = DB.query(new DBRoute(trackerTypes.getEntryTrackerType().getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        } else {
            tcIds = DB.query(new DBRoute(trackerTypes.getEntryTrackerType().getDBRouteKey()), sBuilder, action);
        }
        return tcIds;
    }


    /**
     * Depends on snapshotIds already holding these bills; with no matching tracker ids it returns
     * an empty list and skips the select.
     */
    private List<Object> doReadSnapshot(Long[] billIds, Long tableId) {
        Set<Long> ids = this.doReadSnapshotIdsFromMemory(billIds, tableId);

        if (ids.size() == 0) {
            return new ArrayList<>();
        }

        IDataManager datamanager = DataManagerUtils.getDataManager(trackerTypes.getEntryTrackerType());
        List<Object> objects = datamanager.select(new ArrayList<>(ids));
        return objects;
    }

    /**
     * Same as the bill-based read, but the ids come from matching entry ids across every cached
     * bill.
     */
    private List<Object> doReadSnapshot(Long tableId, Set<Long> entryIds) {
        Set<Long> ids = this.doReadSnapshotIdsFromMemory(tableId, entryIds);

        if (ids.size() == 0) {
            return new ArrayList<>();
        }

        IDataManager datamanager = DataManagerUtils.getDataManager(trackerTypes.getEntryTrackerType());
        List<Object> objects = datamanager.select(new ArrayList<>(ids));
        return objects;
    }

    /**
     * Collects tracker ids (the inner keys) for one table across the given bills; bills missing
     * from the cache add nothing.
     */
    private Set<Long> doReadSnapshotIdsFromMemory(Long[] billIds, Long tableId) {

        Set<Long> ids = new HashSet<>();

        for (Long billId : billIds) {
            Map<Long, Map<Long, Long>> billMap = this.snapshotIds.get(billId);
            if (billMap != null) {
                Map<Long, Long> tableMap = billMap.get(tableId);
                if (tableMap != null) {
                    ids.addAll(tableMap.keySet());
                }
            }
        }
        return ids;
    }

    /**
     * Returns the tracker ids whose entry id is in entryIds, scanning all cached bills. For
     * example, the cache {bill 1: {table 5: {100→11, 101→12}}} with table 5 and entries {12}
     * returns {101}.
     */
    private Set<Long> doReadSnapshotIdsFromMemory(Long tableId, Set<Long> entryIds) {
        Set<Long> ids = new HashSet<>();

        for (Map<Long, Map<Long, Long>> billMap : this.snapshotIds.values()) {

            Map<Long, Long> tableMap = billMap.get(tableId);
            if (tableMap == null) {
                continue;
            }

            for (Entry<Long, Long> item : tableMap.entrySet()) {
                if (entryIds.contains(item.getValue())) {
                    ids.add(item.getKey());
                }
            }
        }

        return ids;
    }

    /**
     * Returns the entry ids (the inner values) instead of the tracker ids; with the cache {bill 1:
     * {table 5: {100→11, 101→12}}}, bill 1 and table 5 give {11, 12}.
     */
    private Set<Long> doReadSnapshotTIdsFromMemory(Long[] billIds, Long tableId) {
        Set<Long> entryIds = new HashSet<>();

        for (Long billId : billIds) {
            Map<Long, Map<Long, Long>> billMap = this.snapshotIds.get(billId);
            if (billMap != null) {
                Map<Long, Long> tableMap = billMap.get(tableId);
                if (tableMap != null) {
                    entryIds.addAll(tableMap.values());
                }
            }
        }
        return entryIds;
    }

    /**
     * 按分录读取来源追踪数据
     *
     * @param tableId  表标识
     * @param billIds
     * @param entryIds
     * @return Map.key：账单id；Map.value：追踪信息键值对。Map.value.key追踪信息主键，value：追踪节点
     */
    private Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> doReadSourceRowIds(Long tableId, Long[] billIds, Long[] entryIds, CtAllBusEntityCountInfo allBusEntityCountInfo) {
        CtBusinessFlowDataService dataService = new CtBusinessFlowDataService();

        // Source rows are keyed by the bill's main table, so the main table id is resolved from
        // the given table id first, then used for the query and for the grouping.
        Long mainTableId = this.loadMainTableId(tableId);
        TableDefine mainTableDefine = this.loadTableDefine(mainTableId);
        TableDefine tableDefine = this.loadTableDefine(tableId);

        List<CtBFRow> allSRows = dataService.loadSourceRowIds(mainTableDefine.getEntityKey(),
                tableDefine.getEntityKey(), billIds, entryIds, null);

        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<>();
        for (CtBFRow sRow : allSRows) {
            collectSourceEntityIds(allBusEntityCountInfo, sRow);
            CtBFRowId rowId = sRow.getId();
            if (!allNodes.containsKey(rowId)) {
                CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }

            CtBFRowId sRowId = sRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, node);
            }
        }
        for (CtBFRow sRow : allSRows) {
            CtBFRowLinkUpNode node = allNodes.get(sRow.getId());

            // A row that repeats the same row and source pair links the source node only once.
            if (!node.getSNodes().containsKey(sRow.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
        }

        // Every requested bill id gets a map, even when no rows come back for it; callers rely on
        // this key set.
        Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> billNodes = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            billNodes.put(billId, new HashMap<CtBFRowId, CtBFRowLinkUpNode>());
        }

        for (Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            CtBFRowId rowId = node.getKey();
            if (Long.compare(rowId.getMainTableId(), mainTableId) == 0) {
                if (billNodes.containsKey(rowId.getBillId())) {
                    billNodes.get(rowId.getBillId()).put(node.getKey(), node.getValue());
                }
            }
        }
        return billNodes;
    }

    /**
     * 按账单读取来源追踪数据
     *
     * @param mainTableId 主表标识
     * @param billIds     账单id
     * @return key：账单id；value：追踪节点，形成树结构
     */
    private Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> doReadSourceRowIds(Long mainTableId, Long[] billIds, CtAllBusEntityCountInfo allBusEntityCountInfo) {
        CtBusinessFlowDataService dataService = new CtBusinessFlowDataService();

        TableDefine tableDefine = this.loadTableDefine(mainTableId);

        List<CtBFRow> allSRows = dataService.loadSourceRowIds(tableDefine.getEntityNumber(), "", billIds);

        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<>();
        for (CtBFRow sRow : allSRows) {
            collectSourceEntityIds(allBusEntityCountInfo, sRow);
            CtBFRowId rowId = sRow.getId();
            if (!allNodes.containsKey(rowId)) {
                CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }

            CtBFRowId sRowId = sRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, node);
            }
        }
        for (CtBFRow sRow : allSRows) {
            CtBFRowLinkUpNode node = allNodes.get(sRow.getId());

            if (!node.getSNodes().containsKey(sRow.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
        }

        // 按账单id归集属于该主表的追踪节点
        Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> billNodes = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            billNodes.put(billId, new HashMap<>());
        }
        for (Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            CtBFRowId rowId = node.getKey();
            if (Long.compare(rowId.getMainTableId(), mainTableId) == 0) {
                if (billNodes.containsKey(rowId.getBillId())) {
                    billNodes.get(rowId.getBillId()).put(node.getKey(), node.getValue());
                }
            }
        }
        return billNodes;
    }

    /**
     * 收集 {@link  CtBFRow} 中的主表标识<br>
     * 1：当前行的主表标识<br>
     * 2：来源行的主表标识
     * @param allBusEntityCountInfo
     * @param sRow
     */
    private void collectSourceEntityIds(CtAllBusEntityCountInfo allBusEntityCountInfo, CtBFRow sRow) {
        if (sRow == null) {
            return;
        }
        if (sRow.getId() != null && sRow.getId().getMainTableId() != null) {
            allBusEntityCountInfo.getAllBusEntityCountInfo().add(sRow.getId().getMainTableId());
        }
        if (sRow.getSId() != null && sRow.getSId().getMainTableId() != null) {
            allBusEntityCountInfo.getAllBusEntityCountInfo().add(sRow.getSId().getMainTableId());
        }
    }

    /**
     * Builds the same bill-grouped node tree as the overload above, without recording table ids in
     * a count holder.
     */
    private Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> doReadSourceRowIds(Long mainTableId, Long[] billIds) {
        CtBusinessFlowDataService dataService = new CtBusinessFlowDataService();

        TableDefine tableDefine = this.loadTableDefine(mainTableId);

        List<CtBFRow> allSRows = dataService.loadSourceRowIds(tableDefine.getEntityNumber(), "", billIds);

        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<>();
        for (CtBFRow sRow : allSRows) {
            CtBFRowId rowId = sRow.getId();
            if (!allNodes.containsKey(rowId)) {
                CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }

            CtBFRowId sRowId = sRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, node);
            }
        }
        for (CtBFRow sRow : allSRows) {
            CtBFRowLinkUpNode node = allNodes.get(sRow.getId());

            if (!node.getSNodes().containsKey(sRow.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
        }

        Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> billNodes = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            billNodes.put(billId, new HashMap<CtBFRowId, CtBFRowLinkUpNode>());
        }

        for (Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            CtBFRowId rowId = node.getKey();
            if (Long.compare(rowId.getMainTableId(), mainTableId) == 0) {
                if (billNodes.containsKey(rowId.getBillId())) {
                    billNodes.get(rowId.getBillId()).put(node.getKey(), node.getValue());
                }
            }
        }

        return billNodes;
    }

    /**
     * An empty list returns without calling SaveServiceHelper; the list itself must not be null.
     */
    public void saveEntryTrackers(List<DynamicObject> entryTrackerObjs) {
        if (entryTrackerObjs.size() == 0) {
            return;
        }

        SaveServiceHelper.save(trackerTypes.getEntryTrackerType(), entryTrackerObjs.toArray(new DynamicObject[0]));
    }


    /**
     * An empty list returns without calling the delete helper; unlike deleteEntryTrackers, a null
     * list is not checked.
     */
    public void deleteBillTrackers(List<Long> billTrackerIds) {
        if (billTrackerIds.size() == 0) {
            return;
        }

        DeleteServiceHelper.delete(trackerTypes.getBillTrackerType(), billTrackerIds.toArray());
    }

    /**
     * Null and empty lists both return without calling the delete helper.
     */
    public void deleteEntryTrackers(List<Long> entryTrackerIds) {
        if (entryTrackerIds == null || entryTrackerIds.size() == 0) {
            return;
        }

        DeleteServiceHelper.delete(trackerTypes.getEntryTrackerType(), entryTrackerIds.toArray());
    }

    /**
     * 按表标识缓存表定义
     */
    public TableDefine loadTableDefine(Long tableId) {
        return tableDefines.computeIfAbsent(tableId, key -> CtConvertMetaServiceHelper.loadTableDefine(key));
    }

    /**
     * Resolves a definition from an entity key, passed as both arguments, with no caching.
     */
    public TableDefine loadTableDefine(String entityKey) {
        TableDefine tableDefine = CtConvertMetaServiceHelper.loadTableDefine(entityKey, entityKey);
        return tableDefine;
    }

    /**
     * Resolves the main table id of an entity table by loading the definition of its bill's entity
     * number, then caches the pair. For example, entry table 12 of a bill whose main table is 10
     * caches 12→10 and also stores the definition of table 10.
     */
    public Long loadMainTableId(Long entityTableId) {
        Long mainTableId = this.mainTableIds.get(entityTableId);

        if (mainTableId == null) {
            TableDefine entityTableDefine = this.loadTableDefine(entityTableId);
            TableDefine mainTableDefine = CtConvertMetaServiceHelper.loadTableDefine(entityTableDefine.getEntityNumber(),
                    entityTableDefine.getEntityNumber());
            mainTableId = mainTableDefine.getTableId();
            this.mainTableIds.put(entityTableId, mainTableId);
            // An existing cached definition for the main table is kept rather than overwritten.
            if (!tableDefines.containsKey(mainTableId)) {
                tableDefines.put(mainTableId, mainTableDefine);
            }
        }

        return mainTableId;
    }

}
