package kd.bos.service.ctbotp.convert.mapping;

/**
 * 复选框字段映射
 */
public class CtMappingCheckBoxField extends CtMappingField {


}
