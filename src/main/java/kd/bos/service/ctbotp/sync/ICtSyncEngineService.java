package kd.bos.service.ctbotp.sync;

import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;

/**
 * @Description 同步文件引擎接口
 **/
public interface ICtSyncEngineService {

    /**
     * 插入G记录
     */
    void addGSyncLog(CtSyncArgs args);



    /**
     * 保存
     */
    CtSaveOperationResult save(CtSyncArgs args);

    /**
     * 更改G记录
     */
    void updateGSyncLog(CtSaveOperationResult ctSaveOperationResult, CtSyncArgs args);
}
