/*
 * Loads the source bill rows for the link entity map of the rule compiler. It first counts
 * matching rows and, when the limit check is on and the count exceeds the maximum, throws a
 * business exception with localized advice. Otherwise it queries the rows through CtBotpQueryImpl
 * with the map's query parameter and replaces the map's source rows. It then rebuilds the map's
 * field property dictionary from the result type and hands the rows to the multi-basedata
 * parameter manager. The maximum comes from a conversion option variable, and the on/off switch
 * comes from a tenant-scoped system property.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.query.CtBotpQueryImpl;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 加载源单数据，设置到规则的 sourceRows 属性
 */
public class CtLoadSourceDataAction extends AbstractCtConvertAction {

    private static final Log logger = LogFactory.getLog(CtLoadSourceDataAction.class);

    /**
     * Default maximum, used when the option has no bos_max_push_rows variable.
     */
    private static final int MAX_PUSH_ROWS = 20000;


    private static final String OP_NAME_MAX_PUSH_ROWS = "bos_max_push_rows";
    private static final String OP_NAME_LIMIT_MAX_ROWS = "bos_push_limit_max_rows";
    private static final String QUERY_HAS_BASEDATA_ENABLE = "query_has_basedata_enable";




    public int getMaxPushRows() {
        // The option value is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException.
        String rows = getContext().getOption().getVariableValue(OP_NAME_MAX_PUSH_ROWS, String.valueOf(MAX_PUSH_ROWS));
        return Integer.parseInt(rows);
    }

    public boolean isLimitMaxRows() {
        String tenantCode = RequestContext.get().getTenantCode();
        // The property name joins the tenant code and the constant with an underscore: tenant "t1"
        // reads "t1_bos_push_limit_max_rows".
        String paramValue = System.getProperty(String.format("%s_%s", tenantCode, OP_NAME_LIMIT_MAX_ROWS));
        // A missing or blank property leaves the limit on.
        if (StringUtils.isBlank(paramValue)) {
            return true;
        }
        // Boolean.parseBoolean treats any value other than a case-insensitive "true" as false,
        // which turns the limit off.
        return Boolean.parseBoolean(paramValue);
    }

    public boolean isOnlyReadBillTable() {
        // Compares two different fixed literals, so the result is false.
        return StringUtils.equals("true", "false");
    }

    public CtLoadSourceDataAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtLoadSourceDataAction);
    }

    @Override
    protected void doAction() {
        super.doAction();

        loadSourceRows();
    }

    private void loadSourceRows() {

        CtLinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();

        // 查询源单数据
        String entityNumber = ruleContext.getContext().getInputArgs().getSourceEntityNumber();
        String selectSQLString = linkEntityMap.getSrcSelectString();
        // The filter list is copied into an array sized to the list. The same array is used both
        // for the count and for the data query.
        QFilter[] qFilters = linkEntityMap.getQFilters().toArray(new QFilter[linkEntityMap.getQFilters().size()]);

        // 默认开启
        int count = queryCount(qFilters, entityNumber, linkEntityMap.getSrcRowIdSelectString());
        // Counting up to max + 1 rows is enough for this test. With the default 20000, a count of
        // 20001 makes the condition true and the exception is thrown.
        if (isLimitMaxRows() && count > getMaxPushRows()) {
            // The message has three localized suggestions joined by CRLF. The current maximum is
            // filled into the first line and the first suggestion.
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(String.format(ResManager.loadKDString("您选择一次转换的数据量过大，超过（%s行），超出系统处理能力，建议按如下方式调整：",
                    "LoadSourceDataAction_1", "bos-mservice-botp", new Object[0]), getMaxPushRows()));
            sBuilder.append("\r\n")
                    .append(String.format(ResManager.loadKDString("1.分多次转换，每次%s行以内；",
                            "LoadSourceDataAction_2", "bos-mservice-botp", new Object[0]), getMaxPushRows()));
            sBuilder.append("\r\n")
                    .append(ResManager.loadKDString("2.修改转换规则，勾选【自动保存】选项，系统将自动分批处理；",
                            "LoadSourceDataAction_3", "bos-mservice-botp", new Object[0]));
            sBuilder.append("\r\n")
                    .append(ResManager.loadKDString("3.改用下推并保存(pushandsave)操作，系统将自动分批处理；",
                            "LoadSourceDataAction_4", "bos-mservice-botp", new Object[0]));
            throw new KDBizException(sBuilder.toString());
        }

        // The rows come from the link entity map's query parameter and the filters. The entity
        // number and select string are passed along as well.
        DynamicObjectCollection rows = queryData(linkEntityMap, qFilters, entityNumber, selectSQLString);

        // Clearing and refilling keeps the same list object on the map, so holders of that list
        // see the new rows.
        linkEntityMap.getSourceRows().clear();
        linkEntityMap.getSourceRows().addAll(rows);

        // 创建源实体字段属性字典
        DynamicObjectType dType = rows.getDynamicObjectType();
        // Unlike the dependent entity loading, this dictionary is rebuilt and replaced on every
        // load.
        Map<String, DynamicProperty> fldPropertys = buildSourceRowPropsDictory(dType, linkEntityMap.getSrcFldAlias());
        linkEntityMap.getSrcFldPropertys().clear();
        linkEntityMap.getSrcFldPropertys().putAll(fldPropertys);

        // Runs after the field dictionary is built, so the manager receives the same properties
        // that were just stored.
        ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(linkEntityMap, fldPropertys, rows);
    }

    private int queryCount(QFilter[] qFilters, String entityNumber, String selectSQLString) {
        int count = 0;
        ORM orm = ORM.create();
        try {
            // The last argument is max + 1, so the result only needs to show whether the maximum
            // is exceeded.
            count = orm.count(this.getClass().getName(), entityNumber, selectSQLString,
                    qFilters, null, getMaxPushRows() + 1);
            return count;
        } catch (RuntimeException e) {
            // Logs the entity, select string and filters, then rethrows wrapped in a
            // RuntimeException that keeps the original cause.
            logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单count出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]",
                    entityNumber, selectSQLString, Arrays.toString(qFilters)));
            throw new RuntimeException(e);
        }
    }

    private DynamicObjectCollection queryData(CtLinkEntityMap linkEntityMap, QFilter[] qFilters, String entityNumber, String selectSQLString) {
        CtBotpQueryImpl botpQueryExecuter = new CtBotpQueryImpl();
        DynamicObjectCollection rows = botpQueryExecuter.query(linkEntityMap.getQueryParameter(), qFilters);
        return rows;
    }

    /**
     * Queries the rows directly through the ORM, under a sharding hint when a referenced base data
     * table is sharded. The rows argument is overwritten by the query result.
     */
    private DynamicObjectCollection queryHasBasedata(CtLinkEntityMap linkEntityMap, QFilter[] qFilters, String entityNumber, String selectSQLString, DynamicObjectCollection rows) {
        logger.info("执行基础资料分表时取数的优化逻辑。");
        ShardingHintContext hintContext = null;
        // Base ids are only gathered when the query parameter has reference id properties.
        // Otherwise no hint is built and the plain query runs.
        if (!linkEntityMap.getQueryParameter().getQueryRefIdProps().isEmpty()) {
            logger.info("执行基础资料分表时取数的优化逻辑，统计基础资料不为空");
            CtBotpQueryImpl botpQuery = new CtBotpQueryImpl();
            Map<String, Set<Object>> queryBaseIds = botpQuery.queryBaseIds(linkEntityMap.getQueryParameter(), qFilters);
            for (Map.Entry<String, Set<Object>> entry : queryBaseIds.entrySet()) {
                String keyEntityNumber = entry.getKey();
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(keyEntityNumber);
                if (dataEntityType != null) {
                    String keyTable = dataEntityType.getAlias();
                    // Only the first entity whose table is sharded is used, because the loop
                    // breaks after building a hint for its ids.
                    if (ShardingHinter.isSharding(keyTable)) {
                        hintContext = ShardingHinter.tryHint(dataEntityType, entry.getValue().toArray());
                        break;
                    }
                }
            }
        }

        if (null != hintContext) {
            // The hint is set before the query so the query runs under it.
            hintContext.set();
        }
        ORM orm = ORM.create();
        try {
            try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString,
                    qFilters)) {
                // The DataSet is closed by try-with-resources once it has been turned into a plain
                // collection.
                rows = orm.toPlainDynamicObjectCollection(ds);
            }
        } catch (RuntimeException e) {
            logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单数据出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]",
                    entityNumber, selectSQLString, Arrays.toString(qFilters)));
            throw new RuntimeException(e);
        } finally {
            // Closing in finally ensures the hint never outlives this query, even when the query
            // throws.
            if (hintContext != null) {
                hintContext.close();
            }
        }
        return rows;
    }

    private boolean isQueryHasBasedata() {
        String tenantId = RequestContext.get().getTenantId();
        // Reads a tenant-scoped boolean switch keyed by the tenant id.
        return SystemPropertyUtils.getBoolean(tenantId, QUERY_HAS_BASEDATA_ENABLE);
    }

    private Map<String, DynamicProperty> buildSourceRowPropsDictory(DynamicObjectType dType, Map<String, String> fldAlias) {
        // Maps each variable name to the property named by its alias in the query result type.
        Map<String, DynamicProperty> fldPropertys = new HashMap<>(fldAlias.size());
        for (Map.Entry<String, String> fldAliasItem : fldAlias.entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            fldPropertys.put(var, property);
        }
        return fldPropertys;
    }
}
