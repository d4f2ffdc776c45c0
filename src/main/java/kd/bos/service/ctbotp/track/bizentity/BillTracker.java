/*
 * Persistent record linking one source bill to one target bill. Each instance maps to a row of
 * table T_BOTP_BillTracker holding the source and target table ids, the two bill ids and a
 * creation time. The ORM annotations sit on the getters, so each getter and setter pair defines
 * one column.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The basedata route key decides which database holds this table.
 */
@DataEntityTypeAttribute(tableName = "T_BOTP_BillTracker", dbRouteKey = "basedata")
public class BillTracker implements Serializable {
	private static final long serialVersionUID = 8232709506912742739L;

	/**
	 * 主键
	 */
	private long id;

	/**
	 * FID is the primary key; as a primitive long, an unset id reads as 0.
	 */
	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = java.sql.Types.BIGINT)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * 源表Id
	 */
	private long sTableId;

	/**
	 * Table and bill ids are primitive longs, so a tracker row never holds null for them; unset
	 * values are 0.
	 */
	@SimplePropertyAttribute(alias = "FSTableId", dbType = java.sql.Types.BIGINT)
	public long getSTableId() {
		return sTableId;
	}

	public void setSTableId(long sTableId) {
		this.sTableId = sTableId;
	}

	/**
	 * 源BillId
	 */
	private long sBillId;

	@SimplePropertyAttribute(alias = "FSBillId", dbType = java.sql.Types.BIGINT)
	public long getSBillId() {
		return sBillId;
	}

	public void setSBillId(long sBillId) {
		this.sBillId = sBillId;
	}

	/**
	 * 目标表Id
	 */
	private long tTableId;

	@SimplePropertyAttribute(alias = "FTTableId", dbType = java.sql.Types.BIGINT)
	public long getTTableId() {
		return tTableId;
	}

	public void setTTableId(long tTableId) {
		this.tTableId = tTableId;
	}

	/**
	 * 目标BillId
	 */
	private long tBillId;

	@SimplePropertyAttribute(alias = "FTBillId", dbType = java.sql.Types.BIGINT)
	public long getTBillId() {
		return tBillId;
	}

	public void setTBillId(long tBillId) {
		this.tBillId = tBillId;
	}

	/**
	 * 创建时间
	 */
	private Date createTime;

	@SimplePropertyAttribute(alias = "FCreateTime", dbType = java.sql.Types.DATE)
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
