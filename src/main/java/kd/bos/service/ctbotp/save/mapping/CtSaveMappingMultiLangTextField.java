/*
 * Builds a LocaleString from the incoming key/value pairs and writes it to the target property in
 * a single step. A missing value or an empty pair list leaves the row unchanged.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataKeyValueValue;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.util.CollectionUtils;

public class CtSaveMappingMultiLangTextField extends CtSaveMappingField {

    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {

        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
    }


    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        if (value == null || CollectionUtils.isEmpty(value.getKeyValues())) {
            return;
        }

        LocaleString localeString = new LocaleString();
        // Pairs are put in list order, with each pair's key used as the LocaleString key.
        for (CtDataKeyValueValue ctDataKeyValueValue : value.getKeyValues()) {
            localeString.put(ctDataKeyValueValue.getKey(), ctDataKeyValueValue.getValue());
        }
        // The new LocaleString replaces the property value as a whole, so entries from the row's
        // previous value are not carried over.
        targetFieldProp.setValueFast(activeRow, localeString);
    }
}
