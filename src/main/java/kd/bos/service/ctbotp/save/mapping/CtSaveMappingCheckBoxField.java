package kd.bos.service.ctbotp.save.mapping;

/**
 * 复选框类字段，字段属性类型为CheckBox
 */
public class CtSaveMappingCheckBoxField extends CtSaveMappingField {
}
