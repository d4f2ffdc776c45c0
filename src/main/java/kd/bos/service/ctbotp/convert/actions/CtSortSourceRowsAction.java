/*
 * Reorders the source rows held by the rule's link entity map so that they follow the order of the
 * selected rows. One key builder turns each selected row and each source row into a sort key.
 * Source rows are grouped by key, each group is sorted by row index, and the groups are emitted in
 * the order of the sorted selected rows. Groups that no selected row claims are appended last. The
 * result replaces the contents of the same list, so later actions read the new order.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.sort.CtListSelectedRowComparator;
import kd.bos.service.ctbotp.convert.sort.CtSourceRowComparator;
import kd.bos.service.ctbotp.convert.sort.CtSourceRowSortKey;
import kd.bos.service.ctbotp.convert.sort.ICtSortKeyBuilder;

public class CtSortSourceRowsAction extends AbstractCtConvertAction {
    public CtSortSourceRowsAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtSortSourceRowsAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        CtLinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        // Zero or one source row is already in order.
        if (linkEntityMap.getSourceRows().size() <= 1) {
            return;
        }
        if (linkEntityMap.getSourceRows().size() > 10000) {
            //分录行超过一万行时不进行排序
            return;
        }
        // The builder is chosen from the first selected row, so at least one selected row is
        // needed once there are two or more source rows.
        ICtSortKeyBuilder sortKeyBuilder = ICtSortKeyBuilder.create(ruleContext, linkEntityMap, ruleContext.getSelectedRows().get(0));
        CtSourceRowComparator sortByRowIndex = new CtSourceRowComparator(ruleContext, linkEntityMap);
        List<ListSelectedRow> sortListSelectedRows = this.sortListSelectedRows();
        List<CtSourceRowSortKey> sortKeys = this.buildSortKeys(sortListSelectedRows, sortKeyBuilder);
        Map<CtSourceRowSortKey, List<DynamicObject>> mapSourceRows = this.buildSourceRowsMap(linkEntityMap.getSrcFldPropertys(), linkEntityMap.getSourceRows(), sortKeyBuilder);
        List<DynamicObject> sortSourceRows = new ArrayList<>();
        // Removing a group once it is emitted stops a key shared by several selected rows from
        // adding the same rows twice. Example: selected keys K2, K1 and source rows a(K1), b(K2),
        // c(K1) give b first, then a and c in row-index order.
        for (CtSourceRowSortKey sortKey : sortKeys) {
            List<DynamicObject> list = mapSourceRows.get(sortKey);
            if (list != null) {
                list.sort(sortByRowIndex);
                sortSourceRows.addAll(list);
                mapSourceRows.remove(sortKey);
            }
        }
        // Groups matching no selected row follow in hash map order, without row-index sorting.
        for (Map.Entry<CtSourceRowSortKey, List<DynamicObject>> entry : mapSourceRows.entrySet()) {
            sortSourceRows.addAll(entry.getValue());
        }
        // The list is refilled in place rather than replaced, so every holder of that list sees
        // the new order.
        linkEntityMap.getSourceRows().clear();
        linkEntityMap.getSourceRows().addAll(sortSourceRows);
    }

    private List<ListSelectedRow> sortListSelectedRows() {
        // Sorts a copy, leaving the rule context's selected rows in their original order.
        List<ListSelectedRow> sortRows = new ArrayList<>(ruleContext.getSelectedRows().size());
        sortRows.addAll(ruleContext.getSelectedRows());
        CtListSelectedRowComparator comparator = new CtListSelectedRowComparator();
        sortRows.sort(comparator);
        return sortRows;
    }

    private List<CtSourceRowSortKey> buildSortKeys(List<ListSelectedRow> selectedRows, ICtSortKeyBuilder sortKeyBuilder) {
        List<CtSourceRowSortKey> sortKeys = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            CtSourceRowSortKey sortKey = sortKeyBuilder.buildSortKey(selectedRow);
            sortKeys.add(sortKey);
        }
        return sortKeys;
    }

    private Map<CtSourceRowSortKey, List<DynamicObject>> buildSourceRowsMap(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, ICtSortKeyBuilder sortKeyBuilder) {
        Map<CtSourceRowSortKey, List<DynamicObject>> mapSourceRows = new HashMap<>();
        for (DynamicObject sourceRow : sourceRows) {
            CtSourceRowSortKey sortKey = sortKeyBuilder.buildSortKey(fldProperties, sourceRow);
            if (!mapSourceRows.containsKey(sortKey)) {
                mapSourceRows.put(sortKey, new ArrayList<>());
            }
            mapSourceRows.get(sortKey).add(sourceRow);
        }
        return mapSourceRows;
    }
}
