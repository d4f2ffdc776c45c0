package kd.bos.service.ctbotp.save.mapping;

/**
 * @Description 基于隐式关联字段的映射字段接口定义
 *
 */

public interface ICtSaveMappingLinkField {

}
