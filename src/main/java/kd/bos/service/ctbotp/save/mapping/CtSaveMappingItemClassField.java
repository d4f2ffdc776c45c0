/*
 * Maps a multi-category base data field without writing to the row itself. calcAndMappingValue
 * checks the incoming item-class value and builds a CtSaveOrgSeprFieldSetValueRequest carrying the
 * base data key, number, key property and entity number. It then queues that request on the batch
 * request manager's org-separated batch. initialize must run first, because the request reads the
 * target property and ctDataEntityField. calcMapValue returns null, so this mapper yields no
 * direct value.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataItemClassValue;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.DynamicObjectUtil;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveOrgSeprFieldSetValueRequest;

/**
 * @Description 多类别基础资料字段映射
 *
 */

public class CtSaveMappingItemClassField extends CtSaveMappingBaseDataField {

    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {

        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);

        // Keeps the entity field description on this instance; it is copied into every request
        // queued by calcAndMappingValue.
        this.ctDataEntityField = ctDataEntityField;
    }
    
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // Nothing is queued when the value or its item-class part is missing.
        if (StringUtils.isBlank(value) || value.getItemClassValue() == null) {
            return;
        }
        // Both the key and the number are required; a value carrying only one of them is skipped.
        if (StringUtils.isBlank(value.getItemClassValue().getBaseDataPkVal()) || StringUtils.isBlank(value.getItemClassValue().getBaseDataNumberVal())) {
            return;
        }
 
        CtSaveOrgSeprFieldSetValueRequest request = new CtSaveOrgSeprFieldSetValueRequest();
        request.setTargetFieldProp(getTargetFieldProp());
        request.setActiveRow(activeRow);
        
        
        //获取分录行代表的基础资料类型，未设置类型时不处理
        String itemClassBaseDataTypePropKey = ((ItemClassProp)getTargetFieldProp()).getTypePropName();
        // The cast assumes an ItemClassProp target, which create() guarantees for this class. A
        // row whose type column is blank gets no request.
        String baseEntityNum = activeRow.getString(itemClassBaseDataTypePropKey);
        if (StringUtils.isBlank(baseEntityNum)) {
        	return;
        }
        CtDataItemClassValue itemClassValue = value.getItemClassValue();
        // The key goes through String.valueOf, so a numeric key 1001L becomes "1001". The entity
        // number comes from the incoming value, not from baseEntityNum read above, which only
        // gates the call.
        CtDataBaseDataValue ctDataBaseDataValue = CtDataBaseDataValue.create(String.valueOf(itemClassValue.getBaseDataPkVal()), itemClassValue.getBaseDataNumberVal(),null);
        ctDataBaseDataValue.setBaseDataPkProp(itemClassValue.getBaseDataPkProp());
        ctDataBaseDataValue.setBaseDataPkVal(String.valueOf(itemClassValue.getBaseDataPkVal()));
        ctDataBaseDataValue.setBaseEntityNumber(itemClassValue.getBaseEntityNumber());
        request.setBaseDataInfo(ctDataBaseDataValue);
        request.setTargetBillId(DynamicObjectUtil.getBillIdByDynamic(activeRow));
        request.setCtDataEntityField(ctDataEntityField);
        request.setOrg(false);

        // The request is only collected here; this method never writes to activeRow.
        batchRequestManager.getBatchOrgSepr().getRequests().add(request);
    }

    @Override
    public synchronized Object calcMapValue() {

        // Returns null because the value reaches the row through the queued request, not through a
        // computed result.
        return null;
    }
}
