/*
 * Supplies the default source rows for a plain field mapping, reading them from the ConvertSource
 * value of each target extended entity. The constructor passes all inputs to the base class
 * through setArgs. The check before calculation always passes. Any failure is logged and rethrown
 * as a business exception that names the target field. CtMappingFieldAction builds one instance
 * per mapped field and runs its calculation in two passes.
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
 * 1、首先检查字段映射关系，是否可以从转换中获取(字段映射未直接设置关联关系)，如：
 *    1）单据转换结果中包含字段，直接取单据转换结果；如：源单和目标单均含有客户，可以通过 billlist.cust.cust2 进行指定；
 *    2）单据转换结果字段不含有，源单字段包含，直接取源单字段避免重新关联查询，如：tb_billlist.amount.amount或tb_billlist.amountandtax.amountandtax；
 * 2、如果字段映射含有关联关系，则根据关联关系进行取值；
 * 3、如果字段映射为目标字段直接为源单字段，则直接取值，避免重复关联查询；
 * 4、其它情况，根据字段映射按照关联关系及主键关联查询取值；
 *
 */
public class CtMappingFieldValue extends AbstractCtMappingdFieldValue {

    private static final Log log = LogFactory.getLog(CtMappingFieldValue.class);

    /**
     * entityMap may be null here, as CtMappingFieldAction passes it, because getSourceRows never
     * reads it.
     */
    public CtMappingFieldValue(CtExtendedDataEntity[] targetExtDataEntitys, ICtMappingField mappingField,
                               Map<String, DynamicProperty> srcFldPropertys, CtBatchRequestManager batchRequestManager,
                               CtConvertContext context, CtDependEntityMap entityMap, Map<String, BaseDataPropInfo> baseDataPropInfoMap) {
        setArgs(targetExtDataEntitys, mappingField, srcFldPropertys, batchRequestManager, context, entityMap, baseDataPropInfoMap);
    }

    /**
     * Always true, so calculation always proceeds for this mapping.
     */
    @Override
    public boolean checkBeforeCalc() {
        return true;
    }

    /**
     * Always throws, so callers never continue after a failure. The message ends with the
     * exception's message, or with the exception itself when that message is null.
     */
    @Override
    public void doException(Exception e) {
        String errMsg = String.format(ResManager.loadKDString("字段-【%1$s(%2$s)】取值出错，请检查转换规则-字段映射：%3$s",
                "MappingFieldAction_1", "bos-mservice-botp"),
                mappingField.getTargetFieldProp().getName(), mappingField.getTargetFieldProp().getName(), e.getMessage() == null ? e : e.getMessage());
        // The formatted message is logged together with the stack trace before being wrapped under
        // error code MappingFieldAction.calcAndMappingValue.
        log.error(errMsg, e);
        throw new KDBizException(e, new ErrorCode("MappingFieldAction.calcAndMappingValue", errMsg));
    }

    /**
     * 获取需要变换的行对象
     */
    @Override
    public Object getSourceRows(CtExtendedDataEntity extDataEntity) {
        // ConvertSource holds the source rows linked to this target object.
        // CtMergePushResultAction reads the same value as a list to decide which bills are
        // results.
        Object sourceRows = extDataEntity.getValue("ConvertSource");
        return sourceRows;
    }


}
