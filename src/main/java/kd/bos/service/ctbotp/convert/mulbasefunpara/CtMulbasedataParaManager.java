/*
 * Collects, per row id, the base-data numbers held in multi-select base-data fields, then rebuilds
 * them as multi-select collections so the MulBasedataIsNull, MulBasedataNotNull,
 * MulBasedataInclude and MulBasedataNotInclude condition functions can evaluate them. A collect
 * method runs first, either for a run-rule condition or when source data is loaded, and stores its
 * map in the shared field. getCollection later reads that map for one bill id and writes a rebuilt
 * collection into the evaluation context under each variable name. The map is keyed first by a
 * row's "id" value, then by variable name, and holds the numbers in row order.
 */
package kd.bos.service.ctbotp.convert.mulbasefunpara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.service.ctbotp.convert.compiler.CtCRConditionCompiler;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * 基础资料多选字段的取值管理：收集基础资料多选字段对应的基础资料编码，供MulBasedataIsNull等函数取值使用
 */
public class CtMulbasedataParaManager {

    /**
     * Outer key is a row's "id" value, inner key is the variable name (not the row column name),
     * and the value lists the numbers in row order; e.g. two rows with id 5 holding "A" and "B"
     * for variable v give {5: {v: ["A","B"]}}.
     */
    private Map<Object, Map<String, List<String>>> mulBaseDataNumber = new HashMap<>();// 基础资料多选字段对应的基础资料的编码

    public void setMulBaseDataNumber(Map<Object, Map<String, List<String>>> mulBaseDataNumber) {
        this.mulBaseDataNumber = mulBaseDataNumber;
    }

    /**
     * Each element of vars is cast to CtSourceFieldVariable, so the list must hold only that type.
     */
    public void collectMulbasedataNumberForRunRule(CtCRConditionCompiler runCondCompiler, List<ICtVariableMode> vars, Map<String, DynamicProperty> fieldPropertys, DynamicObjectCollection rows) {
        if (null == runCondCompiler || null == vars || null == fieldPropertys || null == rows) {
            return;
        }

        // The match is a substring test on the whole compiled expression, so the function name
        // appearing anywhere in it triggers collection for every multi-select variable.
        if (runCondCompiler.getFullExpression().contains("MulBasedataNotNull")
                || runCondCompiler.getFullExpression().contains("MulBasedataNotInclude")
                || runCondCompiler.getFullExpression().contains("MulBasedataIsNull")
                || runCondCompiler.getFullExpression().contains("MulBasedataInclude")) {
            Map<Object, Map<String, List<String>>> map = new HashMap<>();
            for (ICtVariableMode var : vars) {
                CtSourceFieldVariable srcField = (CtSourceFieldVariable) var;

                if (null != srcField && (srcField.getSourceField() instanceof MulBasedataProp)
                        && fieldPropertys.containsKey(srcField.getVar())) {
                    String name = fieldPropertys.get(srcField.getVar()).getName();// 字段名称

                    collectNumber(map, srcField.getVar(), name, rows);// 收集

                    // The same map object is stored after each matching field, so the field ends
                    // up holding the accumulated map; if no field matches, the previously stored
                    // map is kept.
                    this.setMulBaseDataNumber(map);
                }
            }
        }
    }

    /**
     * Walks every source field of every entity type in the link map and, unlike the run-rule path,
     * always replaces the stored map, even with an empty one when no multi-select field is found;
     * fldPropertys must be non-null.
     */
    public void collectMulbasedataNumberForLoadSource(CtLinkEntityMap linkEntityMap, Map<String, DynamicProperty> fldPropertys, DynamicObjectCollection rows) {
        if (null == linkEntityMap || null == linkEntityMap.getSourceFields() || null == rows) {
            return;
        }

        Map<Object, Map<String, List<String>>> map = new HashMap<>();
        for (EntityType type : linkEntityMap.getSourceFields().keySet()) {
            // The raw-list double cast lets the stored list be iterated as source field variables.
            for (CtSourceFieldVariable srcField : (List<CtSourceFieldVariable>) (List) linkEntityMap.getSourceFields().get(type)) {
                if (null != srcField && (srcField.getSourceField() instanceof MulBasedataProp)
                        && fldPropertys.containsKey(srcField.getVar())) {
                    String name = fldPropertys.get(srcField.getVar()).getName();// 字段名称
                    collectNumber(map, srcField.getVar(), name, rows);
                }
            }
        }
        this.setMulBaseDataNumber(map);
    }

    /**
     * Appends each row's value of column key under map[row id][propName]; rows whose value is null
     * are skipped, and several rows sharing one id accumulate into a single list.
     */
    private void collectNumber(Map<Object, Map<String, List<String>>> map, String propName, String key, DynamicObjectCollection rows) {
        if (null == map || null == propName || null == key || null == rows) {
            return;
        }

        for (DynamicObject row : rows) {
            if (null == row.get(key)) {// 没有数据，不处理
                continue;
            }

            if (map.containsKey(row.get("id"))) {
                if (map.get(row.get("id")).containsKey(propName)) {
                    map.get(row.get("id")).get(propName).add((String) row.get(key));
                } else {
                    List<String> list = new ArrayList<>();
                    list.add(String.valueOf(row.get(key)));
                    map.get(row.get("id")).put(propName, list);
                }
            } else {
                List<String> list = new ArrayList<>();
                list.add(String.valueOf(row.get(key)));

                Map<String, List<String>> numberMap = new HashMap<>();
                numberMap.put(propName, list);

                map.put(row.get("id"), numberMap);
            }
        }
    }

    /**
     * Replaces the context value of each multi-select variable with a collection rebuilt for
     * billId; it does nothing when no numbers were collected, when expr is not a function call, or
     * when the call is not one of the four multi-select functions.
     */
    public void getCollection(Map<String, Object> ctx, List<ICtVariableMode> vars, Object billId, Expr expr) {
        if (null == ctx || null == vars || null == billId) {
            return;
        }
        if (mulBaseDataNumber.size() <= 0) {
            return;
        }

        if (!(expr instanceof FunCall)) {
            return;
        }

        String funName = ((FunCall) expr).getName();
        if (!StringUtils.equals(funName, "MulBasedataIsNull") && !StringUtils.equals(funName, "MulBasedataNotNull")
                && !StringUtils.equals(funName, "MulBasedataInclude")
                && !StringUtils.equals(funName, "MulBasedataNotInclude")) {

            return;
        }

        for (ICtVariableMode var : vars) {
            CtSourceFieldVariable srcField = (CtSourceFieldVariable) var;
            if (!(srcField.getSourceField() instanceof MulBasedataProp)) {
                continue;
            }

            // if 变量有值
            if (null == ctx.get(srcField.getVar())) {
                continue;
            }

            // A variable with a value but no numbers for billId still gets replaced, by an empty
            // collection, because addCollection returns without adding anything.
            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection();
            addCollection(billId, srcField, collection);
            ctx.put(srcField.getVar(), collection);
        }
    }

    /**
     * Adds one item per collected number: an item of the field's collection item type whose
     * "fbasedataid" holds a new base-data object with only "number" set, so functions reading
     * numbers see the same values the rows held.
     */
    private void addCollection(Object id, CtSourceFieldVariable srcField, MulBasedataDynamicObjectCollection collection) {
        if (null == id || null == srcField) {
            return;
        }
        if (!mulBaseDataNumber.containsKey(id)) {
            return;
        }
        if (!mulBaseDataNumber.get(id).containsKey(srcField.getVar())) {
            return;
        }

        for (String number : mulBaseDataNumber.get(id).get(srcField.getVar())) {
            MulBasedataProp prop = (MulBasedataProp) srcField.getSourceField();
            DynamicObjectType subEntityType = prop.getDynamicCollectionItemPropertyType();
            // The item type must have a base-data property named "fbasedataid"; its complex type
            // is used to build the inner object.
            BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");

            DynamicObject mulBasedataDo = new DynamicObject(basedataProp.getDynamicComplexPropertyType());
            mulBasedataDo.set("number", number);

            DynamicObject dynamicObject = new DynamicObject(subEntityType);
            dynamicObject.set("fbasedataid", mulBasedataDo);

            collection.add(dynamicObject);
        }
    }
}
