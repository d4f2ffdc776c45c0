package kd.bos.service.ctbotp.facade;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;

/**
 * 跨租户操作服务接口
 */
public interface ICtBotpOperateService {

    /**
     * bfTrackerOpType is a BFTrackerOpType value. The save implementation reads TC links only when
     * it equals Save.
     */
    void init(OperateOption operateOption, int bfTrackerOpType, MainEntityType mainEntityType);

    /**
     * 对象生命周期实现-预先初始化
     *
     * @param entityType        实体视图
     * @param option            操作参数
     * @param bfTrackerOpType   追踪操作类型
     */
    void afterInitialize(MainEntityType entityType, OperateOption option, int bfTrackerOpType);

    /**
     * 对象生命周期实现-事务前调用
     *
     * @param params    参数
     */
    void beforeCallOperationTransaction(Map<String, Object> params);

    /**
     * 对象生命周期实现-执行操作前调用
     *
     * @param params    参数
     */
    void beforeExecuteOperate(Map<String, Object> params);

    /**
     * 对象生命周期实现-执行操作后调用
     *
     * @param params    参数
     */
    void afterExecuteOperate(Map<String, Object> params);

    /**
     * 对象生命周期实现-调用操作的具体实现方法
     *
     * @param params    参数
     */
    void callOperation(Map<String, Object> params);

    /**
     * 对象生命周期实现-事务提交后调用
     */
    void afterCommit(Map<String, Object> params);

    /**
     * 对象生命周期实现-事务回滚后调用
     */
    void afterRollback(Map<String, Object> params);

    /**
     * Unlike the other lifecycle callbacks, this one receives no params map.
     */
    void afterRelease();
}
