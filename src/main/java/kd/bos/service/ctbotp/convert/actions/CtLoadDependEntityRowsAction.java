/*
 * Loads query rows for each dependent entity map of the rule compiler. The maps are first sorted
 * by how many '|' separated segments their target entity has, so head maps load before entry maps
 * and entry maps before sub-entry maps. For each map, the filters are compiled, the map's query
 * parameter is run, and the result replaces the map's source rows. The field property map is then
 * built from the result type, but only if it is still empty. A map whose compiled filter array is
 * empty is skipped entirely.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.query.CtBotpQueryImpl;

/**
 * 加载依赖实体数据
 */
public class CtLoadDependEntityRowsAction extends AbstractCtConvertAction {

    public CtLoadDependEntityRowsAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtLoadDependEntityRowsAction);
    }

    @Override
    protected void doAction() {
        super.doAction();

        loadDependEntityRows();
    }

    private void loadDependEntityRows() {
        // 按主子顺序排序
        List<CtDependEntityMap> headEntityMap = new ArrayList<>();
        List<CtDependEntityMap> entryEntityMap = new ArrayList<>();
        List<CtDependEntityMap> subEntryEntityMap = new ArrayList<>();

        for (CtDependEntityMap entityMap : ruleContext.getRuleCompiler().getDependEntityMaps().values()) {
            // For example, "a|b|c" gives three segments and counts as a sub-entry, "a|b" counts as
            // an entry, and a single segment (or any other count) is treated as the head.
            String[] targetEntityArr = entityMap.getTargetEntity().split("\\|");
            if (targetEntityArr.length == 3) {
                subEntryEntityMap.add(entityMap);
            } else if (targetEntityArr.length == 2) {
                entryEntityMap.add(entityMap);
            } else {
                headEntityMap.add(entityMap);
            }
        }

        // 依赖表头数据
        for (CtDependEntityMap entityMap : headEntityMap) {
            // Within each level, maps keep the iteration order of the compiler's depend entity map
            // collection.
            loadDependEntityRows(entityMap);
        }

        // 依赖表体数据
        for (CtDependEntityMap entityMap : entryEntityMap) {
            loadDependEntityRows(entityMap);
        }

        // 依赖子表数据
        for (CtDependEntityMap entityMap : subEntryEntityMap) {
            loadDependEntityRows(entityMap);
        }
    }

    private void loadDependEntityRows(CtDependEntityMap entityMap) {

        QFilter[] qFilters = compileQFilter(entityMap);
        // With no filters there is no query, so this map's source rows and field properties stay
        // as they were.
        if (qFilters == null || qFilters.length == 0) return;

        // 获取当前依赖实体查询数据集
        DynamicObjectCollection rows = queryData(entityMap, qFilters);

        // 设置依赖实体数据源
        setSourceRows(entityMap, rows);

        // 创建依赖实体加载匹配器
        if (entityMap.getSrcFldPropertys().isEmpty()) {
            // Guarded by isEmpty, so a map that already holds field properties keeps them. Each
            // property is looked up by alias in the type of this query result.
            DynamicObjectType dType = rows.getDynamicObjectType();
            Map<String, DynamicProperty> fldPropertys = buildSourceRowPropsDictory(dType, entityMap.getSrcFldAlias());
            entityMap.setSrcFldPropertys(fldPropertys);
        }
    }

    private DynamicObjectCollection queryData(CtDependEntityMap ctDependEntityMap, QFilter[] qFilters) {
        CtBotpQueryImpl botpQueryExecuter = new CtBotpQueryImpl();
        DynamicObjectCollection rows = botpQueryExecuter.query(ctDependEntityMap.getQueryParameter(), qFilters);
        return rows;
    }

    private Map<String, DynamicProperty> buildSourceRowPropsDictory(DynamicObjectType dType, Map<String, String> fldAlias) {
        // Keys are the variable names from the alias map. Values are the properties named by each
        // alias in the given row type.
        Map<String, DynamicProperty> fldPropertys = new HashMap<>(fldAlias.size());
        for (Map.Entry<String, String> fldAliasItem : fldAlias.entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            fldPropertys.put(var, property);
        }
        return fldPropertys;
    }

    /**
     * 编译当前依赖实体QFilter
     */
    protected QFilter[] compileQFilter(CtDependEntityMap entityMap) {
        // Compiles the filters on the map itself first, then copies the map's filter list into an
        // array. An empty list yields an empty array, which the caller treats as a reason to skip
        // the map.
        entityMap.compileQFilter();
        return entityMap.getQFilters().toArray(new QFilter[entityMap.getQFilters().size()]);
    }

    /***
     * 获取锚点实体的数据包
     */
    protected List<DynamicObject> getTargetAnchorSourceRows(CtDependEntityMap entityMap) {
        // Reads rows from the anchor entity map, not from the given map.
        return entityMap.getTargetAnchorEntityMap().getSourceRows();
    }

    /***
     * 设置当前实体数据包
     *
     * @param sourceRows
     */
    protected void setSourceRows(CtDependEntityMap entityMap, List<DynamicObject> sourceRows) {
        // The map's existing list is cleared and refilled rather than replaced, so any holder of
        // that list object sees the new rows.
        entityMap.getSourceRows().clear();
        entityMap.getSourceRows().addAll(sourceRows);
    }

}
