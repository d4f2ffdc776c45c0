/*
 * Tracker whose execute ignores its data and does nothing for any input.
 */
package kd.bos.service.ctbotp.track;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 名称：什么也不处理的反写追踪服务
 */
class CtBFTrackerDoNothing extends CtBFTracker {
    public CtBFTrackerDoNothing() {
        super(null, null, null, null);
    }

    @Override
    public void execute(DynamicObject[] dataObjects) {
    }
}
