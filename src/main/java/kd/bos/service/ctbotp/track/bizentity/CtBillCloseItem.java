/*
 * Fixed description of how to close one bill: the bill id, the bill-level close field with its
 * success and fail status values and close type, and the entry-level close field with its own
 * status values. The constructor sets every value and there are no setters, so the hash is
 * computed once there and hashCode only returns it. equals compares the same eight values, so
 * instances can serve as map or set keys.
 */
package kd.bos.service.ctbotp.track.bizentity;

import kd.bos.entity.ctbotp.plugin.tracker.CtBillCloseType;

public class CtBillCloseItem {
	private Long billId;//单据标识
	
	private String entryCloseField;//分录关闭字段
	private String entryCloseSuccesStatus;//分录关闭状态数据
	private String entryCloseFailStatus;//分录关闭状态数据
	
	private CtBillCloseType billCloseType = CtBillCloseType.AllRowsClosed;//单据关闭类型
	private String billCloseField;//单据关闭字段
	
	private String billCloseSuccesStatus;//单据关闭状态数据
	private String billCloseFailStatus;//单据关闭状态数据
	
	/**
	 * Cached hash, valid for the object's lifetime because no field is reassigned after
	 * construction.
	 */
	private int hasCodeValue;
	
	public CtBillCloseItem(Long billId, 
            String billCloseField,
            String billCloseSuccesStatus,
            String billCloseFailStatus,
            CtBillCloseType billCloseType,
            String entryCloseField,
            String entryCloseSuccesStatus,
            String entryCloseFailStatus) {
		this.billId = billId;
		this.billCloseField = billCloseField;
	
		this.billCloseSuccesStatus = billCloseSuccesStatus;
		this.billCloseFailStatus = billCloseFailStatus;
		this.billCloseType = billCloseType;
		this.entryCloseField = entryCloseField;
		this.entryCloseSuccesStatus = entryCloseSuccesStatus;
		this.entryCloseFailStatus = entryCloseFailStatus;
		this.hasCodeValue = 1;
		// Uses the 31-multiplier scheme of Objects.hash. A billId of null or 0 both contribute 0,
		// so those two collide while equals still tells them apart. Example: all fields null gives
		// 31^8.
		this.hasCodeValue = 31 * this.hasCodeValue + ((this.billId != null && Long.compare(this.billId, 0) != 0) ? this.billId.hashCode() : 0);
		this.hasCodeValue = 31 * this.hasCodeValue + (this.billCloseField == null ? 0 : this.billCloseField.hashCode());
		this.hasCodeValue = 31 * this.hasCodeValue + (this.billCloseSuccesStatus == null ? 0 : this.billCloseSuccesStatus.hashCode());
		this.hasCodeValue = 31 * this.hasCodeValue + (this.billCloseFailStatus == null ? 0 : this.billCloseFailStatus.hashCode());
		// Enum hashCode is identity-based, so the cached value can differ between JVM runs and
		// should not be persisted.
		this.hasCodeValue = 31 * this.hasCodeValue + (this.billCloseType == null ? 0 : this.billCloseType.hashCode());
		this.hasCodeValue = 31 * this.hasCodeValue + (this.entryCloseField == null ? 0 : this.entryCloseField.hashCode());
		this.hasCodeValue = 31 * this.hasCodeValue + (this.entryCloseSuccesStatus == null ? 0 : this.entryCloseSuccesStatus.hashCode());
		this.hasCodeValue = 31 * this.hasCodeValue + (this.entryCloseFailStatus == null ? 0 : this.entryCloseFailStatus.hashCode());
	}

	public Long getBillId() {
		return billId;
	}
	
	public String getBillCloseField() {
		return billCloseField;
	}
	
	public String getBillCloseSuccesStatus() {
		return billCloseSuccesStatus;
	}
	
	public String getBillCloseFailStatus() {
		return billCloseFailStatus;
	}

	public String getEntryCloseField() {
		return entryCloseField;
	}

	public String getEntryCloseSuccesStatus() {
		return entryCloseSuccesStatus;
	}

	public String getEntryCloseFailStatus() {
		return entryCloseFailStatus;
	}

	public CtBillCloseType getBillCloseType() {
		return billCloseType;
	}
	
	
	@Override
	public int hashCode() {
		return this.hasCodeValue;
	}
	
	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so no separate null check is needed.
		if (!(obj instanceof CtBillCloseItem))
			return false;
		CtBillCloseItem other = (CtBillCloseItem)obj;
				
		if (!equalsValue(this.getBillId(), other.getBillId())) {
			return false;
		}
		
		if (!equalsValue(this.getBillCloseField(), other.getBillCloseField())) {
			return false;
		}
		
		if (!equalsValue(this.getBillCloseSuccesStatus(), other.getBillCloseSuccesStatus())) {
			return false;
		}
		
		if (!equalsValue(this.getBillCloseFailStatus(), other.getBillCloseFailStatus())) {
			return false;
		}
		
		if (!equalsValue(this.getBillCloseType(), other.getBillCloseType())) {
			return false;
		}
		
		if (!equalsValue(this.getEntryCloseField(), other.getEntryCloseField())) {
			return false;
		}
		
		if (!equalsValue(this.getEntryCloseSuccesStatus(), other.getEntryCloseSuccesStatus())) {
			return false;
		}

		if (!equalsValue(this.getEntryCloseFailStatus(), other.getEntryCloseFailStatus()))
			return false;
				
		return true;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise the
	 * first value's equals decides.
	 */
	private boolean equalsValue(Object v1, Object v2) {
		if (v1 == null) {
			return (v2 == null);
		}
		return v1.equals(v2);
	}
	
	/**
	 * Prints the eight values comma-separated, bill-level ones first; a null prints as the text
	 * null.
	 */
	public String toString() {
		return String.format("%s, %s, %s, %s, %s, %s, %s, %s",
				this.billId,
				this.billCloseField,
				this.billCloseSuccesStatus,
				this.billCloseFailStatus,
				this.billCloseType,
				this.entryCloseField,
				this.entryCloseSuccesStatus,
				this.entryCloseFailStatus);
	}
}
