/*
 * Holds the target main entity type and a list of unit-conversion requests that callers fill and
 * then hand to batchDo.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public class CtSaveBatchUnitConvert {

	private MainEntityType mainType;

	private List<CtSaveUnitConvertRequest> requests = new ArrayList<>();

	public CtSaveBatchUnitConvert(BillEntityType mainType) {
		this.mainType = mainType;
	}

	public MainEntityType getMainType() {
		return this.mainType;
	}

	/**
	 * Returns the live list, so callers add requests to it directly.
	 */
	public List<CtSaveUnitConvertRequest> getRequests() {
		return this.requests;
	}

	public void batchDo() {

	}

}
