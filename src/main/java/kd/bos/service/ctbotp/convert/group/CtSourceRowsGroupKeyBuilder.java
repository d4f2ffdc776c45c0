/*
 * Turns a comma-separated list of group field keys into one value getter per key, and uses the
 * getters to build a CtSourceRowsGroupKey from either a query Row or a DynamicObject. compile runs
 * in the constructor. The literal @all becomes a constant getter, so every row gets the same value
 * at that position; any other key reads that source field. The variables each getter reports are
 * collected in vars.
 */
package kd.bos.service.ctbotp.convert.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * @description: 源单行分组键构造
 */
public class CtSourceRowsGroupKeyBuilder {
    /**
     * 字段组
     */
    private String groupFieldKey;
    private CtSingleRuleContext ruleContext;
    /**
     * Filled by compile in key order; position i of every key built here comes from handler i.
     */
    private List<ICtGetValueMode> fldValueGetHandlers = new ArrayList();
    private List<ICtVariableMode> vars = new ArrayList<>();

    public static final String ALLINONE = "@all";

    public CtSourceRowsGroupKeyBuilder(CtSingleRuleContext ruleContext, String groupFieldKey) {
        this.ruleContext = ruleContext;
        this.groupFieldKey = groupFieldKey;
        compile();
    }

    public List<ICtGetValueMode> getFldValueGetHandlers() {
        return fldValueGetHandlers;
    }

    public List<ICtVariableMode> getVars() {
        return vars;
    }
    public CtSourceRowsGroupKey getFldValues(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // The array length equals the handler count, so keys from this builder line up position by
        // position.
        Object[] fldValues = new Object[fldValueGetHandlers.size()];
        for (int i = 0; i < fldValueGetHandlers.size(); i++) {
            ICtGetValueMode fldValueGetHandler = fldValueGetHandlers.get(i);
            fldValues[i] = fldValueGetHandler.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
        }

        return new CtSourceRowsGroupKey(fldValues);
    }

    public CtSourceRowsGroupKey getFldValues(Map<String, String> fldAlias, Row row) {
        Object[] fldValues = new Object[fldValueGetHandlers.size()];
        for (int i = 0; i < fldValueGetHandlers.size(); i++) {
            ICtGetValueMode fldValueGetHandler = fldValueGetHandlers.get(i);
            fldValues[i] = fldValueGetHandler.getValue(fldAlias, row);
        }

        return new CtSourceRowsGroupKey(fldValues);
    }

    private void compile() {
        String[] fldKeys = StringUtils.split(groupFieldKey, ",");
        // Replaces the list made by the field initializer; vars, by contrast, is only appended to,
        // so a second compile would add duplicate vars.
        fldValueGetHandlers = new ArrayList(10);
        for (String fldKey : fldKeys) {
            ICtGetValueMode fldValueGetHandler = null;
            // This is the same literal as ALLINONE.
            if ("@all".equals(fldKey)) {
                fldValueGetHandler = new CtGetConstValue("@all");
            } else {
                fldValueGetHandler = new CtGetSourceFieldValue(ruleContext, fldKey);
            }
            fldValueGetHandlers.add(fldValueGetHandler);

            vars.addAll(fldValueGetHandler.getVars());
        }
    }

    public CtSingleRuleContext getRuleContext() {
        return ruleContext;
    }
}
