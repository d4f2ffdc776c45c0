package kd.bos.service.ctbotp.save.mapping;

/**
 * @Description 映射图片字段信息
 *
 */

public class CtSaveMappingPictureField extends CtSaveMappingField{
}
