/*
 * Reads and writes the data behind business-flow tracking: bill tracker rows, snapshot detail
 * rows, accumulated progress snapshots and link logs, plus table definitions of subscribing
 * entities. Callers must set ctTrackerTypes and targetSubMainType first, because nearly every
 * query takes its table alias and route key from ctTrackerTypes and the snapshot id read hints on
 * targetSubMainType. Snapshot reads run in two stages: doReadSnapshotIdsFromDB loads each bill's
 * snapshot id layout into snapshotIds once, then in-memory lookups pick row ids and a data manager
 * loads the full rows. Source-row reads go through CtBusinessFlowDataService, link rows into
 * CtBFRowLinkUpNode graphs, group them by bill and cache them per table. Table definitions and
 * main table ids are cached as well, and nothing here removes cache entries, so one instance keeps
 * its state across all calls.
 */
package kd.bos.service.ctbotp.track.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctbotp.CtBusinessFlowDataService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.runtime.CtAllBusEntityCountInfo;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 主要完成【业务流程追踪】底层数据读写，以及订阅方表结构读取
 */
public class CtBFTrackerDbService {

    /**
     * Parameter name for the single-bill case only; with several bills the names are numbered,
     * ":FTBillId0", ":FTBillId1" and so on.
     */
    private static final String FTBILL_ID = ":FTBillId";

    //追踪表元数据
    private CtTrackerTypes ctTrackerTypes;
    //追踪快照目标主单类型
    private BillEntityType targetSubMainType;

    //实体与主表关系，key-实体ID， value-主表ID
    private Map<Long, Long> mainTableIds = new HashMap<>();

    //表定义信息，key-表ID，value-DTO
    private Map<Long, TableDefine> tableDefines = new HashMap<>();

    //源头追踪信息，key-表ID，value-单据信息
    private Map<Long, Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>>> sourceBFRows = new HashMap<>();
    //源头追踪信息
    private Map<Long, Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>>> sourceBFSRows = new HashMap<>();//实体，单据，主键
    //快照主键信息，key-目标主单ID，value-单据信息
    private Map<Long, Map<Long, Map<Long, Long>>> snapshotIds = new HashMap<>();


    public CtTrackerTypes getCtTrackerTypes() {
        return ctTrackerTypes;
    }

    /**
     * Must be set before any read, save or delete, since each of them takes its entity type, table
     * alias or route key from this object.
     */
    public void setCtTrackerTypes(CtTrackerTypes ctTrackerTypes) {
        this.ctTrackerTypes = ctTrackerTypes;
    }

    public BillEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    /**
     * Used as the sharding-hint entity type when snapshot ids are read for target main bills.
     */
    public void setTargetSubMainType(BillEntityType targetSubMainType) {
        this.targetSubMainType = targetSubMainType;
    }

    /**
     * @param mainTableId 目标表ID
     * @param billIds     一个或多个订阅方数据包主表ID
     * @return List<单据追踪信息>
     */
    @Deprecated
    public List<Object> readBillTracker(Long mainTableId, Long[] billIds) {

        // Builds a parameterized SQL that picks tracker ids for one target table and its bills,
        // then loads full tracker objects by those ids in a second step. billIds must hold at
        // least one id, because billIds[0] is read unconditionally.
        StringBuilder sBuilder = new StringBuilder();
        List<SqlParameter> params = new ArrayList<>();
        sBuilder.append("SELECT FId ");
        sBuilder.append("FROM  ").append(ctTrackerTypes.getBillTrackerType().getAlias()).append(' ');
        sBuilder.append("WHERE FTTableId = ? ");
        params.add(new SqlParameter(":FTTableId", java.sql.Types.BIGINT, mainTableId));
        if (billIds.length == 1) {
            sBuilder.append("AND FTBillId = ? ");
            params.add(new SqlParameter(FTBILL_ID, java.sql.Types.BIGINT, billIds[0]));
        } else {
            // For three bills the clause becomes "AND FTBillId in (? ,?,?)" with parameters
            // :FTBillId0 to :FTBillId2.
            sBuilder.append("AND FTBillId in (? ");
            params.add(new SqlParameter(":FTBillId0", java.sql.Types.BIGINT, billIds[0]));
            for (int i = 1; i < billIds.length; i++) {
                sBuilder.append(",?");
                params.add(new SqlParameter(":FTBillId" + String.valueOf(i), java.sql.Types.BIGINT, billIds[i]));
            }
            sBuilder.append(')');
        }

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
        List<Object> ids = DB.query(new DBRoute(ctTrackerTypes.getBillTrackerType().getDBRouteKey()),
                sBuilder.toString(), params.toArray(new SqlParameter[params.size()]), action);
        // No matching tracker ids means no second round trip; a new empty list is returned.
        if (ids.size() == 0) {
            return new ArrayList<>();
        }

        IDataManager datamanager = DataManagerUtils.getDataManager(ctTrackerTypes.getBillTrackerType());
        // The data manager of the tracker type turns the id list into full tracker entity objects.
        List<Object> objects = datamanager.select(ids);
        return objects;
    }

    /**
     * 根据一组源头单据实体主键查出追踪表，源头分片信息通过hint作为查询条件
     */
    public List<Object> readBillTracker(Set<Long> sMainTableIds, Set<Long> sBillIds,
                                        Long tMainTableId, Long[] tBillIds) {
        // Sets a sharding hint on the tracker table so the delegated query is limited to shards
        // matching the given source table ids and source bill ids; try-with-resources closes the
        // hint once the query returns.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(ctTrackerTypes.getBillTrackerType().getAlias(),
                new HintCondition[]{new HintCondition("fstableid", FilterType.in_range, sMainTableIds),
                        new HintCondition("fsbillid", FilterType.in_range, sBillIds)})) {
            return readBillTracker(tMainTableId, tBillIds);
        }
    }

    /**
     * 读取单据分录行ID，子分录时读取子分录行ID
     *
     * @param billIds   单据ID
     * @param entryType 分录元数据
     */
    public Set<Long> readEntryIds(Long[] billIds, EntryType entryType) {

        // For a sub-entry the parent entry is looked up first; the main type is always the parent
        // entry's parent and must be a BillEntityType, or the cast fails.
        BillEntityType mainType = null;
        EntryType parentType = null;
        if (entryType instanceof SubEntryType) {
            parentType = (EntryType) entryType.getParent();
        } else {
            parentType = entryType;
        }
        mainType = (BillEntityType) parentType.getParent();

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

        StringBuilder sql_readEntryIds = new StringBuilder();
        List<SqlParameter> params = new ArrayList<>(10);
        // First query: primary keys of the parent entry rows whose bill key matches the given ids;
        // billIds must not be empty.
        sql_readEntryIds.append("SELECT ").append(parentType.getPrimaryKey().getAlias()).append(" entryid ");
        sql_readEntryIds.append("  FROM ").append(parentType.getAlias());
        sql_readEntryIds.append(" WHERE ");
        if (billIds.length == 1) {
            sql_readEntryIds.append(mainType.getPrimaryKey().getAlias()).append(" = ? ");
            params.add(new SqlParameter(":FId", java.sql.Types.BIGINT, billIds[0]));
        } else {
            sql_readEntryIds.append(mainType.getPrimaryKey().getAlias()).append(" in (? ");
            params.add(new SqlParameter(":FId0", java.sql.Types.BIGINT, billIds[0]));
            for (int i = 1; i < billIds.length; i++) {
                sql_readEntryIds.append(",?");
                params.add(new SqlParameter(":FId" + String.valueOf(i), java.sql.Types.BIGINT, billIds[i]));
            }
            sql_readEntryIds.append(") ");
        }

        Set<Long> entryIds = DB.query(new DBRoute(mainType.getDBRouteKey()), sql_readEntryIds.toString(),
                params.toArray(new SqlParameter[0]), action);

        // Stops after one query when the requested type is a plain entry, and also when no entry
        // rows exist, which keeps the second query from getting an empty IN list.
        if (parentType.equals(entryType) || entryIds.isEmpty()) {
            return entryIds;
        }

        // Second query: sub-entry keys whose parent-entry key is in the first result; the
        // parameter list is cleared and reused, and both queries run on the main type's route.
        StringBuilder sql_readSubEntryIds = new StringBuilder();
        params.clear();
        sql_readSubEntryIds.append("SELECT ").append(entryType.getPrimaryKey().getAlias()).append(" detailid ");
        sql_readSubEntryIds.append("  FROM ").append(entryType.getAlias());
        sql_readSubEntryIds.append(" WHERE ");
        sql_readSubEntryIds.append(parentType.getPrimaryKey().getAlias()).append(" in ( ");
        // The counter both places the commas and numbers the parameters :FEntryId0, :FEntryId1 and
        // so on.
        int i = 0;
        for (Long entryId : entryIds) {
            if (i == 0) {
                sql_readSubEntryIds.append('?');
            } else {
                sql_readSubEntryIds.append(",?");
            }
            params.add(new SqlParameter(":FEntryId" + String.valueOf(i), java.sql.Types.BIGINT, entryId));
            i++;
        }
        sql_readSubEntryIds.append(") ");


        return DB.query(new DBRoute(mainType.getDBRouteKey()), sql_readSubEntryIds.toString(),
                params.toArray(new SqlParameter[0]), action);
    }

    public DynamicObject[] readBillHeadObj(MainEntityType mainType, Long[] billIds) {
        return BusinessDataReader.load(billIds, mainType, Boolean.TRUE);
    }

    public DynamicObject[] readEntryRows(EntryType entryType, Long linkTableId, Set<Long> linkEntryIds) {
        Set<Long> entryIds = new HashSet<>();
        TableDefine tableDefine = loadTableDefine(linkTableId);
        // When the link table is the entry itself, the linked ids already are entry ids; otherwise
        // they belong to a child entity under the entry and must be mapped up to their owning
        // entry rows.
        if (StringUtils.equals(tableDefine.getEntityKey(), entryType.getName())) {
            entryIds.addAll(linkEntryIds);
        } else {
            //由关联的子实体行ID查出所属分录行ID
            String subEntryPKName = entryType.getName() + "." + tableDefine.getEntityKey() + ".id";
            // For an entry named "e" with child key "s", the filter property is "e.s.id" and the
            // selection is "id, e.id f1", so column f1 carries the owning entry id.
            String selectString = "id, " + entryType.getName() + ".id f1";
            QFilter qFilter = new QFilter(subEntryPKName, "in", linkEntryIds);
            ORM orm = ORM.create();
            DataSet dSet = orm.queryDataSet("BFTrackerDbService.readEntryRows", entryType.getParent().getName(), selectString, new QFilter[]{qFilter});
            // The finally block closes the DataSet even when reading a row throws.
            try {
                while (dSet.hasNext()) {
                    Row row = dSet.next();
                    entryIds.add(row.getLong("f1"));
                }
            } finally {
                if (dSet != null) {
                    dSet.close();
                }
            }
        }
        // Entry ids are gathered in a Set, so an entry row linked through several child rows is
        // loaded only once.
        return BusinessDataReader.load(entryIds.toArray(), entryType, Boolean.TRUE);
    }

    /**
     * 是否存在快照明细
     *
     * @param billIds 订阅方主单ID
     * @return 任一单据存在快照时为true
     */
    public boolean existSnapshot(Long[] billIds) {
        // After this call every requested bill has a cache entry, empty when it has no snapshot
        // rows, so the loop must test emptiness and not presence alone; it stops at the first bill
        // that has rows.
        doReadSnapshotIdsFromDB(billIds);
        boolean exist = false;
        for (Long billId : billIds) {
            if (snapshotIds.containsKey(billId) && !snapshotIds.get(billId).isEmpty()) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * 从快照明细表读取一组目标主单分录行id分布信息，通过快照表找到在订阅方实体中是哪些明细行上有快照
     *
     * @param billIds 一个或多个订阅方数据包主表ID，在订阅方是主单id，在快照明细表中是目标id
     * @param tableId 订阅方实体表ID
     */
    public Set<Long> readSnapshotTIds(Long[] billIds, Long tableId) {

        // Returns the target row ids (FTId values) recorded for the given table across the given
        // bills, duplicates removed.
        doReadSnapshotIdsFromDB(billIds);
        return doReadSnapshotTIdsFromMemory(billIds, tableId);
    }

    /**
     * 读取快照明细，按目标主单ID分组
     *
     * @param billIds 订阅方主单ID
     * @param tableId 主单和分录都可能有快照
     * @return key-目标主单ID，value-快照明细
     */
    public Map<Long, List<DynamicObject>> readSnapshot(Long[] billIds, Long tableId) {

        // Loads the id layout first, then tries a sharding hint built from the entity behind
        // tableId and the bill ids; when a hint context comes back it is set around the read and
        // closed after it, otherwise the read runs without a hint.
        doReadSnapshotIdsFromDB(billIds);
        TableDefine tableDefine = loadTableDefine(tableId);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber());
        List<Object> objects = null;
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, billIds);
        if (ctx != null) {
            try (ShardingHintContext context = ctx) {
                ctx.set();
                objects = doReadSnapshot(billIds, tableId);
            }
        } else {
            objects = doReadSnapshot(billIds, tableId);
        }

        // Groups the loaded snapshot rows by their target bill id; rows with target bill ids 1, 1
        // and 2 give {1=[a, b], 2=[c]}, and bills with no rows get no key.
        DynamicProperty tBillIdProp = ctTrackerTypes.getSS_tBillIdProp();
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
     * 读取指定分录行的快照明细，按目标主单ID分组
     *
     * @param billIds  订阅方主单ID
     * @param tableId  订阅方实体表ID
     * @param entryIds 仅需要读取一个分录实体时的entryId
     * @return key-目标主单ID，value-快照明细
     */
    public Map<Long, List<DynamicObject>> readSnapshot(Long[] billIds, Long tableId, Set<Long> entryIds) {

        // Same flow as the overload above, but snapshot ids are chosen by matching target row ids
        // against entryIds; that in-memory match scans every bill in the cache, not only billIds.
        doReadSnapshotIdsFromDB(billIds);
        TableDefine tableDefine = loadTableDefine(tableId);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber());
        List<Object> objects = null;
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, billIds);
        if (ctx != null) {
            try (ShardingHintContext context = ctx) {
                ctx.set();
                objects = doReadSnapshot(tableId, entryIds);
            }
        } else {
            objects = doReadSnapshot(tableId, entryIds);
        }

        // Grouping by target bill id works as in the other readSnapshot overload.
        DynamicProperty tBillIdProp = ctTrackerTypes.getSS_tBillIdProp();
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
     * 获取本次读取快照行的源头行集合
     *
     * @param tableInfo4Sid             key-实体ID， value-分录ID
     * @param tableInfo4SbillId 本次读取快照相关的订阅方数据包一级主表ID
     * @return
     */
    public Map<CtBFRowId, CtBFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> tableInfo4Sid,
                                                              Map<Long, Set<Long>> tableInfo4SbillId, CtAllBusEntityCountInfo allBusEntityCountInfo) {

        // For each table, results already cached for the given ids are merged straight into the
        // result; the remaining ids are read in one call together with that table's bill ids.
        Map<CtBFRowId, CtBFRowLinkUpNode> allSRows = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> table : tableInfo4Sid.entrySet()) {
            // The per-table cache is created on first use, so the lookups below never see a null
            // map.
            final Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> existBillSRows = sourceBFSRows.computeIfAbsent(table.getKey(), v -> new HashMap<>());
            for (Long sid : table.getValue()) {
                if (existBillSRows.containsKey(sid)) {
                    allSRows.putAll(existBillSRows.get(sid));
                }
            }

            Long[] entryIds = table.getValue().stream().filter(sid -> !existBillSRows.containsKey(sid)).toArray(Long[]::new);
            // tableInfo4SbillId needs an entry for every table key in tableInfo4Sid; a missing key
            // gives null here and toArray then throws.
            Set<Long> billIds = tableInfo4SbillId.get(table.getKey());
            Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> entryNodes = doReadSourceRowIds(table.getKey(), billIds.toArray(new Long[0]), entryIds, allBusEntityCountInfo);
            //读取到的数据进行缓存，并添加到结果集中
            for (Map.Entry<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> entry : entryNodes.entrySet()) {
                // Entries from the read are stored in the per-table cache under the keys
                // doReadSourceRowIds returns, and also added to the result.
                existBillSRows.computeIfAbsent(entry.getKey(), v -> new HashMap<>()).putAll(entry.getValue());
                allSRows.putAll(entry.getValue());
            }
        }

        return allSRows;
    }

    /**
     * 获取本次读取快照行的源头行集合
     * @param billIds 本次读取快照相关的订阅方数据包一级主表ID, key-实体ID, value-单据ID
     * @return
     */
    public Map<CtBFRowId, CtBFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> billIds) {
        // A fresh count holder is made for this call; the source entity ids it collects are not
        // returned.
        CtAllBusEntityCountInfo allBusEntityCountInfo =new CtAllBusEntityCountInfo();
        return readSourceRowIds(billIds, allBusEntityCountInfo);
    }

    /**
     * 获取本次读取快照行的源头行集合
     *
     * @param billIds               本次读取快照相关的订阅方数据包一级主表ID, key-实体ID, value-单据ID
     * @param allBusEntityCountInfo 本次读取快照相关的订阅方数据包所有源头业务实体Id信息
     * @return
     */
    public Map<CtBFRowId, CtBFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> billIds,
                                                              CtAllBusEntityCountInfo allBusEntityCountInfo) {
        Map<CtBFRowId, CtBFRowLinkUpNode> allSRows = new HashMap<>();
        // One id list is reused for every table and cleared after each table's read.
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> table : billIds.entrySet()) {
            if (!sourceBFRows.containsKey(table.getKey())) {
                sourceBFRows.put(table.getKey(), new HashMap<>());
            }
            // Every table key is recorded, but the source main table ids of bills answered from
            // the cache are not collected again, because collectSourceEntityIds runs only on a
            // database read.
            allBusEntityCountInfo.getAllBusEntityCountInfo().add(table.getKey());
            //实体下已经缓存的订阅方单据的源头
            Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> existBillSRows = sourceBFRows.get(table.getKey());
            for (Long billId : table.getValue()) {

                Map<CtBFRowId, CtBFRowLinkUpNode> upNodeMap = existBillSRows.get(billId);
                //放入了既有缓存
                if (upNodeMap != null) {
                    allSRows.putAll(upNodeMap);
                    continue;
                }
                // An empty placeholder is cached before the read, so the putAll below always finds
                // a map, and a bill without source rows keeps its empty map and is not queried
                // again.
                existBillSRows.put(billId, new HashMap<>());
                ids.add(billId);
            }

            // When every bill of this table was cached there is nothing to read; the list is still
            // empty, so skipping the clear is harmless.
            if (ids.isEmpty()) {
                continue;
            }
            // doReadSourceRowIds returns a key for each requested bill and only for those, so
            // existBillSRows.get below finds the placeholder made above.
            Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> billNodes = doReadSourceRowIds(table.getKey(),
                    ids.toArray(new Long[0]), allBusEntityCountInfo);
            for (Map.Entry<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> bill : billNodes.entrySet()) {
                existBillSRows.get(bill.getKey()).putAll(bill.getValue());
                allSRows.putAll(bill.getValue());
            }
            ids.clear();
        }
        return allSRows;
    }

    /**
     * 从快照明细表读取快照主键分布信息并缓存
     *
     * @param billIds 订阅方主单ID
     */
    private void doReadSnapshotIdsFromDB(Long[] billIds) {
        //筛选掉那部分存在快照id关系的单据
        List<Long> ids = new ArrayList<>(billIds.length);
        // Bills already present in snapshotIds, including ones cached as empty, are skipped; if
        // all are cached no query runs.
        for (Long id : billIds) {
            if (snapshotIds.containsKey(id)) {
                continue;
            }
            ids.add(id);
        }

        if (ids.isEmpty()) {
            return;
        }
        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<>();
        sBuilder.append("SELECT FId, FTBillId, FTLKTableId, FTId ");
        sBuilder.append("FROM  ").append(ctTrackerTypes.getSnapshotType().getAlias()).append(" ");
        // The single-id branch binds one named parameter; with several ids appendIn adds the IN
        // clause itself.
        if (billIds.length == 1) {
            sBuilder.append("WHERE FTBillId = ? ");
            params.add(new SqlParameter(":FTBillId", java.sql.Types.BIGINT, billIds[0]));
        } else {
            sBuilder.append("WHERE ");
            sBuilder.appendIn("FTBillId", billIds);
        }
        // Passes the collected parameter list, which is empty in the multi-id branch.
        sBuilder.append(" ", params.toArray(new Object[params.size()]));

        // A bill maps to one or more tables, and each table maps each snapshot row FId to the
        // target row FTId. For example, rows (FId 7, FTBillId 1, FTLKTableId 20, FTId 300) and (8,
        // 1, 20, 301) give {1={20={7=300, 8=301}}}.
        ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>> action = new ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>>() {
            @Override
            public Map<Long, Map<Long, Map<Long, Long>>> handle(ResultSet rs) throws Exception {
                // Pre-sized to the number of uncached bills, since each becomes at most one
                // top-level key.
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
                    // A repeated FId overwrites the earlier FTId for the same bill and table.
                    tableMap.put(id, entryId);
                }
                return map;
            }
        };
        // A sharding hint is tried on the target main bill type with the bill ids; when one is
        // returned it is set only for this query and closed afterwards.
        ShardingHintContext ctx = ShardingHinter.tryHint(targetSubMainType, billIds);
        Map<Long, Map<Long, Map<Long, Long>>> map = null;
        if (ctx != null) {
            try (ShardingHintContext context = ctx) {
                ctx.set();
                map = DB.query(new DBRoute(ctTrackerTypes.getSnapshotType().getDBRouteKey()), sBuilder, action);
            }
        } else {
            map = DB.query(new DBRoute(ctTrackerTypes.getSnapshotType().getDBRouteKey()), sBuilder, action);
        }

        // putAll replaces any earlier entries for the bill ids found in the result.
        snapshotIds.putAll(map);
        // Bills with no snapshot rows get an empty map as a marker, so later calls skip them and
        // existSnapshot reports false for them.
        for (Long billId : billIds) {
            if (!snapshotIds.containsKey(billId)) {
                snapshotIds.put(billId, new HashMap<>(0));
            }
        }
    }

    /**
     *
     * @param billIds 订阅方主单ID
     * @param tableId 主单和分录都可能有快照
     * @return
     */
    private List<Object> doReadSnapshot(Long[] billIds, Long tableId) {

        // Picks snapshot row ids by bill and table from the cache; an empty set returns a new list
        // without touching the data manager.
        Set<Long> ids = doReadSnapshotIdsFromMemory(billIds, tableId);
        if (ids.size() == 0) {
            return new ArrayList<>();
        }

        IDataManager datamanager = DataManagerUtils.getDataManager(ctTrackerTypes.getSnapshotType());
        // The id set is copied into a list for the data manager's select.
        List<Object> objects = datamanager.select(new ArrayList<>(ids));
        return objects;
    }

    private List<Object> doReadSnapshot(Long tableId, Set<Long> entryIds) {
        // Picks snapshot row ids whose target row id is in entryIds; with no matches no rows are
        // loaded.
        Set<Long> ids = doReadSnapshotIdsFromMemory(tableId, entryIds);

        if (ids.size() == 0) {
            return new ArrayList<>();
        }

        IDataManager datamanager = DataManagerUtils.getDataManager(ctTrackerTypes.getSnapshotType());
        List<Object> objects = datamanager.select(new ArrayList<>(ids));
        return objects;
    }

    /**
     * 从缓存中读取快照明细主键，用Set去除重复结果
     *
     * @param billIds 订阅方主单ID
     * @param tableId 订阅方实体表ID
     * @return
     */
    private Set<Long> doReadSnapshotIdsFromMemory(Long[] billIds, Long tableId) {
        // Collects snapshot row ids (FId keys) of one table; with the cache {1={20={7=300,
        // 8=301}}}, bill 1 and table 20 give {7, 8}. Bills or tables missing from the cache add
        // nothing.
        Set<Long> ids = new HashSet<>();
        for (Long billId : billIds) {
            Map<Long, Map<Long, Long>> billMap = snapshotIds.get(billId);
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
     * Matches target row ids, the map values, against entryIds and keeps their snapshot ids; with
     * the cache above, table 20 and entryIds {301} give {8}.
     */
    private Set<Long> doReadSnapshotIdsFromMemory(Long tableId, Set<Long> entryIds) {
        Set<Long> ids = new HashSet<>();
        for (Map<Long, Map<Long, Long>> billMap : snapshotIds.values()) {
            Map<Long, Long> tableMap = billMap.get(tableId);
            if (tableMap == null) {
                continue;
            }
            for (Map.Entry<Long, Long> item : tableMap.entrySet()) {
                if (entryIds.contains(item.getValue())) {
                    ids.add(item.getKey());
                }
            }
        }
        return ids;
    }

    /**
     * 从缓存中读取有快照的订阅方实体行ID
     *
     * @param billIds 订阅方主单ID，在快照表中是目标主单主键
     * @param tableId 实体表ID
     */
    private Set<Long> doReadSnapshotTIdsFromMemory(Long[] billIds, Long tableId) {

        // Returns the map values, the target row ids; with the cache above, bill 1 and table 20
        // give {300, 301}.
        Set<Long> entryIds = new HashSet<>();
        for (Long billId : billIds) {
            Map<Long, Map<Long, Long>> billMap = snapshotIds.get(billId);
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
     * 读取指定实体行的源头行，按单据ID分组
     *
     * @param billIds 单据ID
     * @param entryIds 订阅方实体分录主键
     * @return
     */
    private Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> doReadSourceRowIds(Long tableId, Long[] billIds, Long[] entryIds,
                                                                             CtAllBusEntityCountInfo allBusEntityCountInfo) {
        // Maps the entity table to its main table, then asks the data service for source rows
        // using both entity keys, the bill ids and the entry ids.
        CtBusinessFlowDataService dataService = new CtBusinessFlowDataService();

        //先读出实体所属主表的定义
        Long mainTableId = loadMainTableId(tableId);
        TableDefine mainTableDefine = loadTableDefine(mainTableId);
        TableDefine tableDefine = loadTableDefine(tableId);

        List<CtBFRow> allSRows = dataService.loadSourceRowIds(mainTableDefine.getEntityKey(),
                tableDefine.getEntityKey(), billIds, entryIds, null);
        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<>();
        // First pass: one node per distinct row id, made both for each row and for its source row,
        // so the second pass always finds both nodes.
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
        // Second pass: each row's node is linked to its source node in getSNodes, keyed by source
        // row id; a repeated row and source pair is linked once.
        for (CtBFRow sRow : allSRows) {
            CtBFRowLinkUpNode node = allNodes.get(sRow.getId());
            if (!node.getSNodes().containsKey(sRow.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
        }

        // Every requested bill gets a map, even when the data service returned no rows for it.
        Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> billNodes = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            billNodes.put(billId, new HashMap<>());
        }
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            CtBFRowId rowId = node.getKey();
            // Only nodes of the main table with a requested bill id are kept; for mainTableId 10
            // and bill 1, a row (10, bill 1) with source (30, bill 5) gives {1={row id=node}}, and
            // the source node stays reachable through that node's getSNodes.
            if (Long.compare(rowId.getMainTableId(), mainTableId) == 0) {
                if (billNodes.containsKey(rowId.getBillId())) {
                    billNodes.get(rowId.getBillId()).put(node.getKey(), node.getValue());
                }
            }
        }
        return billNodes;
    }

    /**
     * Bill-level variant: the data service is queried by the main table's entity number with an
     * empty entry key, and nodes are built and grouped as in the entry-level variant.
     */
    private Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> doReadSourceRowIds(Long mainTableId, Long[] billIds,
                                                                            CtAllBusEntityCountInfo allBusEntityCountInfo) {
        CtBusinessFlowDataService dataService = new CtBusinessFlowDataService();

        TableDefine tableDefine = loadTableDefine(mainTableId);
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

        Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> billNodes = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            billNodes.put(billId, new HashMap<>());
        }
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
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
     * 收集行及其源头行涉及的主表ID
     *
     * @param allBusEntityCountInfo 收集结果
     * @param sRow                  源头行
     */
    private void collectSourceEntityIds(CtAllBusEntityCountInfo allBusEntityCountInfo, CtBFRow sRow) {
        // Null-safe: adds the main table id of the row and of its source row when each is present.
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
     * Builds the same bill-grouped node graph as the bill-level variant but collects no source
     * entity ids.
     */
    private Map<Long, Map<CtBFRowId, CtBFRowLinkUpNode>> doReadSourceRowIds(Long mainTableId, Long[] billIds) {
        CtBusinessFlowDataService dataService = new CtBusinessFlowDataService();

        TableDefine tableDefine = loadTableDefine(mainTableId);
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
            billNodes.put(billId, new HashMap<>());
        }
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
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
     * 保存单据追踪
     *
     * @param billTrackerObjs List<CtBillLk>
     */
    public void saveBillTrackers(List<CtBillLk> billTrackerObjs) {
        // An empty list returns at once, so the save service is never called with nothing to save.
        if (billTrackerObjs.size() == 0) {
            return;
        }
        SaveServiceHelper.save(ctTrackerTypes.getBillTrackerType(), billTrackerObjs.toArray());
    }

    /**
     * 保存单据分录追踪
     *
     * @param entryTrackerObjs List<DynamicObject>
     */
    public void saveEntryTrackers(List<DynamicObject> entryTrackerObjs) {
        // Entry trackers are saved under the entry tracker type; an empty list skips the call.
        if (entryTrackerObjs.size() == 0) {
            return;
        }
        SaveServiceHelper.save(ctTrackerTypes.getEntryTrackerType(), entryTrackerObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 创建累积进度快照
     *
     * @param wbsnapObjs List<DynamicObject>
     */
    public void saveWBSnap(List<DynamicObject> wbsnapObjs) {
        // Progress snapshot rows are saved under the work-item type; an empty list skips the call.
        if (wbsnapObjs.size() == 0) {
            return;
        }
        SaveServiceHelper.save(ctTrackerTypes.getWbItemType(), wbsnapObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 保存累积回填日志
     *
     * @param linkLogObjs List<DynamicObject>
     */
    public void saveBotpLinkLog(CtBFTrackerContext bfTrackerContext, List<DynamicObject> linkLogObjs) {
        // Log rows go through LogORM insert, not the save service used for the other writes; an
        // empty list skips the call.
        if (linkLogObjs.size() == 0) {
            return;
        }
        LogORM logORM = LogORM.create();
        logORM.insert(linkLogObjs);
    }

    /**
     * 删除订阅方失效的追踪记录
     *
     * @param billTrackerIds List<Long>
     */
    public void deleteBillTrackers(List<Long> billTrackerIds) {
        // Deletes bill tracker rows by primary key; an empty list skips the delete service.
        if (billTrackerIds.size() == 0) {
            return;
        }
        DeleteServiceHelper.delete(ctTrackerTypes.getBillTrackerType(), billTrackerIds.toArray());
    }

    /**
     * 删除订阅方失效的分单据分录追踪
     *
     * @param entryTrackerIds List<Long>
     */
    public void deleteEntryTrackers(List<Long> entryTrackerIds) {
        // Deletes entry tracker rows by primary key; an empty list skips the call.
        if (entryTrackerIds.size() == 0) {
            return;
        }
        DeleteServiceHelper.delete(ctTrackerTypes.getEntryTrackerType(), entryTrackerIds.toArray());
    }

    /**
     * 删除订阅方失效的累积进度快照
     *
     * @param wbEntryIds List<Long>
     */
    public void deleteWBSnap(List<Long> wbEntryIds) {
        // Deletes progress snapshot rows of the work-item type by primary key; an empty list skips
        // the call.
        if (wbEntryIds.size() == 0) {
            return;
        }
        DeleteServiceHelper.delete(ctTrackerTypes.getWbItemType(), wbEntryIds.toArray());
    }


    public TableDefine loadTableDefine(Long tableId) {
        // Loads each table definition once per instance; if the loader returns null,
        // computeIfAbsent stores nothing and the next call loads again.
        return tableDefines.computeIfAbsent(tableId, key -> CtConvertMetaServiceHelper.loadTableDefine(key));
    }

    /**
     * 同时加载主表和分录表定义
     *
     * @param entityTableId 实体表ID
     * @return Long 返回主表id
     */
    public Long loadMainTableId(Long entityTableId) {
        // Cached per entity table; on a miss the entity's definition supplies the entity number,
        // and the definition loaded with that number for both arguments gives the main table id.
        Long mainTableId = mainTableIds.get(entityTableId);
        if (mainTableId == null) {
            TableDefine entityTableDefine = loadTableDefine(entityTableId);
            TableDefine mainTableDefine = CtConvertMetaServiceHelper.loadTableDefine(
                    entityTableDefine.getEntityNumber(), entityTableDefine.getEntityNumber());

            mainTableId = mainTableDefine.getTableId();
            mainTableIds.put(entityTableId, mainTableId);

            //顺带缓存主表定义
            if (!tableDefines.containsKey(mainTableId)) {
                tableDefines.put(mainTableId, mainTableDefine);
            }
        }
        return mainTableId;
    }
}
