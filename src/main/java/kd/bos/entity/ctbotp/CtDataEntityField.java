package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A field of a CtDataEntity: name, property kind, entity path, basedata entity and value.
 * A mapping keeps one instance as its target description and writes copies into the rows.
 */
@Getter
@Setter
@NoArgsConstructor
public class CtDataEntityField {
    private String name;
    /** Simple name of the target property class, e.g. "TextProp". */
    private String type;
    private String entityKeys;
    private String baseDataNumber;
    private String valueType;
    private String masterIdType;
    private CtDataEntityFieldValue value;

    public CtDataEntityField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public CtDataEntityField(String name, String type, String entityKeys) {
        this(name, type);
        this.entityKeys = entityKeys;
    }

    /** The target field of a field map item; the item holds the full class name of its property. */
    public CtDataEntityField(CtFieldMapItem item) {
        this(item.getTargetFieldKey(), item.getTargetFieldType() == null ? null
                : item.getTargetFieldType().substring(item.getTargetFieldType().lastIndexOf('.') + 1), item.getTargetEntityKeys());
    }

    public void setValue(CtDataEntityFieldValue value) {
        this.value = value;
    }

    /** Writes this field with the value into the row, replacing a field of the same name. */
    public void setValue(CtDataEntity row, CtDataEntityFieldValue value) {
        CtDataEntityField field = new CtDataEntityField(name, type, entityKeys);
        field.baseDataNumber = baseDataNumber;
        field.valueType = valueType;
        field.masterIdType = masterIdType;
        field.value = value;
        List<CtDataEntityField> fields = row.getFields();
        if (fields == null) {
            fields = new ArrayList<>();
            row.setFields(fields);
        }
        for (int i = 0; i < fields.size(); i++) {
            if (name != null && name.equals(fields.get(i).getName())) {
                fields.set(i, field);
                return;
            }
        }
        fields.add(field);
    }
}
