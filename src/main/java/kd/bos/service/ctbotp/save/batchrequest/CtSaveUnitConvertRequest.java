package kd.bos.service.ctbotp.save.batchrequest;

/**
 * 计量单位
 */
public class CtSaveUnitConvertRequest extends CtSaveSetValueRequest {
}
