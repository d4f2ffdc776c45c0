/*
 * Supplies the source rows for a field mapping that depends on another entity, and plugs into the
 * base class's value calculation. The constructor hands all inputs to setArgs, and no check before
 * calculation ever blocks the work. Any calculation failure becomes a business exception carrying
 * a localized message. Source rows are read from each target extended entity through the join
 * source keys held by the dependency entity map.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;

/**
 *
 * 取值过程：
 * 1、首先找到依赖源数据对象，根据依赖源单据和本单据关联关系设置关联，如表头和表体、表头和表头等；
 * 2、根据字段映射依赖实体字段，优先从单据转换结果中获取，有则取最近的转换结果，否则取单据上的值；
 *
 *
 */
public class CtMappingDependFieldValue extends AbstractCtMappingdFieldValue {

    private static final Log log = LogFactory.getLog(CtMappingDependFieldValue.class);

    /**
     * All arguments go straight to setArgs. entityMap must not be null here, because getSourceRows
     * dereferences it for every target entity.
     */
    public CtMappingDependFieldValue(CtExtendedDataEntity[] targetExtDataEntitys, ICtMappingField mappingField,
                                     Map<String, DynamicProperty> srcFldPropertys, CtBatchRequestManager batchRequestManager,
                                     CtConvertContext context, CtDependEntityMap entityMap, Map<String, BaseDataPropInfo> baseDataPropInfoMap) {
        setArgs(targetExtDataEntitys, mappingField, srcFldPropertys, batchRequestManager, context, entityMap, baseDataPropInfoMap);
    }

    /**
     * Always true, so no precondition ever stops the value calculation for this mapping.
     */
    @Override
    public boolean checkBeforeCalc() {
        return true;
    }

    /**
     * Always throws, so it never returns normally. The KDBizException carries error code
     * MappingDependFieldAction.calcAndMappingValue. The message ends with the exception's message,
     * or with the exception itself when that message is null.
     */
    @Override
    public void doException(Exception e) {
        log.error("字段-【%s(%s)】取值出错，请检查转换规则-字段映射", e);
        String errMsg = String.format(ResManager.loadKDString("字段-【%1$s(%2$s)】取值出错，请检查转换规则-字段映射：%3$s",
                "MappingDependFieldAction_0", "bos-mservice-botp"),
                mappingField.getTargetFieldProp().getName(), mappingField.getTargetFieldProp().getName(), e.getMessage() == null ? e : e.getMessage());
        throw new KDBizException(e, new ErrorCode("MappingDependFieldAction.calcAndMappingValue", errMsg));
    }

    /**
     * 获取需要变换的行对象
     */
    @Override
    public Object getSourceRows(CtExtendedDataEntity extDataEntity) {
        // The join key list on the dependency map decides which related source rows are read from
        // each target entity. CtMappingFieldValue instead reads the fixed ConvertSource value.
        Object sourceRows = extDataEntity.getValue(entityMap.getJoinSourceEntityKeys());
        return sourceRows;
    }


}
