/*
 * Adds versioned name lookup to reference (basedata) fields during conversion, and does nothing
 * unless the system property botp.enable.basedataversion is exactly "true". Before the source
 * query is built, prepareBasedataPropForVersion adds select columns for qualifying reference
 * fields and for the bill's version-control field, and records them in basedataPropVarMap and
 * versionControlVar. mappingFieldRecreate swaps plain mappings that use such fields for
 * CtMappingBasedataVersionField. setGetValueFuncToValueModel then gives the version-aware value
 * modes a function that reads the row's reference id and version date. That function returns the
 * name valid at that date from NameVersionService.
 */
package kd.bos.service.ctbotp.convert.baseversion;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.nameversion.NameVersionEntry;
import kd.bos.entity.nameversion.NameVersionService;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetConditionValueBasedataVer;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetFormulaValueBasedataVer;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetSourceFieldValueBasedataVer;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetValueByConditionBasedataVer;
import kd.bos.service.ctbotp.convert.mapping.CtMappingBasedataVersionField;
import kd.bos.service.ctbotp.convert.mapping.CtMappingField;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 引用字段版本管理类
 *
 */
public class CtBasedataVersionManager {

    /**
     * Each public entry point compares this property to "true" with equals, so an unset property
     * (null) or any other spelling turns the feature off.
     */
    private static final String BOTP_ENABLE_BASEDATAVERSION = "botp.enable.basedataversion";

    /**
     * Key is the source variable's full property name and value is its property name; the runtime
     * lookup reads it on every call, so it must be filled before converted rows are read.
     */
    private Map<String, String> basedataPropVarMap = new HashMap<>();

    /**
     * 版本号控制字段别名
     */
    private String versionControlVar = null;


    /**
     * 构建的查源数据SQL前，预处理引用字段，找到其中需要产生版本引用的字段，添加到待查询字段列表中<br/>
     * 由于可能有多层KEY引入，因此此处不能简单根据FILED TYPE判定
     *
     * @param billEntityType
     * @param srcFields
     * @param srcFldAlias
     * @param selectFldStrings
     */

    public void prepareBasedataPropForVersion(BillEntityType billEntityType, Map<String, CtSourceFieldVariable> srcFields,
                                              Map<String, String> srcFldAlias, List<String> selectFldStrings) {


        if (!"true".equals(System.getProperty(BOTP_ENABLE_BASEDATAVERSION))) {
            return;
        }

        // New aliases continue from the current alias count, so with 3 aliases already present the
        // first added column is selected as "name f3".
        int lastFldIndex = srcFldAlias.size();
        for (CtSourceFieldVariable srcField : srcFields.values()) {
            // Only reference (BasedataProp) source fields can carry a versioned name.
            if (!validateFieldPropForVersion(srcField)) {
                continue;
            }

            //将不需要取版本的字段过滤掉(KEY的长度过短，说明不可能存在KEY引入)
            if (srcField.getKeyItems().length <=1) {
                continue;
            }

            //获取该引用字段的属性名
            String var = srcField.getSourceField().getName();
            // Recorded even when the column is already selected, so the runtime lookup still finds
            // it; a repeated full name overwrites the earlier entry.
            basedataPropVarMap.put(srcField.getFullPropName(), var);

            // The property is already in the select list under an alias, so it is not added a
            // second time.
            if (srcFldAlias.containsKey(var)) {
                continue;
            }

            //添加待查询字段列表，并维护别名
            String fldAlias = "f" + lastFldIndex++;
            String selectFldString = var + " " + fldAlias;

            selectFldStrings.add(selectFldString);
            srcFldAlias.put(var, fldAlias);
        }

        //准备单据版本号字段
        prepareVersionControlField(billEntityType, srcFldAlias, selectFldStrings, lastFldIndex);


    }

    /**
     * 准备单据版本号字段
     *
     * @param billEntityType
     * @param srcFldAlias
     * @param selectFldStrings
     * @param lastFldIndex
     */

    private void prepareVersionControlField(BillEntityType billEntityType, Map<String, String> srcFldAlias, List<String> selectFldStrings,
                                            int lastFldIndex) {
        // The map is an instance field, so entries from earlier calls on the same manager also
        // count here.
        if (basedataPropVarMap.isEmpty()) {
            return;
        }

        String versionControl = billEntityType.getVersionControl();
        if (StringUtils.isBlank(versionControl)) {
            return;
        }

        DynamicProperty versionControlProp = billEntityType.getProperty(versionControl);
        if (versionControlProp == null) {
            return;
        }

        // Stays null when any check above returns early, and the runtime lookup then passes a null
        // version date.
        this.versionControlVar = versionControlProp.getName();


        //维护查询别名
        String fldAlias = "f" + lastFldIndex++;
        String selectFldString = versionControlVar + " " + fldAlias;

        selectFldStrings.add(selectFldString);
        srcFldAlias.put(versionControlVar, fldAlias);

    }


    private static boolean validateFieldPropForVersion(CtSourceFieldVariable srcField) {
        return srcField.getSourceField() instanceof BasedataProp;
    }

    /**
     * 将引用字段对源字段，改写为支持版本取值的映射字段
     *
     * @param ruleContext
     * @param fieldMapItem
     * @param fieldProp
     * @param mappingField
     * @return
     */

    public ICtMappingField mappingFieldRecreate(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem, DynamicProperty fieldProp,
                                                ICtMappingField mappingField) {


        if (!"true".equals(System.getProperty(BOTP_ENABLE_BASEDATAVERSION))) {
            return mappingField;
        }

        // Exact class comparison, so any other class, subclasses of CtMappingField included, is
        // returned unchanged.
        if (mappingField.getClass() != CtMappingField.class) {
            return mappingField;
        }

        if (validateFieldConvertTypeSourceField(fieldMapItem, mappingField) || validateFieldConvertTypeFormula(fieldMapItem, mappingField)
                || validateFieldConvertTypeByCondition(fieldMapItem, mappingField)) {


            // The replacement is built from fieldMapItem alone, and the old mapping's variables
            // are used only for the decision above; initialize must run before compile.
            mappingField = new CtMappingBasedataVersionField();
            mappingField.initialize(ruleContext, fieldMapItem);
            mappingField.compile(ruleContext);
        }

        return mappingField;
    }

    private boolean validateFieldConvertTypeSourceField(CtFieldMapItem fieldMapItem, ICtMappingField mappingField) {
        // For a direct source-field mapping only the first variable is checked, whereas Formula
        // and ByCondition mappings qualify if any variable is a reference field.
        if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField
                && CollectionUtils.isNotEmpty(mappingField.getVars())
                && mappingField.getVars().get(0) instanceof CtSourceFieldVariable
                && validateFieldPropForVersion((CtSourceFieldVariable) mappingField.getVars().get(0))) {


            return true;
        }


        return false;

    }

    private boolean validateFieldConvertTypeFormula(CtFieldMapItem fieldMapItem, ICtMappingField mappingField) {
        if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.Formula
                && CollectionUtils.isNotEmpty(mappingField.getVars())) {

            for (ICtVariableMode var : mappingField.getVars()) {
                if (var instanceof CtSourceFieldVariable
                        && validateFieldPropForVersion((CtSourceFieldVariable) var)) {

                    return true;
                }
            }

        }

        return false;

    }


    private boolean validateFieldConvertTypeByCondition(CtFieldMapItem fieldMapItem, ICtMappingField mappingField) {
        if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.ByCondition && CollectionUtils.isNotEmpty(mappingField.getVars())) {

            for (ICtVariableMode var : mappingField.getVars()) {
                if (var instanceof CtSourceFieldVariable && validateFieldPropForVersion((CtSourceFieldVariable) var)) {

                    return true;
                }
            }

        }

        return false;

    }


    /**
     * 为取值函数赋值
     *
     * @param fldProperties
     * @param valueMode
     */

    public void setGetValueFuncToValueModel(Map<String, DynamicProperty> fldProperties, ICtGetValueMode valueMode) {


        if (!"true".equals(System.getProperty(BOTP_ENABLE_BASEDATAVERSION))) {
            return;
        }

        // Each helper acts only when the value mode is its own version-aware type and otherwise
        // does nothing.
        setGetValueFuncForSourceField(fldProperties, valueMode);
        setGetValueFuncForFormula(fldProperties, valueMode);
        setGetValueFuncForCondition(fldProperties, valueMode);
        setGetValueFuncForByCondition(fldProperties, valueMode);

    }

    private void setGetValueFuncForSourceField(Map<String, DynamicProperty> fldProperties, ICtGetValueMode valueMode) {
        // The function is curried, variable first and then row; getBasedataPropVarMap() is
        // evaluated on each call, so it sees the map's contents at lookup time.
        if (valueMode instanceof CtGetSourceFieldValueBasedataVer) {
            ((CtGetSourceFieldValueBasedataVer) valueMode).setGetValueFunctionForBasedataVersion(
                    var -> activeObj -> doGetValueFunctionForBasedataVersion(fldProperties, getBasedataPropVarMap(), var,
                            activeObj));

        }
    }

    private void setGetValueFuncForFormula(Map<String, DynamicProperty> fldProperties, ICtGetValueMode valueMode) {
        if (valueMode instanceof CtGetFormulaValueBasedataVer) {
            ((CtGetFormulaValueBasedataVer) valueMode).setGetValueFunctionForBasedataVersion(
                    var -> activeObj -> doGetValueFunctionForBasedataVersion(fldProperties, getBasedataPropVarMap(), var,
                            activeObj));

        }

    }

    private void setGetValueFuncForCondition(Map<String, DynamicProperty> fldProperties, ICtGetValueMode valueMode) {
        if (valueMode instanceof CtGetConditionValueBasedataVer) {
            ((CtGetConditionValueBasedataVer) valueMode).setGetValueFunctionForBasedataVersion(
                    var -> activeObj -> doGetValueFunctionForBasedataVersion(fldProperties, getBasedataPropVarMap(), var,
                            activeObj));

        }
    }

    private void setGetValueFuncForByCondition(Map<String, DynamicProperty> fldProperties, ICtGetValueMode valueMode) {
        if (valueMode instanceof CtGetValueByConditionBasedataVer) {

            List<Tuple<ICtGetValueMode, ICtGetValueMode>> valueHandlers =
                    ((CtGetValueByConditionBasedataVer) valueMode).getValueHandlers();
            // In each pair, item1 is the condition handler and item2 is the value handler; only
            // those of the version-aware types get the function.
            for (Tuple<ICtGetValueMode, ICtGetValueMode> valueHandler : valueHandlers) {

                setGetValueFuncForCondition(fldProperties, valueHandler.item1);
                setGetValueFuncForFormula(fldProperties, valueHandler.item2);

            }

        }
    }

    /**
     * 版本取值函数接口，根据 当前变量设定的是否是引用类型，而传入不同的函数以支持版本取值
     *
     * @param fldProperties
     * @param basedataPropVarMap
     * @param var
     * @param billModesumChildrentityObj
     * @return
     */
    private Optional<Object> doGetValueFunctionForBasedataVersion(Map<String, DynamicProperty> fldProperties,
                                                                  Map<String, String> basedataPropVarMap, ICtVariableMode var,
                                                                  DynamicObject billModesumChildrentityObj) {
        // Empty means no versioned name; this happens for non-source variables, non-reference
        // fields, unmapped or unloaded properties, or entities without name versioning.
        if (!(var instanceof CtSourceFieldVariable)) {
            return Optional.empty();
        }
        IDataEntityProperty sourceField = ((CtSourceFieldVariable) var).getSourceField();
        if (!(sourceField instanceof BasedataProp)) {
            return Optional.empty();
        }

        //查询引用字段对应的属性名
        String basedataPropVar = basedataPropVarMap.get(var.getVar());
        if (StringUtils.isBlank(basedataPropVar)) {
            return Optional.empty();
        }

        DynamicProperty tmpBasedataProp = fldProperties.get(basedataPropVar);
        if (tmpBasedataProp == null) {
            return Optional.empty();
        }

        // The value read here is the reference's primary key, taken from the column added in
        // prepareBasedataPropForVersion.
        Object basedataPkId = tmpBasedataProp.getValue(billModesumChildrentityObj);

        //判断基础资料是否开启版本管理
        boolean enableNameVersionControl =
                NameVersionService.getInstance().enableNameVersionControl(((BasedataProp) sourceField).getBaseEntityId());
        if (!enableNameVersionControl) {
            return Optional.empty();
        }

        Object versionDate = null;

        //单据有版本号字段控制,取出版本号字段值
        String versionControlVar = getVersionControlVar();
        if (StringUtils.isNotBlank(versionControlVar)) {
            DynamicProperty tmpVersionControlProp = fldProperties.get(versionControlVar);
            versionDate = tmpVersionControlProp.getValue(billModesumChildrentityObj);
            // A version value that is not a Date is dropped, so the lookup is then made with a
            // null date.
            if (!(versionDate instanceof Date)) {
                versionDate = null;
            }
        }

        //按版本日期取基础资料名称
        NameVersionEntry nameByDate = NameVersionService.getInstance()
                .getNameByDate(((BasedataProp) sourceField).getBaseEntityId(), basedataPkId, (Date) versionDate);

        // The result is the name's value for the current locale.
        return nameByDate == null ? Optional.empty() : Optional.of(nameByDate.getName().getLocaleValue());
    }


    public Map<String, String> getBasedataPropVarMap() {
        return basedataPropVarMap;
    }

    public String getVersionControlVar() {
        return versionControlVar;
    }

}
