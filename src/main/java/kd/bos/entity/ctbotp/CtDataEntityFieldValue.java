/*
 * Holds a field value in one of several slots. Each static factory fills exactly one slot and
 * leaves the others null, so a reader tells the kind of value by which slot is set.
 */
package kd.bos.entity.ctbotp;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Value of a CtDataEntityField: plain text, basedata, list of basedata, flex, item class,
 * key-value pairs or attachments.
 */
@Getter
@Setter
public class CtDataEntityFieldValue {
    /**
     * This is the plain text slot. Basedata, flex and item class values built by the factories
     * leave it null.
     */
    private String value;
    private CtDataBaseDataValue baseDataValue;
    private List<CtDataBaseDataValue> baseDataValueList;
    private CtDataFlexValue flexValue;
    private CtDataItemClassValue itemClassValue;
    /**
     * Key-value pairs and attachments have no factory here, so they are filled only through their
     * setters.
     */
    private List<CtDataKeyValueValue> keyValues;
    private CtDataAttachmentFieldValue attachmentFieldValue;

    public static CtDataEntityFieldValue CreateSimpleValue(String value) {
        CtDataEntityFieldValue fieldValue = new CtDataEntityFieldValue();
        fieldValue.setValue(value);
        return fieldValue;
    }

    public static CtDataEntityFieldValue CreateBaseDataValue(CtDataBaseDataValue value) {
        CtDataEntityFieldValue fieldValue = new CtDataEntityFieldValue();
        fieldValue.setBaseDataValue(value);
        return fieldValue;
    }

    /**
     * The list is stored as given and not copied, so later changes to the caller's list show in
     * this value.
     */
    public static CtDataEntityFieldValue CreateBaseDataListValue(List<CtDataBaseDataValue> values) {
        CtDataEntityFieldValue fieldValue = new CtDataEntityFieldValue();
        fieldValue.setBaseDataValueList(values);
        return fieldValue;
    }

    public static CtDataEntityFieldValue CreateFlexValue(CtDataFlexValue value) {
        CtDataEntityFieldValue fieldValue = new CtDataEntityFieldValue();
        fieldValue.setFlexValue(value);
        return fieldValue;
    }

    public static CtDataEntityFieldValue CreateItemClassValue(CtDataItemClassValue value) {
        CtDataEntityFieldValue fieldValue = new CtDataEntityFieldValue();
        fieldValue.setItemClassValue(value);
        return fieldValue;
    }
}
