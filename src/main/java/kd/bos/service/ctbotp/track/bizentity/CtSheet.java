/*
 * One bill in the tracking tree: its bill id and its rows, which are created with this sheet as
 * their parent.
 */
package kd.bos.service.ctbotp.track.bizentity;

public class CtSheet {
	private CtSheets parent;
	private Long billId;
	private CtRows ctRows = new CtRows(this);
	
	public CtSheets getParent() {
		return parent;
	}

	public void setParent(CtSheets parent) {
		this.parent = parent;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public CtRows getCtRows() {
		return ctRows;
	}

	public void setCtRows(CtRows ctRows) {
		this.ctRows = ctRows;
	}

	public String toString() {
		return "{\"billId\":" + this.billId.toString() + ",\"rows\":" + ctRows.toString() + ",}";
	}
	
	/**
	 * Compares bill ids only: two null sheets are equal, one null is not, and two non-null sheets
	 * need a non-null billId on x.
	 */
	public static boolean equalsWithId(CtSheet x, CtSheet y) {
		boolean result = false;
		if (x == null && y == null) {
			result = true;
			return result;
		}
		if (x != null && y != null) {
			result = x.getBillId().equals(y.getBillId());
			return result;
		}
		result = false;
		return result;
	}
}
