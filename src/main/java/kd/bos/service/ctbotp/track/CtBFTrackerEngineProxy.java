/*
 * Adapts CtBFTrackerEngine to the ICtBFTrackerEngineProxy interface, forwarding each lifecycle
 * call unchanged, so init must run before any other method.
 */
package kd.bos.service.ctbotp.track;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.ICtBFTrackerEngineProxy;

public class CtBFTrackerEngineProxy  implements ICtBFTrackerEngineProxy {
    /**
     * Assigned only by init; every forwarding method dereferences it.
     */
    private CtBFTrackerEngine bfTrackerEngine;

    @Override
    public void init(IDataEntityType entityType, BFTrackerOpType opType, Map<String, Object> opMeta, OperateOption option) {
        // No OperationContext is available through this interface, so null is passed; the engine
        // still decides for itself whether tracking applies.
        this.bfTrackerEngine = new CtBFTrackerEngine(entityType, opType, opMeta, null, option);
    }

    @Override
    public void preparePropertys(Object[] billIds, List<String> fieldKeys) {
        this.bfTrackerEngine.preparePropertys(billIds, fieldKeys);
    }

    @Override
    public void execute(DynamicObject[] dataEntities) {
        this.bfTrackerEngine.execute(dataEntities);
    }

    @Override
    public void saveBeforeTrans() {
        this.bfTrackerEngine.saveBeforeTrans();
    }

    @Override
    public void saveBeginTrans() {
        this.bfTrackerEngine.saveBeginTrans();
    }

    @Override
    public void saveTrans() {
        this.bfTrackerEngine.saveTrans();
    }

    @Override
    public void saveAfterTrans() {
        this.bfTrackerEngine.saveAfterTrans();
    }

    @Override
    public void rollbackSave() {
        this.bfTrackerEngine.rollbackSave();
    }

    @Override
    public void saveFinally() {
        this.bfTrackerEngine.saveFinally();
    }

    @Override
    public void release() {
        this.bfTrackerEngine.release();
    }
}
