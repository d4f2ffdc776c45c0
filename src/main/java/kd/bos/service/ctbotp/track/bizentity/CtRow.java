/*
 * One row of a CtSheet in the tracking tree. It carries its row id, a source row id, the entity
 * and link entry row objects, an entry tracker id, and a CtWRules created with this row as owner.
 * CtRows.put sets the parent when the row is added.
 */
package kd.bos.service.ctbotp.track.bizentity;

import kd.bos.dataentity.entity.DynamicObject;

public class CtRow {
	private CtSheet parent;
	private CtRowId id;
	private CtRowId sid;
	private CtWRules wrules = new CtWRules(this);
	
	private DynamicObject entityRow;

	private DynamicObject linkEntryRow;
	private Long entryTrackerId;
	
	
	public CtSheet getParent() {
		return parent;
	}

	public void setParent(CtSheet parent) {
		this.parent = parent;
	}

	public CtRowId getId() {
		return id;
	}

	public void setId(CtRowId id) {
		this.id = id;
	}

	public CtRowId getSId() {
		return sid;
	}
	
	public void setSId(CtRowId sid) {
		this.sid = sid;
	}

	public CtWRules getWrules() {
		return wrules;
	}

	public DynamicObject getEntityRow() {
		return entityRow;
	}

	public void setEntityRow(DynamicObject entityRow) {
		this.entityRow = entityRow;
	}

	public DynamicObject getLinkEntryRow() {
		return linkEntryRow;
	}

	public void setLinkEntryRow(DynamicObject linkEntryRow) {
		this.linkEntryRow = linkEntryRow;
	}
	
	public Long getEntryTrackerId() {
		return entryTrackerId;
	}

	public void setEntryTrackerId(Long entryTrackerId) {
		this.entryTrackerId = entryTrackerId;
	}

	/**
	 * Equal when both rows are null, or when id and sid match; wrules and all other fields are
	 * ignored. Both ids null ends the check as equal without looking at sid.
	 */
	public static boolean equalsWithoutWRules(CtRow x, CtRow y) {
		NullEqualResult nullEqualResult = new NullEqualResult();
		if (nullEquals(x, y, nullEqualResult))
			return nullEqualResult.getResult();
		if (nullEquals(x.getId(), y.getId(), nullEqualResult))
			return nullEqualResult.getResult();
		if (!x.getId().equals(y.getId()))
			return false;
		if (nullEquals(x.getSId(), y.getSId(), nullEqualResult))
			return nullEqualResult.getResult();
		if (!x.getSId().equals(y.getSId()))
			return false;
		return true;
	}
	
	/**
	 * Returns true when nulls decide the outcome, storing it in ner: both null gives true, exactly
	 * one null gives false. Returns false when both are non-null, so the caller compares the
	 * values.
	 */
	private static boolean nullEquals(Object x, Object y, NullEqualResult ner) {
		if (x == null && y == null) {
			ner.setResult(true);
			return true;
		}
		if (x != null && y != null) {
			ner.setResult(false);
			
			return false;
		}
		ner.setResult(false);
		return true;
	}

	/**
	 * Builds JSON-like text; a null id, sid or entryTrackerId appears as an empty value.
	 */
	public String toString() {
		return "{\"id\":" + (this.id == null ? "" : this.id.toString()) + ",\"sid\":" + (this.sid == null ? "" : this.sid.toString()) + ",\"entryTrackerId\":" + (this.entryTrackerId == null ? "" : this.entryTrackerId.toString()) +
				",\"wrules\":" + this.wrules.toString() + ",}";
	}
}
