package kd.bos.service.ctbotp.convert.mapping;

/**
 * 存在特殊含义的字段映射：表名、关联实体标识、租户、账套、单据标识、单据id
 */
public interface ICtMappingLinkField {

}
