/*
 * Pushes selected source bills into target bills in batches: doAction reads the selected rows'
 * link-entity rows into a grouped tree, gives every bill group a pre-generated target bill ID,
 * splits the tree into two lists of batches and runs each batch in turn on the calling thread.
 * Each batch result feeds shared state in ruleResultManager (failed target IDs, sync logs of bills
 * that continue into a later batch) and in resultManager (link records, reporter success and
 * failure entries). The source-side sync log rows are updated after each batch. split1 must run
 * before split2, because split1 resets each bill group's start entry sequence and takes its first
 * slice, and split2 continues from that sequence. When all batches are done, successful target IDs
 * are reported and failed target bills are deleted through a remote call.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiparam.CtDeleteBillsArgs;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.CtSyncLogConst;
import kd.bos.entity.ctbotp.constants.LkSyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.CtSingleBatchResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;
import kd.bos.service.ctbotp.convert.group.CtSourceRowIdAndGroupKey;
import kd.bos.service.ctbotp.convert.group.CtSourceRowIdAndGroupKeyComparator;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKeyBuilder;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;
import kd.bos.service.ctbotp.convert.sort.CtListSelectedRowComparator;
import kd.bos.service.ctbotp.convert.sort.CtSourceRowSortKey;
import kd.bos.service.ctbotp.convert.sort.ICtSortKeyBuilder;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Carries one push rule from reading source rows to reporting results; an instance holds per-run
 * state (link map, batch counters, cached custom parameter) next to the context and result manager
 * passed to the base action.
 */
public class CtBatchPushAction extends  AbstractCtConvertAction {
    private final static Log LOG = LogFactory.getLog(CtBatchPushAction.class);
    private final static String BOS_MSERVICE_BOTP = "bos-mservice-botp";


    /**
     * Compiled link-entity mapping, set in initVar; it supplies the select string, field aliases,
     * group key builders and source link entity key used by readSourceRowIds and sort.
     */
    private CtLinkEntityMap linkEntityMap = null;
    /**
     * 来源单据行分录实体信息
     */
    private EntityType srcLinkEntity = null;

    private CtReportManager reportManager = null;

    private ICtBuildDetailReport reportBuilder = null;

    /**
     * Lazy cache of the botp_outformula custom parameter; null means it has not been read yet, see
     * isOutFormula.
     */
    private Boolean outFormula = null;

    /**
     * 提供给大数据量推单操作的线程池
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BigDataPushAction", 32);

    /**
     * 每批生成的单据行数
     */
    private int rowCountOneBatch = 2000;

    /**
     * 已完成处理的批次数，用于进度跟踪
     */
    private int finishBatchCount = 0;

    /**
     * 处理的总批次数量，用于进度跟踪
     */
    private int batchCount = 1;

    /**
     * 每个批次所占的进度比例，用于进度跟踪
     */
    private BigDecimal percentage;

    private int billPushCount = 20000;

    public CtBatchPushAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {

    }

    @Override
    protected void doAction() {
        super.doAction();

        //初始化变量
        initVar();

        //读取所有序时簿ID，转换成来源单据分组来存储
        CtSourceRowsGroup billGroupRoot = readSourceRowIds();

        // 没有查询到源单数据时，跳过接下来的步骤，直接返回
        if (billGroupRoot.getChildGroupList().isEmpty()) {
            setSkipNextAction(true);
            return;
        }

        //预生成所有目标单的ID
        genTargetBillPKIds(billGroupRoot);

        //第一次拆分，目的是以单据为单位，最大程度的减少批次
        List<CtSourceRowsGroup> batchGroupRoots1 = split1(billGroupRoot);

        //第二次拆分，在控制每批分录数量在rowCountOneBatch行以内的前提下，尽量使一张单据的分录只在一个批次中
        List<CtSourceRowsGroup> batchGroupRoots2 = split2(billGroupRoot);

        // For example, 3 batches from split1 and 4 from split2 give a total of 7.
        this.batchCount = batchGroupRoots1.size() + batchGroupRoots2.size();
        // Share of a 90-point progress range for each batch, kept to four decimals and rounded
        // half up: with 7 batches, 90 / 7 = 12.857142... becomes 12.8571.
        this.percentage = new BigDecimal("90").divide(new BigDecimal(batchCount), 4, RoundingMode.HALF_UP);

        // The split1 batches hold each bill's first slice, flagged as the first batch, so they all
        // finish before any continuation slice from split2 is processed.
        doBatchExecuteSync(batchGroupRoots1);
        doBatchExecuteSync(batchGroupRoots2);

        // 目标单成功id排除失败的id
        Set<Object> successIds = new HashSet<>(this.ruleResultManager.getTargetBillIds());
        successIds.removeAll(ruleResultManager.getFailBillIds());

        // 生成目标单成功id
        resultManager.getTargetBillIds().addAll(successIds);

        // 写入成功结果
        if (CollectionUtils.isNotEmpty(successIds)){
            // The cast to Long holds because genTargetBillPKIds registered long IDs; the reporter
            // takes a list.
            List<Long> tbIds = successIds.stream().map(a -> (Long)a)
                    .collect(Collectors.toList());

            resultManager.getReporter().addSuccessIds(tbIds);
        }

        // 删除失败的单据
        doDelete( ruleResultManager.getFailBillIds());
    }

    /**
     * Must run before readSourceRowIds: it fixes linkEntityMap and srcLinkEntity, which is the
     * entity found among the source main type's entities under the map's source link entity key.
     */
    private void initVar() {
        reportManager = resultManager.getReporter();
        linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        srcLinkEntity = (EntityType)context.getSourceMainType()
                .getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());

        reportBuilder = ruleContext.getSrcRowReportBuilder(srcLinkEntity);

    }

    /**
     * 读取序时簿数据中的序时簿ID和分组字段值，组装成来源单据分组，便于后面利用内存数据分组处理
     *
     * @return 单据分组集合
     */
    private CtSourceRowsGroup readSourceRowIds() {
        String entityNumber = ruleContext.getContext()
                .getInputArgs().getSourceEntityNumber();
        //要读取的序时簿表体字段
        String selectSQLString = linkEntityMap.getSrcRowIdSelectString();

        //准备过滤条件
        QFilter[] qFilters = new QFilter[1];
        // Only rows whose bill primary key belongs to a selected row are queried; the set
        // collapses selected rows that share a bill.
        Set<Object> idSets = ruleContext.getSelectedRows().stream()
                        .map(ListSelectedRow::getPrimaryKeyValue)
                                .collect(Collectors.toSet());
        qFilters[0] = new QFilter(context.getSourceMainType().getPrimaryKey()
                .getName(), "in", idSets);

        Map<String, String> fldAlias = linkEntityMap.getSrcFldAlias();
        // Number of group key levels; each row gets one key for each level, in builder order.
        int groupKeyCount = linkEntityMap.getSourceRowsGroupKeyBuilders().size();

        //序时簿ID和分组字段值的List
        List<CtSourceRowIdAndGroupKey> srcRowIdAndGroupKeys = new ArrayList<>();
        ORM orm = ORM.create();
        // try-with-resources closes the DataSet even when building a row throws.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(),
                entityNumber, selectSQLString, qFilters)) {
            if (!ds.hasNext()) {
                buildNoDataErrorReport();
            }

            while (ds.hasNext()) {
                Row row = ds.next();
                //构建序时簿ID
                CtSourceRowId sourceRowId = CtSourceRowId.create(linkEntityMap, row);
                //构建分组字段值
                List<CtSourceRowsGroupKey> groupKeys = new ArrayList<>(3);
                for (int i = 0; i < groupKeyCount; i++) {
                    CtSourceRowsGroupKeyBuilder groupKeyBuilder = linkEntityMap
                            .getSourceRowsGroupKeyBuilders().get(i);
                    groupKeys.add(groupKeyBuilder.getFldValues(fldAlias, row));
                }
                CtSourceRowIdAndGroupKey srcRowIdAndGroupKey = new CtSourceRowIdAndGroupKey(sourceRowId, groupKeys);
                srcRowIdAndGroupKeys.add(srcRowIdAndGroupKey);
            }
        }

        // Rows are sorted before they enter the tree, so they are inserted in sorted order.
        srcRowIdAndGroupKeys = sort(srcRowIdAndGroupKeys);

        // The root has no group key; its direct children are later treated as one target bill
        // each, for ID generation and for splitting.
        CtSourceRowsGroup billGroupRoot = new CtSourceRowsGroup(null);
        for (CtSourceRowIdAndGroupKey srcRowIdAndGroupKey : srcRowIdAndGroupKeys) {
            billGroupRoot.addSourceRow(srcRowIdAndGroupKey.getSourceRowId(),
                    srcRowIdAndGroupKey.getGroupKeys());
        }

        return billGroupRoot;
    }

    /**
     * Makes source rows follow the order of the selected list rows: rows are bucketed by a sort
     * key built from their source row ID, buckets are emitted in the order of the sorted selected
     * rows, each bucket is ordered by CtSourceRowIdAndGroupKeyComparator, and buckets that match
     * no selected row are appended at the end.
     */
    private List<CtSourceRowIdAndGroupKey> sort(List<CtSourceRowIdAndGroupKey> srcRowIdAndGroupKeys)
    {
        // Zero or one row needs no ordering.
        if(srcRowIdAndGroupKeys.size() <= 1)
        {
            return srcRowIdAndGroupKeys;
        }
        // Above 10,000 rows the input is returned in query order, which skips building keys and
        // buckets.
        if(srcRowIdAndGroupKeys.size() > 10000)
        {
            return srcRowIdAndGroupKeys;
        }
        //初始化1个排序Key生成器
        ICtSortKeyBuilder sortKeyBuilder = ICtSortKeyBuilder.create(ruleContext, linkEntityMap, ruleContext.getSelectedRows().get(0));

        CtSourceRowIdAndGroupKeyComparator sortByRowIndex = new CtSourceRowIdAndGroupKeyComparator();
        //对于序时簿数据，先排序
        List<ListSelectedRow> sortListSelectedRows = sortListSelectedRows();
        List<CtSourceRowSortKey> sortKeys = new ArrayList<>(sortListSelectedRows.size());

        for(ListSelectedRow selectedRow : sortListSelectedRows)
        {
            CtSourceRowSortKey sortKey = sortKeyBuilder.buildSortKey(selectedRow);
            sortKeys.add(sortKey);
        }

        //每个SortKey对应1个序时簿行Index和CtSourceRowId的列表，
        //由于序时簿行Index和CtSourceRowId可能不止1个，因此用List
        //序时簿行Index和CtSourceRowId在List内部有序
        Map<CtSourceRowSortKey, List<CtSourceRowIdAndGroupKey>> mapSourceRows = new HashMap<>(sortKeys.size());
        for(CtSourceRowIdAndGroupKey sAndSortKey : srcRowIdAndGroupKeys){
            // The same builder runs on source row IDs, so a bucket is found only when the key
            // built here equals the key built from a selected row.
            CtSourceRowSortKey sortKey = sortKeyBuilder.buildSortKey(sAndSortKey.getSourceRowId());
            List<CtSourceRowIdAndGroupKey> list = mapSourceRows.computeIfAbsent(sortKey, s -> new ArrayList<>());
            list.add(sAndSortKey);
        }

        //将Map中的各个SortKey对应的序时簿行Index和CtSourceRowId列表，按照SortKey的顺序，顺次加入最终要得到的有序List中
        List<CtSourceRowIdAndGroupKey> sortSourceRows = new ArrayList<>();
        for(CtSourceRowSortKey sortKey : sortKeys)
        {
            // When two selected rows give the same sort key, the bucket is emitted only once,
            // because it is removed right after it is added.
            List<CtSourceRowIdAndGroupKey> list = mapSourceRows.get(sortKey);
            if(list != null)
            {
                list.sort(sortByRowIndex);
                sortSourceRows.addAll(list);
                mapSourceRows.remove(sortKey);
            }
        }

        //将未处理的、不存在的SortKey对应的序时簿行Index和CtSourceRowId列表，顺次加入最终要得到的有序List中
        for(Map.Entry<CtSourceRowSortKey, List<CtSourceRowIdAndGroupKey>> entry : mapSourceRows.entrySet())
        {
            sortSourceRows.addAll(entry.getValue());
        }

        return sortSourceRows;
    }

    /**
     * Sorts a copy, so the list held by ruleContext keeps its order.
     */
    private List<ListSelectedRow> sortListSelectedRows(){
        List<ListSelectedRow> sortRows = new ArrayList<>(ruleContext.getSelectedRows().size());
        sortRows.addAll(ruleContext.getSelectedRows());

        CtListSelectedRowComparator comparator = new CtListSelectedRowComparator();

        sortRows.sort(comparator);
        return sortRows;
    }

    /**
     * 按照rowCountOneBatch的大小来定制批次分组
     * 第一次先生成第一个分组序列：尽量以单据为单位切分，每次取rowCountOneBatch行，如果rowCountOneBatch行中有整张单的话，优先处理整张单
     *
     * @param groupRootAll
     * @return
     */
    private List<CtSourceRowsGroup> split1(CtSourceRowsGroup groupRootAll) {
        // Holds one root per batch; each root's children are bill groups or slices of bill groups.
        List<CtSourceRowsGroup> batchGroupRoots = new ArrayList<>();

        CtSourceRowsGroup currGroupRoot = new CtSourceRowsGroup(null);
        for (CtSourceRowsGroup billGroup : groupRootAll.getChildGroupList()) {
            // Resets the start sequence to 1 so that slicing begins at the bill's first entry;
            // split2 later reads the sequence this pass leaves behind.
            billGroup.setStartEntrySeq(1);

            //当前分组加上本单分录行数超过每批行数时，新开一个分组
            int currEntryRowCount = currGroupRoot.getEntryRowCount();
            // A batch is closed only when it already holds rows and the bill's full entry count
            // would pass the limit: with 1500 rows queued and a 700-row bill, 2200 > 2000 starts a
            // new batch, while an empty batch takes any bill.
            if (currEntryRowCount != 0 &&
                    currEntryRowCount + billGroup.getEntryRowCount() > rowCountOneBatch) {
                batchGroupRoots.add(currGroupRoot);
                currGroupRoot = new CtSourceRowsGroup(null);
            }

            CtSourceRowsGroup billFirstGroup = null;
            // A bill group without child groups is added whole; otherwise
            // splitSubList(rowCountOneBatch) provides only its first slice.
            if (billGroup.getChildGroupList().isEmpty()) {
                billFirstGroup = billGroup;
            } else {
                billFirstGroup = billGroup.splitSubList(rowCountOneBatch);
            }
            if (billFirstGroup != null) {
                billFirstGroup.setFirstBatch(Boolean.TRUE);
                // The child list, the key map and the root's source row ID set are updated
                // together, just as split2 does for every slice it adds.
                currGroupRoot.getChildGroupList().add(billFirstGroup);
                currGroupRoot.getChildGroupMap().put(billFirstGroup.getGroupKey(), billFirstGroup);
                currGroupRoot.getSourceRowIds().addAll(billFirstGroup.getSourceRowIds());
            }
        }

        // Keeps the last, partly filled batch.
        if (!currGroupRoot.getChildGroupList().isEmpty()) {
            batchGroupRoots.add(currGroupRoot);
            currGroupRoot = null;
        }

        return batchGroupRoots;
    }

    /**
     * 第2次，控制每批次的分录数量在rowCountOneBatch左右
     * 注意，当单张单据的分录行数超过一次处理能力时，这张单据只能自己独立一个批次处理了
     *
     * @param groupRootAll
     * @return
     */
    private List<CtSourceRowsGroup> split2(CtSourceRowsGroup groupRootAll) {
        List<CtSourceRowsGroup> batchGroupRoots = new ArrayList<>();

        CtSourceRowsGroup currGroupRoot = new CtSourceRowsGroup(null);
        for (CtSourceRowsGroup billGroup : groupRootAll.getChildGroupList()) {
            // Slicing the same bill goes on while its start sequence is within its child group
            // count, so a large bill spreads over consecutive batches; a bill with no child
            // groups, added whole in split1, is skipped because 1 <= 0 fails.
            while (billGroup.getStartEntrySeq() <= billGroup.getChildGroupList().size()) {

                //当前分组加上本单剩余分录行数超过每批行数时，新开一个分组
                int currEntryRowCount = currGroupRoot.getEntryRowCount();
                // Remaining rows are the entry count minus the start sequence plus 1: a 5000-row
                // bill at start sequence 2001 has 3000 left, so with 500 rows queued 3500 > 2000
                // closes the current batch first.
                if (currEntryRowCount != 0 &&
                        currEntryRowCount + (billGroup.getEntryRowCount()
                                - billGroup.getStartEntrySeq() + 1) > rowCountOneBatch) {
                    batchGroupRoots.add(currGroupRoot);
                    currGroupRoot = new CtSourceRowsGroup(null);
                }

                CtSourceRowsGroup newBillGroup = billGroup.splitSubList(rowCountOneBatch);
                if (newBillGroup != null) {
                    currGroupRoot.getChildGroupList().add(newBillGroup);
                    currGroupRoot.getChildGroupMap().put(newBillGroup.getGroupKey(), newBillGroup);
                    currGroupRoot.getSourceRowIds().addAll(newBillGroup.getSourceRowIds());
                }
            }
        }

        if (!currGroupRoot.getChildGroupList().isEmpty()) {
            batchGroupRoots.add(currGroupRoot);
        }

        return batchGroupRoots;
    }

    /**
     * Requests one long ID per bill group in a single genLongIds call, registers the whole set
     * with ruleResultManager as target bill IDs, then gives ids[i] to the i-th child group in list
     * order; later success and failure checks match bills by these IDs.
     */
    private void genTargetBillPKIds(CtSourceRowsGroup billGroupRoot) {
        if (billGroupRoot.getChildGroupList().isEmpty()) {
            return;
        }

        /**
         * 一次性生成所有目标单据ID，提高效率
         */
        long[] ids = ID.genLongIds(billGroupRoot.getChildGroupList().size());
        Set<Long> idSet = new HashSet<>(ids.length);
        for (long id : ids) {
            idSet.add(id);
        }
        ruleResultManager.addTargetBillIds(idSet);

        int i = 0;
        for (CtSourceRowsGroup billGroup : billGroupRoot.getChildGroupList()) {
            billGroup.setTargetBillId(ids[i]);
            i++;
        }
    }

    /**
     * 同步串行执行各个批次
     * @param batchGroupRoots 批次分组
     */
    private void doBatchExecuteSync(List<CtSourceRowsGroup> batchGroupRoots) {
        // Every executor is built before any of them runs, and each is added to the queue in the
        // order of the batch list.
        Queue<CtBatchSingleExecute> batchExecutes = new LinkedList<>();

        for(CtSourceRowsGroup billGroup : batchGroupRoots)
        {
            // Each executor gets the current RequestContext and the shared managers, so batches
            // run under the caller's context and write to the same results.
            CtBatchSingleExecute batchExecute = new CtBatchSingleExecute(
                    RequestContext.get(), context, ruleContext, resultManager, ruleResultManager, billGroup);

            batchExecute.setSyncExecute(true);

            batchExecutes.offer(batchExecute);
        }

        //由于单线程可以保证顺序执行，所以不用锁
        while (!batchExecutes.isEmpty())
        {
            CtBatchSingleExecute batchExecute = batchExecutes.poll();
            // Fallback result that already holds the batch's group root, so a batch that throws
            // can still have its bills checked and reported by outBatchExecuteResult.
            CtSingleBatchResultManager batchResult = new CtSingleBatchResultManager();
            batchResult.setSourceRowsGroupRoot(batchExecute.getCurrGroupRoot());
            try
            {
                // When call returns normally, the executor's own result replaces the fallback.
                batchResult = batchExecute.call();
            } catch (InterruptedException ex)
            {
                // On every failure path the exception is stored and the reporter is marked with
                // its message; business exceptions are logged as warnings, all others as errors.
                batchResult.setException(ex);
                batchResult.getReporter().setException(Boolean.TRUE);
                batchResult.getReporter().setErrorMsg(ex.getMessage());
                LOG.error(ex);
            } catch (KDBizException ex)
            {
                batchResult.setException(ex);
                LOG.warn(ex);
                batchResult.getReporter().setException(Boolean.TRUE);
                batchResult.getReporter().setErrorMsg(ex.getMessage());
            } catch (Throwable ex)
            {
                batchResult.setException(ex);
                LOG.error(ex);
                batchResult.getReporter().setException(Boolean.TRUE);
                batchResult.getReporter().setErrorMsg(ex.getMessage());
            }

            // Must run before outBatchExecuteResult, which clears the batch's group root memory
            // and detaches it from the result.
            collectExistNextSyncLogs(batchExecute, batchResult);

            outBatchExecuteResult(batchResult);

            // Link records from each batch are collected into the overall result.
            if(CollectionUtils.isNotEmpty(batchResult.getCtBillLks())) {
                resultManager.getCtBillLks().addAll(batchResult.getCtBillLks());
            }

            finishBatchCount++;
            // Source sync logs are written after each batch, not once at the end.
            updateSSyncLog(batchResult);
        }

        // Clearing the caller's list drops its references to finished batch roots.
        batchGroupRoots.clear();
    }


    /**
     * 收集上次已存在的下推日志
     * @param batchExecute
     * @param batchResult
     */
    private void collectExistNextSyncLogs(CtBatchSingleExecute batchExecute, CtSingleBatchResultManager batchResult){
        // Nothing to do without bill groups or without sync logs from this batch.
        if(batchExecute == null || batchExecute.getCurrGroupRoot() == null
                || CollectionUtils.isEmpty(batchExecute.getCurrGroupRoot().getChildGroupList())){
            return;
        }

        if (batchResult == null || CollectionUtils.isEmpty(batchResult.getsSyncLogs())){
            return;
        }

        Set<String> existNextKeys = new HashSet<>(16);
        CtSourceRowsGroup ctSourceRowsGroup = batchExecute.getCurrGroupRoot();
        for(CtSourceRowsGroup group : ctSourceRowsGroup.getChildGroupList()) {
            if(group == null || CollectionUtils.isEmpty(group.getSourceRowIds())){
                continue;
            }

            // The cast holds because target IDs come from genLongIds.
            Long tBillId = (Long) group.getTargetBillId();
            for(CtSourceRowId ctSourceRowId : group.getSourceRowIds()) {
                Long sBillId = (Long) ctSourceRowId.getBillId();
                // The key joins the decimal strings of both IDs, so source 101 and target 202 give
                // "101202"; each sync log below builds its key the same way so the two can match.
                String key = String.valueOf(sBillId) + tBillId;

                // 不存在下一批次时，移除该key对应的已存在日志
                if(!group.isExistNextBatch()){
                    ruleResultManager.getExistNextSyncLogs().remove(key);
                    continue;
                }

                existNextKeys.add(key);
            }
        }

        List<SyncLog> syncLogs = batchResult.getsSyncLogs();
        // Only logs of bills whose slices continue later are stored, replacing any entry from an
        // earlier batch under the same key.
        for(SyncLog syncLog : syncLogs){
            String key = String.valueOf(syncLog.getSbillId())  + syncLog.getTbillId();
            if(existNextKeys.contains(key)){
                ruleResultManager.getExistNextSyncLogs().put(key, syncLog);
            }
        }
    }


    /**
     * 更新 源单(S)关联暂存表
     *  * A、处理成功，更新目标单号/状态
     *  * B、处理失败，更新错误原因/状态
     * @param batchResult
     */
    private void updateSSyncLog(CtSingleBatchResultManager batchResult){
        // When the batch threw, this one message becomes the failure text of every log.
        String errorMsg = null;
        if (batchResult.getReporter().isException()) {
            errorMsg = batchResult.getReporter().getErrorMsg();
        }

        // Metadata of the source-side sync log form that the updated objects are built on.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(CtSyncLogConst.SYNC_FORMID_S);
        List<DynamicObject> dynamicObjects = new ArrayList<>();

        List<SyncLog> syncLogs = batchResult.getsSyncLogs();
        // A null or empty log list becomes an empty one, so nothing gets written.
        if (kd.bos.util.CollectionUtils.isEmpty(batchResult.getsSyncLogs())){
            syncLogs = new ArrayList<>();
        }
        for (SyncLog sSyncLog : syncLogs){
            // A new object with only the fields set below; updateNoTx receives these partial
            // objects, identified by the log ID.
            DynamicObject obj = new DynamicObject(mainType);
            Long tbillId = sSyncLog.getTbillId();
            obj.set("id", sSyncLog.getId());
            obj.set("rulename", sSyncLog.getRulename());
            Long sbillId = sSyncLog.getSbillId();
            obj.set("updatetime", new Date());
            if (MapUtils.isNotEmpty(batchResult.gettBillNoMap())){
                // The target bill number is looked up by target bill ID and stays unset when the
                // batch returned no number map.
                obj.set("tbillno", batchResult.gettBillNoMap().get(tbillId));
            }

            if (!batchResult.getReporter().isException()) {
                Set<Long> successIds =  batchResult.getReporter().getSuccessIds();
                Map<Long, String> errorIds = batchResult.getReporter().getFailIds();

                // Success is decided by target bill ID, while the failure text is looked up by
                // source bill ID and is null when nothing was recorded for that bill.
                if (successIds.contains(tbillId)){
                    obj.set("status", SyncStatusEnum.S.getStatus());
                    obj.set("lksyncstatus", LkSyncStatusEnum.S.getStatus());
                    dynamicObjects.add(obj);
                }else {
                    obj.set("desc_tag", errorIds.get(sbillId));
                    obj.set("status", SyncStatusEnum.F.getStatus());
                    obj.set("lksyncstatus", LkSyncStatusEnum.F.getStatus());
                    dynamicObjects.add(obj);
                }
            }else {
                obj.set("desc_tag", errorMsg);
                obj.set("status", SyncStatusEnum.F.getStatus());
                obj.set("lksyncstatus", LkSyncStatusEnum.F.getStatus());
                dynamicObjects.add(obj);
            }
        }
        // The write is skipped when no objects were built.
        if (kd.bos.util.CollectionUtils.isNotEmpty(dynamicObjects)){
            SSyncLogService.create().updateNoTx(dynamicObjects);
        }
    }

    private void doBatchExecuteAnsy(List<CtSourceRowsGroup> batchGroupRoots) {
        List<Future<CtSingleBatchResultManager>> results = new ArrayList<>(batchGroupRoots.size());

        for (CtSourceRowsGroup billGroup : batchGroupRoots) {
            CtBatchSingleExecute batchExecute = new CtBatchSingleExecute(
                    RequestContext.get(), context, ruleContext, resultManager, ruleResultManager, billGroup);
            Future<CtSingleBatchResultManager> ret = threadPool.submit(batchExecute);
            results.add(ret);
        }

        for (Future<CtSingleBatchResultManager> result : results) {
            CtSingleBatchResultManager batchResult = null;
            try {
                batchResult = result.get();
            } catch (InterruptedException ex) {
                batchResult = new CtSingleBatchResultManager();
                batchResult.setException(ex);
                LOG.error(ex);
            } catch (KDBizException ex) {
                batchResult = new CtSingleBatchResultManager();
                batchResult.setException(ex);
                LOG.warn(ex);
            } catch (Throwable ex) {
                batchResult = new CtSingleBatchResultManager();
                batchResult.setException(ex);
                LOG.error(ex);
            }

            outBatchExecuteResult(batchResult);

            finishBatchCount++;
            String msg = String.format(ResManager.loadKDString("分批生成目标单，已完成第 %1$s/%2$s 批", "BigDataPushAction_3", BOS_MSERVICE_BOTP, new Object[0]),
                    finishBatchCount, batchCount);

            int i = 5 + percentage.multiply(new BigDecimal(finishBatchCount - 1)).intValue();
            //TODO 这里需要改成显示已完成源单的进度
        }

        batchGroupRoots.clear();
        batchGroupRoots = null;
    }

    /**
     * 对批次处理结果进行处理，将失败的批次的目标单ID列表加入ruleResultManager失败目标单记录
     *
     * @param batchResult
     */
    private void outBatchExecuteResult(CtSingleBatchResultManager batchResult) {
        // Collects this batch's failed target IDs; a bill counts as failed when its target ID is
        // missing from the batch's success IDs.
        Set<Long> failIds = new HashSet<>(0);

        for (CtSourceRowsGroup billGroup : batchResult.getSourceRowsGroupRoot().getChildGroupList()) {
            //如果当前处理的单据没有在保存成功的ID列表中，则认为这张单据没有保存成功
            if (!batchResult.getSuccessIds().contains(billGroup.getTargetBillId())) {
                for (CtSourceRowId sourceRowId : billGroup.getSourceRowIds()) {
                    Long billId = (Long) sourceRowId.getBillId();
                    // This runs once per row, but the set keeps one copy; a failed bill with no
                    // source row IDs adds no ID at all.
                    failIds.add((Long) billGroup.getTargetBillId());

                    //优先取批次结果中的错误信息，没有则取异常信息，再没有则使用默认提示
                    String failMessage = batchResult.getFailIds().get(billId);

                    if(failMessage == null) {
                        if (batchResult.getException() != null) {
                            failMessage = batchResult.getException().getMessage();
                        }

                        if (StringUtils.isBlank(failMessage)) {
                            failMessage = ResManager.loadKDString("未知原因导致转换失败",
                                "BigDataPushAction_4", BOS_MSERVICE_BOTP, new Object[0]);
                        }

                    }

                    // Messages are keyed by source bill ID in the shared reporter, so a later
                    // failure for the same source bill overwrites an earlier one.
                    resultManager.getReporter().getFailIds().put(billId, failMessage);
                }
            }
        }

        // These IDs are later removed from the success set in doAction and passed to doDelete.
        ruleResultManager.addFailBillIds(failIds);

        // Frees the group tree after reporting; nothing may read this batch's root afterwards.
        batchResult.getSourceRowsGroupRoot().clearMemory();
        batchResult.setSourceRowsGroupRoot(null);
    }

    /**
     * 调用目标端接口删除失败的单据
     */
    private void doDelete(Set<Long> failIds) {
        if (failIds.isEmpty()) {
            return;
        }
        // Copies the set into a list for the delete arguments.
        List<Long> ids = new ArrayList<>(failIds);
        CtDeleteBillsArgs ctDeleteBillsArgs = new CtDeleteBillsArgs();
        ctDeleteBillsArgs.setEntityKey(context.getTargetEntityNumber());
        ctDeleteBillsArgs.settBillIds(ids);
        // Posts the JSON-serialized arguments to the DELETEBILLS endpoint of the tenant and
        // account taken from the push args.
        CtBotpApiUtils.post(context.getCtPushArgs().gettTenantCode(), context.getCtPushArgs().gettAccountId(),
                CtApiUrlEnum.DELETEBILLS, SerializationUtils.toJsonString(ctDeleteBillsArgs));
    }

    /**
     * Reads the botp_outformula custom parameter once and caches it in outFormula: a missing value
     * means false, otherwise Boolean.valueOf applies, so only "true" in any letter case gives
     * true.
     */
    private boolean isOutFormula() {
        if (outFormula == null) {
            String paramValue = getContext().getInputArgs()
                    .getCustomParams().get("botp_outformula");
            if (paramValue == null) {
                outFormula = Boolean.FALSE;
            } else {
                outFormula = Boolean.valueOf(paramValue);
            }
        }

        return outFormula.booleanValue();
    }

    private void buildNoDataErrorReport() {
        String failMessage = null;

        if (srcLinkEntity instanceof EntryType
                && ((EntryType)srcLinkEntity).isMustIuput()) {
            failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据，可能是%s没有记录",
                    "BigDataPushAction_5", BOS_MSERVICE_BOTP, new Object[0]),
                    srcLinkEntity.getDisplayName().toString());
        } else {
            if (isOutFormula()) {
                failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据: %s",
                        "BigDataPushAction_6", BOS_MSERVICE_BOTP, new Object[0]),
                        linkEntityMap.getQFilters());
            } else {
                failMessage = ResManager.loadKDString("根据传入的源单内码，没有取到源单数据",
                        "BigDataPushAction_7", BOS_MSERVICE_BOTP, new Object[0]);
            }
        }
    }

    private void buildValidateErrorReport(Map<String, String> fldAlias,
                                          Row row, CtSourceRowId sourceRowId) {
    }

}
