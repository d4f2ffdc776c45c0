/*
 * Maps a referenced-bill field. calcAndMappingValue turns the incoming text id into the key type
 * of the referenced entity. It then either sets the id and clears the reference on the row, or
 * queues a CtSaveRefBillFieldSetValueRequest on the batch manager. getTargetFieldProp is narrowed
 * to RefBillProp, which create() guarantees for this class.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.DynamicObjectUtil;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveRefBillFieldSetValueRequest;

public class CtSaveMappingRefBillField extends AbstractCtSaveMappingOrgSplitField {

    @Override
    public RefBillProp getTargetFieldProp() {
        return (RefBillProp) super.getTargetFieldProp();
    }

    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {

        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
    }

    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // A missing or blank id leaves the row as it is.
        if (value == null || StringUtils.isBlank(value.getValue())) {
            return;
        }
        String idStr = value.getValue(); 
        
        Object id=null;
        
        // The referenced type is resolved per row, since getComplexType takes the row as input.
        DynamicObjectType refType = (DynamicObjectType)getTargetFieldProp().getComplexType(activeRow);

		// With a Long key, "1001" is parsed to 1001L, and non-numeric text throws
		// NumberFormatException here. Other key types keep the text.
		if (refType.getPrimaryKey() instanceof LongProp) {
			id = Long.parseLong(idStr);
		}else{
			id = idStr;
		}
		
        if (null != refType && value != null) {
            id = getTargetFieldProp().convertPKValueType(refType, id);
        }
		// When compareValue returns true for the converted id, only the id column is written and
		// the reference object is set to null; no request is queued.
		if (getTargetFieldProp().getValueComparator().compareValue(id)) {
			getTargetFieldProp().getRefIdProp().setValueFast(activeRow, id);
			getTargetFieldProp().setValueFast(activeRow, null);

			return;
		}

        CtSaveRefBillFieldSetValueRequest setValueRequest = new CtSaveRefBillFieldSetValueRequest();
        setValueRequest.setSrcOrg_GetHandler(null);
        setValueRequest.setTargetFieldProp(getTargetFieldProp());
        setValueRequest.setActiveRow(activeRow);
        setValueRequest.setSourceRefId(id);
        setValueRequest.setTargetBillId(DynamicObjectUtil.getBillIdByDynamic(activeRow));

        // The referenced bill is not loaded here; the queued request carries the id, row and bill
        // id.
        batchRequestManager.getBatchRefBill().getRequests().add(setValueRequest);
    }

}
