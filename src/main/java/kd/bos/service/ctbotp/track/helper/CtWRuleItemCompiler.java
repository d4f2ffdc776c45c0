/*
 * Turns one write-back rule item into ready-to-run value getters when it is built, then evaluates
 * them against target rows. Building it compiles the condition into a grid filter and an
 * expression, which become constant TRUE when absent. It compiles the formula into either an
 * accumulating formula getter or a cover-value getter. It resolves the source commit field
 * together with its scale getter, write-back executer and type converter. Every target field the
 * getters reference is collected, and the deepest entity holding one becomes targetEntityKey. At
 * run time callers check checkWriteCondition, compute calcFormula or calcCoverVal, then call
 * doWriteBack, which works out the scale and delegates to the write-back executer.
 */
package kd.bos.service.ctbotp.track.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackFormula;
import kd.bos.entity.ctbotp.runtime.CtWriteBackType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldValueTypeConvert;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldVariable;
import kd.bos.service.ctbotp.track.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.track.getvaluemode.CtGetFieldValue;
import kd.bos.service.ctbotp.track.getvaluemode.CtGetFormulaValue;
import kd.bos.service.ctbotp.track.getvaluemode.CtReplaceVerValue;
import kd.bos.service.ctbotp.track.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.track.wblogicunit.ICtWriteBack;

public class CtWRuleItemCompiler{

    /**处理条目内容对象*/
    private CtWriteBackFormula item;
    /**条目内容中元数据类定义对象*/
    private CtWRuleCompiler ruleCompiler;

    /**外部数据对象，用来获取系统外部元数据和公式函数定义等信息*/
    private CtBFTrackerContext trackerContext;

    /************ 源单条件相关对象 ************/

    /**表格过滤条件的脚本执行对象*/
    private ICtGetValueMode gridFilterExecuter;
    /**表达式，用来判断是否写入*/
    private ICtGetValueMode expressionExecuter;
    /**反写计算公式执行对象*/
    private ICtGetValueMode formulaExecuter;
    /**覆盖方式下写入值的计算执行对象*/
    private ICtGetValueMode coverValExecuter;


    /************ 目标单据相关对象 ************/
    /**目标单据定义，取层级最深的一个主单/分录/子分录定义*/
    private String targetEntityKey;

    /**目标单据字段*/
    private Map<String, IDataEntityProperty> targetFields = new HashMap<>();

    /**
     * Maps a formula variable string to the name of a control field declared on a link entry.
     * compileFormula rebuilds it, and getReplaceVerValue uses it to swap in the control field's
     * value.
     */
    private Map<String, String> targetCtrlFldKeys = new HashMap<>();

    /************ 反写字段对象（源单上的字段） ************/
    /**字段实体定义*/
    private String sourceEntityKey;

    /**字段实体对象*/
    private DynamicProperty sourceField;

    /**反写保留小数位获取对象，取到null时使用默认精度*/
    private ICtGetValueMode scaleGetHandler;

    /**
     * Fallback scale, equal to the declared scale of a decimal source field. It is only set when
     * the item is not Cover and the source field is a DecimalProp, and calcScale reads it when
     * scaleGetHandler yields null.
     */
    private ICtGetValueMode defScaleGetHandler;

    /**反写处理对象*/
    private ICtWriteBack writeBackExecuter;

    /**
     * Chosen by createSrcFldTypeConvert from the source field's value type and handed to the
     * write-back executer.
     */
    private CtFieldValueTypeConvert valueTypeConvert;

    /**
     * Set from outside through setCancelByPlug; CtWRuleItemFunBatchPreCall skips any item whose
     * flag is true.
     */
    private boolean cancelByPlug = false;

    /**默认反写精度*/
    private static final int DEFAULTSCALE = 10;

    /************ 构造方法 ************/

    public CtWRuleItemCompiler(CtBFTrackerContext trackerContext, CtWRuleCompiler ruleCompiler,
                               CtWriteBackFormula item) {
        this.trackerContext = trackerContext;
        this.ruleCompiler = ruleCompiler;
        this.item = item;
        // Compilation runs eagerly, so a missing formula or an unknown source commit field throws
        // KDBizException out of this constructor.
        this.compile();
    }
    /**
     * The boolean argument is never read: this overload always compiles only the condition and the
     * formula. It skips compileSrcCommitField, so sourceField, sourceEntityKey, the scale getters,
     * writeBackExecuter and valueTypeConvert are left unset.
     */
    public CtWRuleItemCompiler(CtBFTrackerContext trackerContext, CtWRuleCompiler ruleCompiler, CtWriteBackFormula item, boolean isAfterPrepareProperty) {
        this.trackerContext = trackerContext;
        this.ruleCompiler = ruleCompiler;
        this.item = item;
        this.afterPreparePropertyCompile();
    }

    /**
     * @return 反写条目配置
     */
    public CtWriteBackFormula getItem() {
        return item;
    }

    public Long getItemId(){
            return item.getId();
    }
    /************ 外部接口方法 ************/

    /**
     * @return 目标关联单据定义
     */
    public String getTargetEntityKey() {
        return targetEntityKey;
    }
    /**
     * @return 目标单据关联字段
     */
    public Map<String, IDataEntityProperty> getTargetFields() {
        return targetFields;
    }
    /**
     * @return 源单反写字段实体定义
     */
    public String getSourceEntityKey() {
        return this.sourceEntityKey;
    }
    /**
     * @return 源单反写字段配置
     */
    public DynamicProperty getSourceField() {
        return sourceField;
    }
    /**
     * @return 反写字段计算精度
     */
    public ICtGetValueMode getScaleGetHandler() {
        return scaleGetHandler;
    }

    public boolean isCancelByPlug() {
        return cancelByPlug;
    }

    public void setCancelByPlug(boolean cancelByPlug) {
        this.cancelByPlug = cancelByPlug;
    }

    public ICtGetValueMode getGridFilterExecuter() {
        return gridFilterExecuter;
    }

    public void setGridFilterExecuter(ICtGetValueMode gridFilterExecuter) {
        this.gridFilterExecuter = gridFilterExecuter;
    }

    public ICtGetValueMode getExpressionExecuter() {
        return expressionExecuter;
    }

    public void setExpressionExecuter(ICtGetValueMode expressionExecuter) {
        this.expressionExecuter = expressionExecuter;
    }

    public ICtGetValueMode getFormulaExecuter() {
        return formulaExecuter;
    }

    public void setFormulaExecuter(ICtGetValueMode formulaExecuter) {
        this.formulaExecuter = formulaExecuter;
    }

    public ICtGetValueMode getCoverValExecuter() {
        return coverValExecuter;
    }

    public void setCoverValExecuter(ICtGetValueMode coverValExecuter) {
        this.coverValExecuter = coverValExecuter;
    }

    /**
     * 判断是否满足本条目反写条件
     * @param rowDataModel 反写规则对应的目标单据行数据
     * @return 过滤条件和表达式都成立为true，否则为false
     */
    public boolean checkWriteCondition(RowDataModel rowDataModel){
        // Both getters must return Boolean. Because && short-circuits, the expression is evaluated
        // only when the grid filter is true.
        return (Boolean) this.gridFilterExecuter.getValue(rowDataModel) && (Boolean) this.expressionExecuter.getValue(rowDataModel);
    }
    /**
     * In Cover mode formulaExecuter is the constant 0, so this returns 0. Otherwise the result
     * goes through String.valueOf, so an Integer 5 becomes BigDecimal 5, while a non-numeric text
     * becomes a KDBizException naming the rule id and the formula text.
     */
    public BigDecimal calcFormula (RowDataModel rowDataModel){
        CtReplaceVerValue replaceVerValue = getReplaceVerValue();
        try{
            Object calcValue = this.formulaExecuter.getValue(rowDataModel,replaceVerValue);
            // A null or blank result counts as zero rather than failing the BigDecimal parse.
            if (StringUtils.isBlank(calcValue)) {
                return BigDecimal.ZERO;
            }
            BigDecimal value = new BigDecimal(String.valueOf(calcValue));
            return value;
        }catch (NumberFormatException e){
            throw new KDBizException(String.format(ResManager.loadKDString("反写规则标识[%1s]，反写公式[%2s]配置不正确，无法解析到有效数据。", "WRuleItemCompiler_3", "bos-mservice-botp", new Object[0]), ruleCompiler.getRule().getId(), formulaExecuter instanceof CtGetFormulaValue ? ((CtGetFormulaValue) formulaExecuter).getFormula() : ""));
        }
    }
    /**
     * Builds a new replacer on every call. For a variable listed in targetCtrlFldKeys it returns
     * the mapped control field's value from the row; for any other variable it returns oldValue
     * unchanged.
     */
    public CtReplaceVerValue getReplaceVerValue() {
        CtReplaceVerValue replaceVerValue = new CtReplaceVerValue() {
            @Override
            public Object replace(RowDataModel rowDataModel, String var, Object oldValue) {
                Object value = oldValue;
                String ctrlFldKey = targetCtrlFldKeys.get(var);
                DynamicObject activeRow = (DynamicObject) rowDataModel.getActiveRow();
                if (ctrlFldKey != null) {
                    // The control field is read only when the active row's entity type actually
                    // has that property; otherwise the original variable value is kept.
                    if (activeRow.getDataEntityType().getProperties().containsKey(ctrlFldKey)) {
                        value = rowDataModel.getValue(targetCtrlFldKeys.get(var));
                    }
                }
                return value;
            }
        };
        return replaceVerValue;
    }

    /**
     * 计算覆盖方式下写入源单的值
     */
    public Object calcCoverVal(RowDataModel rowDataModel) {
        // In accumulate mode coverValExecuter is the constant null, so this returns null.
        Object value = this.coverValExecuter.getValue(rowDataModel);
        return value;
    }

    /**
     * The row-specific scale wins, for example the value of x.amtprecision for an amount field
     * controlled by x. When that comes back null, the field's declared scale is used. Cover items
     * and non-decimal fields get the constant 10 from scaleGetHandler. Both getters must yield
     * Integer values.
     */
    public int calcScale(RowDataModel rowDataModel) {
        Object scale = this.scaleGetHandler.getValue(rowDataModel);
        if(scale != null) {
            return (Integer) scale;
        }else{
            return (Integer)this.defScaleGetHandler.getValue(rowDataModel);
        }
    }

    /**
     * 执行反写。反写要按计算精度指定进行四舍五入，需要传入系统记录的精度要求scale
     * @param rowDataModel 当前行的行数据对象
     * @param wsRow 当前行的反写记录数据
     */
    @Deprecated
    public synchronized void doWriteBack(RowDataModel rowDataModel,CtWSRow wsRow){
        // Passes the raw accumulated and cover values from wsRow together with the source commit
        // field key, rather than the context and this item.
        int scale = calcScale(rowDataModel);
        this.writeBackExecuter.doWriteBack(rowDataModel,
                item.getSourceCommitFieldKey(), wsRow.getVal(), wsRow.getCVal(), scale);

    }
    /**
     * Synchronized on this item compiler, so concurrent write-backs through the same item run one
     * at a time.
     */
    public synchronized void doWriteBack(CtWriteBackContext writebackContext, RowDataModel rowDataModel,CtWSRow wsRow){
        int scale = calcScale(rowDataModel);
        this.writeBackExecuter.doWriteBack(writebackContext, this, rowDataModel, wsRow, scale);

    }
    /************ 元数据解析处理 ************/

    /**
     * 做基础校验和解析处理
     */
    private void compile(){
        // The condition and formula steps fill targetFields, which the entity-depth loop below
        // needs, so they must run before it.
        this.compileCondition();
        this.compileFormula();
        this.compileSrcCommitField();
        //目标单据的分录定义
        EntityType e1 = this.trackerContext.getTargetMainType();
        for (IDataEntityProperty property : this.targetFields.values()) {
            EntityType e2 = (EntityType) property.getParent();
            //取层级更深的一个，层级相同保留先前的
            e1 = this.compareEntity(e1, e2);
        }
        //取层级最深的作为目标分录
        this.targetEntityKey = e1.getName();

    }


    private void afterPreparePropertyCompile(){
        this.compileCondition();
        this.compileFormula();
        //目标单据的分录定义
        EntityType e1 = this.trackerContext.getTargetMainType();
        for (IDataEntityProperty property : this.targetFields.values()) {
            EntityType e2 = (EntityType) property.getParent();
            //取层级更深的一个，层级相同保留先前的
            e1 = this.compareEntity(e1, e2);
        }
        //取层级最深的作为目标分录
        this.targetEntityKey = e1.getName();

    }
    /**处理item的筛选条件相关字段*/
    private void compileCondition(){
        // With no condition at all, both checks always pass.
        if(item.getCondition() == null){
            //条件为空
            this.gridFilterExecuter = new CtGetConstValue(Boolean.TRUE);
            this.expressionExecuter = new CtGetConstValue(Boolean.TRUE);
        }else{
            BillEntityType mainType = this.trackerContext.getTargetMainType();
            String gridFilterString = "";
            String expression = item.getCondition().getExpression();
            FilterCondition filterCondition = item.getCondition().getFilterCondition();
            // A filter condition with no filter rows is treated the same as having no filter.
            if(filterCondition == null || filterCondition.getFilterRow().size() == 0){
                this.gridFilterExecuter = new CtGetConstValue(Boolean.TRUE);
            }else{
                FilterBuilder filterBuilder = new FilterBuilder(mainType, item.getCondition().getFilterCondition());
                String[] filterScripts = filterBuilder.buildFilterScript();
                // Only the first script returned by buildFilterScript is used for the row filter.
                gridFilterString = filterScripts[0];
                if(StringUtils.isBlank(gridFilterString)){
                    this.gridFilterExecuter = new CtGetConstValue(Boolean.TRUE);
                }else{
                    this.gridFilterExecuter = new CtGetFormulaValue(mainType, gridFilterString, this.trackerContext.getFuncLib());
                }
            }
            if(StringUtils.isBlank(expression)){
                this.expressionExecuter = new CtGetConstValue(Boolean.TRUE);
            }else{
                this.expressionExecuter = new CtGetFormulaValue(mainType, expression, this.trackerContext.getFuncLib());
            }
        }
        //收集的目标单据参与运算的字段
        this.addTargetField(this.gridFilterExecuter.getVars());
        this.addTargetField(this.expressionExecuter.getVars());
    }

    private void compileFormula() {
        // A formula with a non-blank expression is mandatory; otherwise the error names the rule.
        if(item.getFormula() == null || StringUtils.isBlank(item.getFormula().getExpression())) {
            throw new KDBizException(String.format(ResManager.loadKDString("反写规则[%s]没有配置反写值计算公式", "WRuleItemCompiler_0", "bos-mservice-botp", new Object[0]), ruleCompiler.getRule().getName().toString()));
        }
        BillEntityType mainType = this.trackerContext.getTargetMainType();
        Map<String, DynamicProperty> allCtrlFldKeys = new HashMap<>();
        // Gathers the control-field properties of every link entry on the target bill, keyed by
        // field name.
        for (EntityType entityType : mainType.getAllEntities().values()) {
            if (entityType instanceof LinkEntryType) {
                LinkEntryType linkEntryType = (LinkEntryType) entityType;
                allCtrlFldKeys.putAll(linkEntryType.getCtrlFieldProps());
            }

        }
        ICtGetValueMode valueModel = null;
        // Cleared so that a recompile does not keep mappings from an earlier formula.
        targetCtrlFldKeys.clear();

        String formula = item.getFormula().getExpression().trim();
        // When the whole formula is a single property name, a direct field getter is used. If that
        // field has a link-entry control field, the control field is read instead.
        IDataEntityProperty formulaProp = mainType.findProperty(formula);
        if(formulaProp != null){
            String fldKey = formula;
            if (allCtrlFldKeys.containsKey(formulaProp.getName())){
                fldKey = allCtrlFldKeys.get(fldKey).getName();
            }
            valueModel = new CtGetFieldValue(mainType, fldKey);
        }else{
            // Otherwise the formula text is parsed. Each variable whose field has a control field
            // is recorded for replacement at calcFormula time, and the first mapping for a
            // variable string wins.
            valueModel = new CtGetFormulaValue(this.trackerContext.getTargetMainType(), formula, this.trackerContext.getFuncLib());
            for (CtFieldVariable var : valueModel.getVars()) {
                String varString = var.getVar();
                String fldKey = var.getFieldProp().getName();
                DynamicProperty dynamicProperty = allCtrlFldKeys.get(fldKey);
                if (dynamicProperty != null && !targetCtrlFldKeys.containsKey(varString)) {
                    targetCtrlFldKeys.put(varString, dynamicProperty.getName());
                }
            }
        }

        addTargetField(valueModel.getVars());
        //覆盖方式：写入值由覆盖值执行对象计算
        if(item.getWriteBackType() == CtWriteBackType.Cover) {
            // Cover mode writes the computed value itself, so the accumulating formula yields 0
            // and the cover getter carries the value.
            this.formulaExecuter = new CtGetConstValue(BigDecimal.ZERO);
            this.coverValExecuter = valueModel;
        }else{
        //默认为累计模式
            this.formulaExecuter = valueModel;
            // Accumulate mode is used for every type other than Cover, so no cover value is
            // produced.
            this.coverValExecuter = new CtGetConstValue(null);
        }
    }

    /**处理源单反写字段的处理*/
	private void compileSrcCommitField(){

        // The source field is looked up on the rule's source bill, not on the tracker's target
        // bill.
        BillEntityType mainType = this.ruleCompiler.getSourceMainType();

        this.sourceField = (DynamicProperty) mainType.findProperty(this.item.getSourceCommitFieldKey());
        if(this.sourceField == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("反写规则[%1$s]配置错误：在源单[%2$s]上，找不到反写字段[%3$s]", "WRuleItemCompiler_2", "bos-mservice-botp", new Object[0]), this.ruleCompiler.getRule().getName().toString(), this.ruleCompiler.getSourceMainType().getDisplayName().toString(),this.item.getSourceCommitFieldKey()));
        }
        // The source entity is the entity that directly owns the commit field, such as an entry.
        this.sourceEntityKey = this.sourceField.getParent().getName();
        // Cover items, and any source field that is not a DecimalProp, get the constant scale 10
        // with no default getter.
        if(item.getWriteBackType() == CtWriteBackType.Cover) {
            this.scaleGetHandler = new CtGetConstValue(10);
        }else if (!(this.sourceField instanceof DecimalProp)) {
            this.scaleGetHandler = new CtGetConstValue(10);
        } else {
            DecimalProp decimalProp = (DecimalProp) this.sourceField;
            defScaleGetHandler = new CtGetConstValue(decimalProp.getScale());
            // Without a control property the declared scale is fixed. With one, the scale is read
            // per row from a sub-property of the control field: x.priceprecision for price,
            // x.amtprecision for amount and x.precision for quantity.
            if (StringUtils.isBlank(decimalProp.getControlPropName())) {
                this.scaleGetHandler = new CtGetConstValue(decimalProp.getScale());
            } else if (this.sourceField instanceof PriceProp) {
                String scalePropName = new StringBuilder().append(decimalProp.getControlPropName()).append(".").append("priceprecision").toString();
                this.scaleGetHandler = new CtGetFieldValue(mainType, scalePropName);
            } else if (this.sourceField instanceof AmountProp) {
                String scalePropName = new StringBuilder().append(decimalProp.getControlPropName()).append(".").append("amtprecision").toString();
                this.scaleGetHandler = new CtGetFieldValue(mainType, scalePropName);
            } else if (this.sourceField instanceof QtyProp) {
                String scalePropName = new StringBuilder().append(decimalProp.getControlPropName()).append(".").append("precision").toString();
                this.scaleGetHandler = new CtGetFieldValue(mainType, scalePropName);
            } else {
                this.scaleGetHandler = new CtGetConstValue(decimalProp.getScale());
            }
        }
        // The converter must be created before it is handed to the executer, which is why
        // createSrcFldTypeConvert runs between creating the executer and setting the converter.
        this.writeBackExecuter = ICtWriteBack.create(item.getWriteBackType());
        Class<?> fldValType = this.sourceField.getPropertyType();
        createSrcFldTypeConvert();
        this.writeBackExecuter.setFieldValueType(fldValType);
        this.writeBackExecuter.setFieldValueTypeConvert(this.valueTypeConvert);
    }

    /**
     * isAssignableFrom(Long.class) also matches supertypes, so a field typed Number or Object
     * takes the Long branch. The non-Cover numeric branches cast the incoming value to BigDecimal.
     */
    private void createSrcFldTypeConvert() {
        Class<?> fieldValueType = sourceField.getPropertyType();
	    if(item.getWriteBackType() == CtWriteBackType.Cover){
            this.valueTypeConvert = new CtFieldValueTypeConvert() {
                @Override
                public Object convert(Object value, Class<?> fldValType) {
                    return CtFieldValueTypeConvert.super.convert(value, fldValType);
                }
            };
        } else if (fieldValueType.isAssignableFrom(Long.class)) {
            this.valueTypeConvert = new CtFieldValueTypeConvert(){
                @Override
                public Object convert(Object value, Class<?> fldValType) {
                    // longValue drops the fraction, so 12.7 is written as 12; intValue below
                    // behaves the same way.
                    Long newValue = ((BigDecimal) value).longValue();
                    return newValue;
                }
            };
        } else if (fieldValueType.isAssignableFrom(Integer.class)) {
            this.valueTypeConvert = new CtFieldValueTypeConvert(){
                @Override
                public Object convert(Object value, Class<?> fldValType) {
                    Integer newValue = ((BigDecimal) value).intValue();
                    return newValue;
                }
            };
        } else if (fieldValueType.isAssignableFrom(BigDecimal.class)) {
            this.valueTypeConvert = new CtFieldValueTypeConvert(){
                @Override
                public Object convert(Object value, Class<?> fldValType) {
                    return value;
                }
            };
        } else {
            this.valueTypeConvert = new CtFieldValueTypeConvert(){
                @Override
                public Object convert(Object value, Class<?> fldValType) {
                    return CtFieldValueTypeConvert.super.convert(value, fldValType);
                }
            };
        }
    }

    /**
     * A null side yields the other, a deeper level wins, and on equal levels the first argument is
     * kept.
     */
    private EntityType compareEntity(EntityType e1, EntityType e2) {
        if(e1 == null){
            return e2;
        }
        if(e2 == null){
            return  e1;
        }
        int l1 = getEntityLevel(e1);
        int l2 = getEntityLevel(e2);
        if(l1 > l2){
            return e1;
        }else if(l2 > l1){
            return e2;
        }else{
            //层级相同，保留第一个
            return e1;
        }

    }

    /**
     * 返回实体对象所在层级，单头为1、分录为2、子分录为3，关联分录为上一层级加1，其他为99
     */
    private int getEntityLevel(EntityType e1) {
        // A null entity gets level -1, below every real level.
        if(e1 == null){
            return -1;
        }
        // Checked before the sub-entry and entry tests. A link entry under an entry gets 3, and
        // one under the main entity gets 2.
        if(e1 instanceof LinkEntryType){

            //这个要递归的去查找上一层的
            int parentLevel = getEntityLevel((EntityType) e1.getParent());
            return parentLevel + 1;
        }
        if(e1 instanceof SubEntryType){
            return 3;
        }else if(e1 instanceof EntryType){
            return 2;
        }else if(e1 instanceof MainEntityType){
            return 1;
        }else{
            // Any other entity type gets 99, so it wins every depth comparison.
            return 99;
        }
    }

    /**
     * The first property seen for a field name is kept; later duplicates are ignored.
     */
    private void addTargetField(List<CtFieldVariable> vars) {
        for (CtFieldVariable var : vars) {
            if(!this.targetFields.containsKey(var.getFieldProp().getName())){
                this.targetFields.put(var.getFieldProp().getName(), var.getFieldProp());
            }
        }
    }
}
