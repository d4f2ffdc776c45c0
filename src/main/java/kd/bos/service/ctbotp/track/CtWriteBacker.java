/*
 * CtWriteBacker is a package-private subclass of CtBFTracker whose constructor and execute only
 * delegate to the parent; CtWriteBackRetryer extends it to add retry.
 */
package kd.bos.service.ctbotp.track;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.opcontroller.ICtOpController;

/**
 * 扩展的双向关联关系追踪器
 */
class CtWriteBacker extends CtBFTracker {

	public CtWriteBacker(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
			ICtOpController opController,CtBFTrackerDbService dbService) {
		super(trackerContext, trackerResult, opController,dbService);
	}

	@Override
	public void execute(DynamicObject[] dataEntities) {
		super.execute(dataEntities);
	}
}
