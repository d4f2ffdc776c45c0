/*
 * Tracks cross-tenant links and writes back to source bills as one bill operation runs: init
 * receives the entity type, operation type, operation metadata and options, and the other methods
 * are named for the steps of the save around its transaction.
 */
package kd.bos.service.ctbotp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.service.botp.track.BFTrackerOpType;

/**
 * Cross-tenant link tracking and write-back, driven by the lifecycle of a bill operation.
 */
public interface ICtBFTrackerEngineProxy {

    void init(IDataEntityType entityType, BFTrackerOpType opType, Map<String, Object> opMeta, OperateOption option);

    /**
     * Takes the bill ids and the field keys to be loaded.
     */
    void preparePropertys(Object[] billIds, List<String> fieldKeys);

    void execute(DynamicObject[] dataEntities);

    void saveBeforeTrans();

    void saveBeginTrans();

    void saveTrans();

    void saveAfterTrans();

    void rollbackSave();

    void saveFinally();

    void release();
}
