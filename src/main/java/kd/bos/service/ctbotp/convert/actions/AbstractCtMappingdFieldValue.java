/*
 * Template for mapping one field onto a batch of target entities. Callers fill the state with
 * setArgs, pick a mode with setBatchPreCall and then run prepBillAndCalc. For each target,
 * prepBillAndCalc asks the subclass to check and to supply the source rows, then either
 * pre-registers requests with the batch request manager or computes the mapped value and writes it
 * into the target. Subclasses provide the check, the source rows and the handling of non-business
 * exceptions.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;

public abstract class AbstractCtMappingdFieldValue {

    /**
     * Used only to log failures inside batchPreCall.
     */
    private static final Log log = LogFactory.getLog(AbstractCtMappingdFieldValue.class);

    /**
     * 目标的商务对象
     */
    protected CtExtendedDataEntity[] targetExtDataEntitys;
    /**
     * 字段映射
     */
    protected ICtMappingField mappingField;

    /**
     * 上游的字段属性
     */
    protected Map<String, DynamicProperty> srcFldPropertys;

    /**
     * 字段批处理管理器
     */
    protected CtBatchRequestManager batchRequestManager;

    /**
     * 在批处理前调方法
     */
    protected boolean isBatchPreCall;

    /**
     * 转换的上下文
     */
    protected CtConvertContext context;

    /**
     * 依赖的实体集合
     */
    protected CtDependEntityMap entityMap;

    /**
     * Passed only to calcAndMappingValue in normal mode; the pre-call mode does not use it.
     */
    protected Map<String, BaseDataPropInfo> baseDataPropInfoMap;

    public Map<String, BaseDataPropInfo> getBaseDataPropInfoMap() {
        return baseDataPropInfoMap;
    }

    public void setBaseDataPropInfoMap(Map<String, BaseDataPropInfo> baseDataPropInfoMap) {
        this.baseDataPropInfoMap = baseDataPropInfoMap;
    }

    /**
     * 基础的参数
     *
     * @param targetExtDataEntitys
     * @param mappingField
     * @param srcFldPropertys
     * @param batchRequestManager
     * @param context
     * @param entityMap
     */
    protected void setArgs(CtExtendedDataEntity[] targetExtDataEntitys,
                           ICtMappingField mappingField,
                           Map<String, DynamicProperty> srcFldPropertys,
                           CtBatchRequestManager batchRequestManager,
                           CtConvertContext context,
                           CtDependEntityMap entityMap, Map<String, BaseDataPropInfo> baseDataPropInfoMap) {
        // Every field is overwritten on each call, and nothing is checked for null here.
        this.targetExtDataEntitys = targetExtDataEntitys;
        this.mappingField = mappingField;
        this.srcFldPropertys = srcFldPropertys;
        this.batchRequestManager = batchRequestManager;
        this.context = context;
        this.entityMap = entityMap;
        this.baseDataPropInfoMap = baseDataPropInfoMap;
    }

    /**
     * @param batchPreCall 是否只做批处理前的预调用
     * @return 当前对象
     */
    protected AbstractCtMappingdFieldValue setBatchPreCall(boolean batchPreCall) {
        this.isBatchPreCall = batchPreCall;
        // Returns this so the mode can be chained before prepBillAndCalc.
        return this;
    }

    /**
     * 在子类中实现
     *
     * @return 目标单据对应的上游数据行
     */
    protected abstract Object getSourceRows(CtExtendedDataEntity extDataEntity);

    /**
     * 设置值
     */
    protected void prepBillAndCalc() {
        for (CtExtendedDataEntity extDataEntity : this.targetExtDataEntitys) {
            // checkBeforeCalc takes no entity, so its answer depends only on instance state; a
            // false skips this entity without stopping the loop.
            boolean checkResult = checkBeforeCalc();
            if (!checkResult) {
                //校验不通过，处理下一个
                continue;
            }

            //获取
            Object sourceRows = getSourceRows(extDataEntity);
            if (sourceRows == null) { //没有上游数据行，跳过
                continue;
            }

            try {
                //在这里先调用，获取应该的结果
                if (this.isBatchPreCall) {
                    // A false result in pre-call mode ends the whole loop, so later targets get no
                    // pre-call. batchPreCall returns false for convert types other than
                    // ByCondition and Formula and after any exception, so in those cases the loop
                    // stops at the first target with source rows.
                    boolean isPre = batchPreCall(this.srcFldPropertys, sourceRows, extDataEntity);
                    if (!isPre) {
                        break;
                    }
                } else {
                    calcAndMaping(this.baseDataPropInfoMap, this.srcFldPropertys, sourceRows, extDataEntity);
                }
            } catch (KDBizException ce) {
                // Business exceptions pass straight up and abort the remaining targets; any other
                // exception goes to the subclass's doException, and the loop then moves to the
                // next target unless doException throws.
                throw ce;
            } catch (Exception ex) {
                doException(ex);
            }

        }
    }

    /**
     * 计算前校验
     *
     * @return true-允许计算，false阻断计算
     */
    protected abstract boolean checkBeforeCalc();

    /**
     * @param ex 计算时出现的异常
     */
    protected abstract void doException(Exception ex);


    /**
     * 预处理
     *
     * @param srcFldPropertys
     * @param sourceRows
     * @param extDataEntity
     * @return
     */
    private boolean batchPreCall(Map<String, DynamicProperty> srcFldPropertys,
                                 Object sourceRows,
                                 CtExtendedDataEntity extDataEntity) {
        try {
            //只有按条件或公式转换的字段才预处理
            CtFieldMapItem fieldMapItem = this.mappingField.getFieldMap();
            // For example, a field mapped by Formula goes on to the mapping's own batchPreCall,
            // while any other convert type except ByCondition returns false at once.
            if (fieldMapItem.getCtFieldConvertType() != CtFieldConvertType.ByCondition &&
                    fieldMapItem.getCtFieldConvertType() != CtFieldConvertType.Formula) {
                return false;
            }

            // The cast assumes the subclass returned a List of DynamicObject; the pre-call
            // receives the target's getDataEntity(), while normal mapping receives
            // getCtDataEntity().
            return this.mappingField.batchPreCall(srcFldPropertys, (List<DynamicObject>) sourceRows, extDataEntity.getDataEntity(), this.batchRequestManager);
        } catch (Exception ex) {
            // Errors here, a failed cast included, are only logged and turn into a false result.
            log.error(ex);
        }
        return false;
    }

    /**
     * 计算值并映射
     *
     * @param srcFldPropertys
     * @param sourceRows
     * @param extDataEntity
     */
    private void calcAndMaping(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> srcFldPropertys,
                               Object sourceRows,
                               CtExtendedDataEntity extDataEntity) {
        // A source-rows object that is not a List makes this cast throw, and prepBillAndCalc
        // routes that exception to doException.
        this.mappingField.calcAndMappingValue(baseDataPropInfoMap, srcFldPropertys, (List<DynamicObject>) sourceRows, extDataEntity.getCtDataEntity(), this.batchRequestManager);
    }
}
