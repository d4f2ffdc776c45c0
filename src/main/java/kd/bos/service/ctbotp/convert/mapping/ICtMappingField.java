/*
 * Declares how one target field is filled during conversion and builds the matching
 * implementation. An implementation carries its field map item, target field, a union mode for
 * merging several source rows, source entry and entity keys, a value storage kind and expression
 * variables. The static create resolves the target field's type name to a property instance, picks
 * a mapping class by that type and sets its storage kind. It then calls initialize and compile, in
 * that order, with the same rule context. Callers use calcMapValue to compute a value from source
 * rows, and calcAndMappingValue to compute it and write it into a target row.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.entity.ctbotp.constants.CtValueTypeEnum;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.baseversion.CtBasedataVersionManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.unionmode.ICtUnionMode;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * @说明:字段映射
 */
public interface ICtMappingField {
    /**
     * 取字段映射表字段
     *
     * @return
     */
    public CtFieldMapItem getFieldMap();

    public void setFieldMap(CtFieldMapItem fieldMap);

    /**
     * 取目标字段信息
     *
     * @return
     */
    public CtDataEntityField getTargetFieldProp();

    /**
     * Accepts a field map item, while the getter returns a CtDataEntityField; the link mappings in
     * this package skip this setter and assign the field in their constructors.
     */
    public void setTargetFieldProp(CtFieldMapItem fieldMapItem);


    /**
     * 取目标字段影响的关联实体key串，用;分隔多个key
     */
    public String getJoinTargetEntityKeys();

    /**
     * 单据分录取值规则
     *
     * @return
     */
    public CtFieldSumType getFieldSumType();


    /**
     * 多单据字段合并处理
     *
     * @return
     */
    public ICtUnionMode getUnionMode();

    /**
     * create never calls this; the link mappings here assign unionMode directly, and CtMappingSId
     * builds one with the First sum type.
     */
    public void setUnionMode(ICtUnionMode unionMode);

    /**
     * 取源单据分录标识
     *
     * @return
     */
    public String getSourceEntryKey();

    /**
     * 取源单据子分录标识
     *
     * @return
     */
    public String getSourceSubEntryKey();

    /**
     * 取源单据实体标识（单据的数据包标识）
     *
     * @return
     */
    public String getSourceEntityKey();

    public String getJoinSourceEntityKeys();

    /**
     * 值的存储方式
     *
     * @return
     */
    public CtValueTypeEnum getCtValueTypeEnum();

    /**
     * create calls this right after choosing the class and before initialize, so initialize and
     * compile already see the storage kind.
     */
    public void setCtValueTypeEnum(CtValueTypeEnum ctValueTypeEnum);


    /**
     * 字段中包含的变量定义，当是简单字段时内容为空，当是复杂字段时，包含表达式中的变量信息
     */
    public List<ICtVariableMode> getVars();

    /**
     * 取字段中包含的源字段，当是简单字段时内容为空，当是复杂字段时，包含表达式或表单数据包变量
     *
     * @return
     */
    public List<CtSourceFieldVariable> getSrcFieldVars();


    /**
     * 初始化字段映射，派生对象可重写
     */
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem);

    /**
     * 规则编译
     */
    public void compile(CtSingleRuleContext ruleContext);

    /**
     * 计算字段目标值
     *
     * @param sourceRows
     * @return
     */
    public Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                               Map<String, DynamicProperty> fldProperties,
                               List<DynamicObject> sourceRows);

    /**
     * Besides computing the value, the implementations in this package store it on activeRow
     * through the target field's setValue; the batch request manager is passed along for the
     * implementations that use it.
     */
    public void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                    Map<String, DynamicProperty> fldProperties,
                                    List<DynamicObject> sourceRows, CtDataEntity activeRow,
                                    CtBatchRequestManager batchRequestManager);

    boolean batchPreCall(Map<String, DynamicProperty> fldProperties, List<DynamicObject> rows,
                         DynamicObject subRow, CtBatchRequestManager batchRequestManager);

    /**
     * Returns null instead of throwing when the item is null or invalid, has no target field type,
     * or names a type that cannot be instantiated, so callers must check the result for null.
     */
    static ICtMappingField create(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {

        if (fieldMapItem == null || !fieldMapItem.isValid())
            return null;
        ICtMappingField mappingField = null;
        // The target field type is a class name resolved through TypesContainer, and a null name
        // ends creation with null.
        String fieldType = fieldMapItem.getTargetFieldType();
        if (fieldType == null) {
            return mappingField;
        }


        Object fieldClassType = null;

        // 创建字段对象
        String jsClassName = fieldType;
        // The instance is made only to test its type with instanceof and is not kept once the
        // mapping class is chosen.
        fieldClassType = TypesContainer.createInstance(jsClassName);
        if (fieldClassType == null)
            return mappingField;

        // Tests run top to bottom and the first match wins, so a type that matches several tests
        // takes the earlier branch, and a branch placed below one its type also matches is never
        // reached.
        if (fieldClassType instanceof DateProp) {
            mappingField = new CtMappingDateField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
        } else if (fieldClassType instanceof DateTimeProp) {
            mappingField = new CtMappingDateTimeField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
        } else if (fieldClassType instanceof FlexProp) {
            mappingField = new CtMappingFlexField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.KEYVALUE);
        } else if (fieldClassType instanceof ItemClassProp) {
            mappingField = new CtMappingItemClassField();
            // Item class, assistant and base data targets all use BASEDATA storage, each with its
            // own mapping class.
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.BASEDATA);
        } else if (fieldClassType instanceof AssistantProp) {
            mappingField = new CtMappingAssistantField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.BASEDATA);
        } else if (fieldClassType instanceof BasedataProp) {
            mappingField = new CtMappingBaseDataField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.BASEDATA);
        } else if (fieldClassType instanceof RefBillProp) {
            mappingField = new CtMappingRefBillField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
        } else if (fieldClassType instanceof LargeTextProp) {
            // Only a SourceField conversion gets the large-text mapping; any other conversion type
            // falls back to the plain CtMappingField, and both store SIMPLE.
            if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField) {
                mappingField = new CtMappingLargeTextField();
                mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
            } else {
                mappingField = new CtMappingField();
                mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
            }
        } else if (fieldClassType instanceof BooleanProp) {
            mappingField = new CtMappingCheckBoxField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
        } else if (fieldClassType instanceof DecimalProp) {
            // An IntegerProp, or any decimal filled straight from a source field, uses the plain
            // CtMappingField; CtMappingDecimalField is chosen only for a non-integer decimal with
            // another conversion type, and all three store SIMPLE.
            if (fieldClassType instanceof IntegerProp) {
                mappingField = new CtMappingField();
            } else if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField) {
                mappingField = new CtMappingField();
            } else {
                mappingField = new CtMappingDecimalField();
            }
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
        } else if (fieldClassType instanceof MuliLangTextProp) {
            mappingField = new CtMappingMultiLangTextField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.KEYVALUE);
        } else if (fieldClassType instanceof AttachmentProp) {
            mappingField = new CtMappingAttachmentField();
            // Attachments and multi-select base data both hold lists, so they share BASEDATALIST.
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.BASEDATALIST);
        } else if (fieldClassType instanceof MulBasedataProp) {
            mappingField = new CtMappingMulBasedataField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.BASEDATALIST);
        } else if (fieldClassType instanceof PictureProp) {
            mappingField = new CtMappingPictureField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
        } else {
            // Any property type not matched above gets the plain mapping with SIMPLE storage.
            mappingField = new CtMappingField();
            mappingField.setCtValueTypeEnum(CtValueTypeEnum.SIMPLE);
        }
        // create calls initialize before compile with the same rule context, and the storage kind
        // chosen above is already set for both calls.
        mappingField.initialize(ruleContext, fieldMapItem);
        mappingField.compile(ruleContext);

        // 处理基础资料跨版本问题
        CtBasedataVersionManager basedataVersion = ruleContext.getBasedataVersionManager();
        // Without a version manager the compiled mapping is returned as is; otherwise the result
        // of mappingFieldRecreate, called with null as its third argument, replaces it and is what
        // create returns.
        if (basedataVersion != null) {
            mappingField = basedataVersion.mappingFieldRecreate(ruleContext, fieldMapItem, null, mappingField);
        }
        return mappingField;
    }

}
