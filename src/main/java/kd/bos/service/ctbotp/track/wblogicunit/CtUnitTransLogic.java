/*
 * Write-back logic unit for unit conversion; it only passes its context to the base class.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import kd.bos.service.ctbotp.track.CtWriteBackContext;

/*级联更新逻辑单元: 单位换算*/
class CtUnitTransLogic  extends AbstractCtCtWriteBackLogicUnit {

	public CtUnitTransLogic(CtWriteBackContext writeBackContext) {
		super(writeBackContext);
	}
 
}
