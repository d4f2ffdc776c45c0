/*
 * Maps a multi-select base data field in two stages. calcAndMappingValue leaves the row alone: it
 * packages the incoming base data list, this mapper, the row and its bill id into a request and
 * queues it on the batch manager. setMulBasedataPropValue fills the row's sub-entry collection,
 * adding one sub-row per key in the fbasedataid_id column. It accepts null, a row collection, a
 * key collection or a single key. Every target accessor derives from targetFieldProp, so
 * initialize must have set it first.
 */
package kd.bos.service.ctbotp.save.mapping;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.DynamicObjectUtil;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveMulBasedataFieldSetValueRequest;

import org.apache.commons.collections.CollectionUtils;

public class CtSaveMappingMulBasedataField extends CtSaveMappingField {

	/**
	 * Returns null in every case.
	 */
	public MulBasedataProp getSrcMulBasedataProp() {
		
		return null;
	}
		
	public MulBasedataProp getTargetMulBasedataProp() {
        // The cast relies on create() building this class only for MulBasedataProp targets.
        return (MulBasedataProp) this.targetFieldProp;
    }

    public DynamicObjectType getTargetSubEntryType() {
        return this.getTargetMulBasedataProp().getDynamicCollectionItemPropertyType();
    }

    /**
     * Each sub-entry row keeps its base data under the fixed key fbasedataid.
     */
    public BasedataProp getTargetSubBasedataProp() {
        return (BasedataProp) this.getTargetSubEntryType().getProperties().get("fbasedataid");
    }

	@Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {

        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);

        this.ctDataEntityField = ctDataEntityField;
    }

   
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // A missing value or an empty base data list queues nothing.
        if (value == null || CollectionUtils.isEmpty(value.getBaseDataValueList())) {
            return;
        }

        CtSaveMulBasedataFieldSetValueRequest setValueRequest = new CtSaveMulBasedataFieldSetValueRequest();
        // The request carries this mapper as well as the row, so setMulBasedataPropValue is
        // reachable from it.
        setValueRequest.setMappingField(this);
        setValueRequest.setTargetFieldProp(getTargetFieldProp());
        setValueRequest.setActiveRow(activeRow);
        setValueRequest.setCtDataBaseDataInfos(value.getBaseDataValueList());
        setValueRequest.setCtDataEntityField(ctDataEntityField);
        setValueRequest.setTargetBillId(DynamicObjectUtil.getBillIdByDynamic(activeRow));

        batchRequestManager.getBatchMulBasedata().getRequests().add(setValueRequest);
    }

    public void setMulBasedataPropValue(DynamicObject activeRow, Object newValue) {
        DynamicObjectType subEntryType = this.getTargetSubEntryType();
        BasedataProp bdProp = this.getTargetSubBasedataProp();

        // New sub-rows are appended to the collection already on the row; only a null value clears
        // it, so repeated calls accumulate entries.
        DynamicObjectCollection targetRows = (DynamicObjectCollection) this.getTargetMulBasedataProp().getValue(activeRow);

        if (null == newValue) {
            targetRows.clear();
        } else if (newValue instanceof DynamicObjectCollection) {
            // For a row collection only fbasedataid_id is copied, without key conversion, empty
            // check or duplicate check.
            DynamicObjectCollection srcRows = (DynamicObjectCollection) newValue;
            for (DynamicObject srcRow : srcRows) {
                DynamicObject targetRow = new DynamicObject(subEntryType);
                targetRow.set("fbasedataid_id", srcRow.get("fbasedataid_id"));
                targetRows.add(targetRow);
            }
        } else if (newValue instanceof Collection) {

            Collection<?> idList = (Collection) newValue;
            // Keys are converted to the base data key type before the duplicate test, so two
            // inputs converting to the same key add one sub-row. The set covers only this call,
            // not sub-rows already present. Keys for which compareValue returns true are skipped.
            Set<Object> idSet = new HashSet(idList.size());

            for (Object id : idList) {
                Object pkValue = bdProp.convertPKValueType(bdProp.getDynamicComplexPropertyType(), id);

                if (!bdProp.getValueComparator().compareValue(pkValue)) {
                    if (idSet.add(pkValue)) {
                        DynamicObject targetRow = new DynamicObject(subEntryType);
                        targetRow.set("fbasedataid_id", pkValue);
                        targetRows.add(targetRow);
                    }
                }
            }
        } else {
            // Any other object is treated as a single key: it is converted, and a sub-row is added
            // unless compareValue returns true.
            Object pkValue = bdProp.convertPKValueType(bdProp.getDynamicComplexPropertyType(), newValue);

            if (!bdProp.getValueComparator().compareValue(pkValue)) {
                DynamicObject row = new DynamicObject(subEntryType);
                row.set("fbasedataid_id", pkValue);
                targetRows.add(row);
            }
        }

    }
}
