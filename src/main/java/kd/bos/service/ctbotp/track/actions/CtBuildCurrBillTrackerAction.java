/*
 * Builds the current bill tracker for each sheet that CtBuildSheetAction put on the batch result,
 * one builder call per sheet. It does nothing when the map holds no sheets, and it is skipped
 * entirely when the sheet step found nothing to track.
 */
package kd.bos.service.ctbotp.track.actions;

import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;

public class CtBuildCurrBillTrackerAction extends AbstractCtTrackAction
{

	public CtBuildCurrBillTrackerAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext,
			CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult, CtBillTrackerBuilder billTrackerBuilder) {
		super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
	}

	@Override
	protected void doAction() {
		for(CtSheet sheet:this.batchResult.getSheets().values())
		{
			this.billTrackerHelper.buildCurrBillTracker(sheet);
		}
	}

}
