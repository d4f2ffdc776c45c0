package kd.bos.service.ctbotp.save.mapping;

/**
 * 辅助资料类型字段
 */
public class CtSaveMappingAssistantField extends CtSaveMappingBaseDataField {

}
