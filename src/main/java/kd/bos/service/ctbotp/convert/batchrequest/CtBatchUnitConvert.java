/*
 * Gathers unit-conversion requests for a target bill type. Callers add requests to the live list
 * from getRequests, and the type is kept as a MainEntityType.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

/**
 * 批量单位换算
 *
 */
public class CtBatchUnitConvert {

	private MainEntityType mainType;

	private List<CtUnitConvertRequest> requests = new ArrayList<CtUnitConvertRequest>();

	public CtBatchUnitConvert(BillEntityType mainType) {
		super();
		this.mainType = mainType;
	}

	public MainEntityType getMainType() {
		return this.mainType;
	}

	public List<CtUnitConvertRequest> getRequests() {
		return this.requests;
	}

	public void batchDo() {
		
	}
}
