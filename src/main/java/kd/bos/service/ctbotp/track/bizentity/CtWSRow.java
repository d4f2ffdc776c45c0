/*
 * One source row of a rule entry. It holds the source row id, an amount val that starts at zero, a
 * cval, a write-back entry id, the cached source active row and a back-reference to its rule.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在写表结构中，对应核算规则的来源行
 */
public class CtWSRow {
	private CtWRule parent;
	private CtRowId sid;
	private BigDecimal val;// 初始赋值0
	private Object cval;

	private Long wbEntryId;

	/**
	 * 缓存追溯操作时，写表对应的来源活动单据行
	 */
	private DynamicObject srcActiveRow;

	public CtWSRow() {
		val = new BigDecimal(0);
	}

	/**
	 * Shallow copy: parent, sid, cval and the cached DynamicObject stay the same references. val
	 * is shared too, and a BigDecimal value cannot change.
	 */
	public CtWSRow(CtWSRow oldCtWSRow) {
		this();
		this.parent = oldCtWSRow.getParent();
		this.sid = oldCtWSRow.getSId();
		this.val = oldCtWSRow.getVal();
		this.cval = oldCtWSRow.getCVal();
		this.srcActiveRow = oldCtWSRow.getSrcActiveRow();
		this.wbEntryId = oldCtWSRow.getWBEntryId();
	}

	public CtWRule getParent() {
		return parent;
	}

	public void setParent(CtWRule parent) {
		this.parent = parent;
	}

	public CtRowId getSId() {
		return sid;
	}

	public void setSId(CtRowId sid) {
		this.sid = sid;
	}

	public BigDecimal getVal() {
		return val;
	}

	public void setVal(BigDecimal val) {
		this.val = val;
	}

	public Object getCVal() {
		return cval;
	}

	public void setCVal(Object cval) {
		this.cval = cval;
	}

	public DynamicObject getSrcActiveRow() {
		return srcActiveRow;
	}

	public void setSrcActiveRow(DynamicObject srcActiveRow) {
		this.srcActiveRow = srcActiveRow;
	}

	public Long getWBEntryId() {
		return wbEntryId;
	}

	public void setWBEntryId(Long wbEntryId) {
		this.wbEntryId = wbEntryId;
	}

	@Override
	public String toString() {
		// A null cval is written as empty text.
		String str = String.format("{\"sid\":%s,\"val\":%s,\"cval\":%s}", sid.toString(), val.toString(),
				null == cval ? "" : cval.toString());
		return str;
	}
}
