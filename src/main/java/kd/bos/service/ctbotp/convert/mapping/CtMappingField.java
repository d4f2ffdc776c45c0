/*
 * Maps one target field from one or more source fields. Callers set the value type, then call
 * initialize, which builds the target property and picks a union mode from the configured sum type
 * adjusted to the target type. It then collects the formula variables. compile resolves those
 * variables to source fields and checks that they come from a single entry and subentry branch. It
 * records the source entry, subentry and entity keys and a joined key path. For each target row,
 * calcMapValue lets the union mode aggregate the source rows, and calcAndMappingValue writes the
 * result; subclasses override the latter to format values.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.entity.ctbotp.constants.CtValueTypeEnum;
import kd.bos.exception.KDBizException;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.ICtUnionMode;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.CtUnknowVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * 单一目标字段和源字段集合的映射计算
 */
public class CtMappingField implements ICtMappingField {


    /**
     * 字段映射配置
     */
    protected CtFieldMapItem fieldMapItem;

    /**
     * 动态属性
     */
    protected CtDataEntityField targetFieldProp;

    /**
     * 目标字段的值类型
     */
    protected CtValueTypeEnum ctValueTypeEnum;

    /**
     * 目标字段的类型，一般是DynamicProperty属性的PropertyType
     */
    protected String tFieldType;

    /**
     * 目标分录实体Key
     */
    protected String joinTargetEntityKeys;

    /**
     * 取值聚合模式
     * 系统根据目标字段类型自动判断，用户无需配置
     */
    protected ICtUnionMode unionMode;
    /**
     * 第一源分录的key
     */
    protected String sourceEntryKey;
    /**
     * 第一源子分录的key
     */
    protected String sourceSubEntryKey;

    /**
     * 源实体的key
     */
    protected String sourceEntityKey;

    /**
     * 从源行向上递归所有父实体key的映射，用于快递寻找父行的key
     *
     */
    protected String joinSourceEntityKeys;

    /**
     * 取值公式中包括的变量列表
     * 在调用initialize方法的时候收集
     */
    protected List<ICtVariableMode> vars = new ArrayList<>();


    /**
     * 源字段列表
     */
    protected List<CtSourceFieldVariable> srcFieldVars = new ArrayList<>(10);

    /**
     * 目标字段的值类型
     */
    @Override
    public CtValueTypeEnum getCtValueTypeEnum() {
        return ctValueTypeEnum;
    }

    /**
     * 目标字段的值类型
     */
    @Override
    public void setCtValueTypeEnum(CtValueTypeEnum ctValueTypeEnum) {
        this.ctValueTypeEnum=ctValueTypeEnum;
    }

    /**
     * 字段映射
     */
    @Override
    public CtFieldMapItem getFieldMap() {
        return fieldMapItem;
    }

    @Override
    public void setFieldMap(CtFieldMapItem fieldMap) {
        fieldMapItem =fieldMap;
    }

    /**
     * 目标字段动态属性，用来给目标字段赋值
     */
    @Override
    public CtDataEntityField getTargetFieldProp() {
        return targetFieldProp;
    }

    /**
     * Builds a fresh property from the map item and also records the target entity keys, so
     * getJoinTargetEntityKeys stays null until this has run.
     */
    @Override
    public void setTargetFieldProp(CtFieldMapItem fieldMapItem) {
        targetFieldProp = new CtDataEntityField(fieldMapItem);
        joinTargetEntityKeys = fieldMapItem.getTargetEntityKeys();
    }

    /**
     * 目标实体key的连接串
     */
    @Override
    public String getJoinTargetEntityKeys() {
        return joinTargetEntityKeys;
    }

    /**
     * 取值聚合模式
     */
    @Override
    public CtFieldSumType getFieldSumType() {
        // Starts from the configured sum type and replaces it when it does not fit the target
        // property type. For example, Sum on TextProp becomes Join, Sum on a DateTimeProp becomes
        // First, Max on DateTimeProp becomes Date_Max, and Join on DecimalProp becomes Sum. Arrow
        // cases do not fall through.
        CtFieldSumType sumType = this.fieldMapItem.getCtFieldSumType();
        //按目标字段类型调整聚合方式，不适用时改为取第一个
        switch (this.fieldMapItem.getCtFieldSumType()) {
            case Sum -> {
                if (this.getTargetFieldProp().getType().equals("TextProp")) {
                    sumType = CtFieldSumType.Join;
                } else if (!this.getTargetFieldProp().getType().equals("DecimalProp")) {
                    sumType = CtFieldSumType.First;
                }
            }
            case Max -> {
                if (this.getTargetFieldProp().getType().equals("DateTimeProp")) {
                    sumType = CtFieldSumType.Date_Max;
                } else if (!this.getTargetFieldProp().getType().equals("DecimalProp")) {
                    sumType = CtFieldSumType.First;
                }
            }
            case Min -> {
                if (this.getTargetFieldProp().getType().equals("DateTimeProp")) {
                    sumType = CtFieldSumType.Date_Min;
                } else if (!this.getTargetFieldProp().getType().equals("DecimalProp")) {
                    sumType = CtFieldSumType.First;
                }
            }
            // Average and Count make sense only for decimals; on any other target they fall back
            // to taking the first value.
            case Average, Count -> {
                if (!this.getTargetFieldProp().getType().equals("DecimalProp")) {
                    sumType = CtFieldSumType.First;
                }
            }
            case Join -> {
                if (this.getTargetFieldProp().getType().equals("DecimalProp")) {
                    sumType = CtFieldSumType.Sum;
                }
            }
            // First and any other type not listed are returned unchanged.
            default -> {
            }
        }
        return sumType;
    }

    /**
     * 取值聚合模式
     */
    @Override
    public ICtUnionMode getUnionMode() {
        return unionMode;
    }

    @Override
    public void setUnionMode(ICtUnionMode unionMode) {
        this.unionMode = unionMode;
    }

    /**
     * 第一来源分录
     */
    @Override
    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    /**
     * 第一来源子分录
     */
    @Override
    public String getSourceSubEntryKey() {
        return sourceSubEntryKey;
    }

    @Override
    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    /**
     * 从源行向上递归所有父实体key的映射，用于快递寻找父行的key
     *
     */
    @Override
    public String getJoinSourceEntityKeys() {
        return joinSourceEntityKeys;
    }

    /**
     * 取值公式中包括的变量列表
     */
    @Override
    public List<ICtVariableMode> getVars() {
        return vars;
    }

    /**
     * 源字段变量集合
     */
    @Override
    public List<CtSourceFieldVariable> getSrcFieldVars() {
        return srcFieldVars;
    }

    /**
     * 目标字段的类型，一般是DynamicProperty属性的PropertyType
     */
    public String gettFieldType() {
        return tFieldType;
    }

    public void settFieldType(String tFieldType) {
        this.tFieldType = tFieldType;
    }

    /**
     * 初始化配置
     * @param ruleContext 映射规则上下文
     * @param fieldMapItem 字段映射信息
     */
    @Override
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
        this.fieldMapItem = fieldMapItem;
        setTargetFieldProp(fieldMapItem);
        // ctValueTypeEnum must already be set through setCtValueTypeEnum, or name() throws
        // NullPointerException.
        getTargetFieldProp().setValueType(this.ctValueTypeEnum.name());
        // This runs after the target property is built, because getFieldSumType reads that
        // property's type.
        this.unionMode = ICtUnionMode.create(getFieldSumType());
        ICtGetValueMode valueMode = ICtGetValueMode.create(ruleContext,fieldMapItem);
        unionMode.setValueMode(valueMode);

        //收集变量成员
        this.vars = new ArrayList<>();
        this.vars.addAll(unionMode.getValueMode().getVars());
    }

    /**
     * 取值编译，解析所有变量
     * @param ruleContext  转换规则Context
     */
    @Override
    public void compile(CtSingleRuleContext ruleContext) {
        // The source list is rebuilt on each compile; the two sets gather the distinct entry and
        // subentry types that the variables come from.
        srcFieldVars = new ArrayList<>(10);
        Set<EntryType> srcEntryTypes = new HashSet<>(1);
        Set<SubEntryType> srcSubEntryTypes = new HashSet<>(1);
        for (ICtVariableMode var : vars) {

            // A variable that could not be resolved means the source field is gone from the source
            // bill; the whole rule fails with a message naming the rule, the target field and the
            // variable text.
            if (var instanceof CtUnknowVariable) {
                String errMessage = String.format(
                        ResManager.loadKDString("转换规则[%1$s]配置有误：字段%2$s的来源字段%3$s,在源单上已不存在，请修改转换规则",
                                "MappingField_0", "bos-mservice-botp"), ruleContext.getRule().getName(),
                        targetFieldProp.getName(), var.getVar());
                throw new KDBizException(errMessage);
            }

            // A null entry fails the instanceof test above, casts to null and is skipped here.
            CtSourceFieldVariable srcFieldVar = (CtSourceFieldVariable) var;
            if(srcFieldVar==null){
                continue;
            }
            srcFieldVars.add(srcFieldVar);
            // The owning entity of the source field decides the branch; fields on the bill header
            // fall into neither set.
            EntityType entityType = (EntityType) srcFieldVar.getSourceField().getParent();
            if (entityType instanceof SubEntryType) {
                srcSubEntryTypes.add((SubEntryType) entityType);
            } else if (entityType instanceof EntryType) {
                srcEntryTypes.add((EntryType) entityType);
            }
        }

        //一个字段的取值只能来自同一分录及其子分录，否则抛出异常
        if (srcEntryTypes.size() > 1) {
            this.throwCompileException(ruleContext);
        } else if (srcSubEntryTypes.size() > 1) { //多个子分录
            this.throwCompileException(ruleContext);
        } else if (srcEntryTypes.size() == 1 && srcSubEntryTypes.size() == 1) { //既有一个子分录，又有一分录
            EntryType srcEntryType = srcEntryTypes.iterator().next();
            SubEntryType srcSubEntryType = srcSubEntryTypes.iterator().next();
            if (!srcSubEntryType.getParent().getName().equals(srcEntryType.getName())) { //子分录和分录不在同一分录
                this.throwCompileException(ruleContext);
            }
            // The deepest level wins, so sourceEntityKey is the subentry whenever a subentry is
            // involved.
            this.sourceEntryKey = srcSubEntryType.getParent().getName();
            this.sourceSubEntryKey = srcSubEntryType.getName();
            this.sourceEntityKey = this.sourceSubEntryKey;
        } else if (srcSubEntryTypes.size() == 1) { //只有子分录
            SubEntryType srcSubEntryType = srcSubEntryTypes.iterator().next();
            this.sourceEntryKey = srcSubEntryType.getParent().getName();
            this.sourceSubEntryKey = srcSubEntryType.getName();
            this.sourceEntityKey = this.sourceSubEntryKey;
        } else if (srcEntryTypes.size() == 1) { //只有分录
            EntryType srcEntryType = srcEntryTypes.iterator().next();
            this.sourceEntryKey = srcEntryType.getName();
            this.sourceEntityKey = this.sourceEntryKey;
        } else { //没有分录，只有单据头
            if (!srcFieldVars.isEmpty()) { //没有分录，但是有引用字段
                this.sourceEntityKey = ruleContext.getContext().getSourceMainType().getName();
            }
        }

        // Builds the parent path from the header down; entry "e1" with subentry "s1" gives
        // "billhead|e1|s1|", a header-only mapping gives "billhead|".
        StringBuilder sBuilder = new StringBuilder();

        sBuilder.append("billhead").append('|');
        if (StringUtils.isNotBlank(sourceSubEntryKey)) {
            sBuilder.append(sourceEntryKey).append('|');
            sBuilder.append(sourceSubEntryKey).append('|');
        } else if (StringUtils.isNotBlank(sourceEntryKey)) {
            sBuilder.append(sourceEntryKey).append('|');
        }

        this.joinSourceEntityKeys = sBuilder.toString();
    }

    /**
     * Lists every source field gathered so far, using its display name or, when that is missing,
     * the raw variable text; the set removes duplicates but does not keep their order.
     */
    private void throwCompileException(CtSingleRuleContext ruleContext) {
        Set<String> srcFldNames = new HashSet<>(2);
        for (CtSourceFieldVariable var : srcFieldVars) {
            if (var.getSourceField() != null && var.getSourceField().getDisplayName() != null) {
                srcFldNames.add(var.getSourceField().getDisplayName().toString());
            } else {
                srcFldNames.add(var.getVar());
            }
        }

        // MessageFormat fills the numbered {0}-{2} placeholders in the loaded text with the rule
        // name, target field name and the comma-joined field names.
        String errMessage = MessageFormat.format(
                ResManager.loadKDString("转换规则[{0}]配置有误：[{1}]取值公式用到了多个单据体下字段[{2}]，系统无法同时从多个单据体交叉取值运算，请修改为从单一单据体取数，或改用转换插件给字段赋值",
                        "MappingField_2", "bos-mservice-botp"), ruleContext.getRule().getName(),
                targetFieldProp.getName(), StringUtils.join(srcFldNames.toArray(), ","));
        throw new KDBizException(errMessage);
    }

    /**
     * 按取值聚合模式，根据源行算出映射值
     *
     * @param fldProperties 按字段key索引的属性
     * @param sourceRows    源行
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // Aggregation is left entirely to the union mode, so initialize, or a subclass
        // constructor, must have set unionMode before this is called.
        return unionMode.getValue(baseDataPropInfoMap, fldProperties, sourceRows);
    }

    /**
     * 计算返回目标字段类型的值，然后调用目标单此字段的动态属性setValue方法
     * 个别字段有特殊取值模式，在子类中实现
     *
     * @param fldProperties   按字段key索引的源单属性
     * @param sourceRows      源行
     * @param activeRow       当前目标单活动行
     * @param batchRequestManager   批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
        // Null clears the target; any other value is stored as its string form, so an Integer 3
        // becomes "3".
        Object mapValue = this.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
        if (mapValue == null) {
            targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(null));
        }else {
            targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(mapValue)));
        }
    }

    /**
     * 批量预调用，交给取值聚合模式处理
     *
     * @param fldProperties   按字段key索引的源单属性
     * @param sourceRows      源行
     * @param activeRow       当前目标单活动行
     * @param batchRequestManager   批量请求管理器
     */
    @Override
    public synchronized boolean batchPreCall(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, DynamicObject activeRow, CtBatchRequestManager batchRequestManager) {
        // Only the field properties and source rows reach the union mode; the active row and the
        // batch manager are not used here.
        return unionMode.batchPreCall(fldProperties,sourceRows);
    }

    /**
     * Prefers the target property name, then the configured target field key, and falls back to
     * Object's default text when neither is set.
     */
    @Override
    public String toString() {
        if (this.targetFieldProp != null) {
            return targetFieldProp.getName();
        } else if (this.fieldMapItem != null) {
            return this.fieldMapItem.getTargetFieldKey();
        }
        return super.toString();
    }
}
