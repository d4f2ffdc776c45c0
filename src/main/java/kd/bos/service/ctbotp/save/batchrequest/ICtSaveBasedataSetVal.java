package kd.bos.service.ctbotp.save.batchrequest;

/**
 * 基础资料
 */
public interface ICtSaveBasedataSetVal {
}
