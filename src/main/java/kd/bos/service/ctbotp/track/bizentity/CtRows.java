/*
 * Insertion-ordered map of a sheet's rows keyed by CtRowLinkId; put sets each row's parent to the
 * owning sheet.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.util.LinkedHashMap;

public class CtRows extends LinkedHashMap<CtRowLinkId, CtRow> {
	
	private static final long serialVersionUID = -7711068196849410109L;
	
	/**
	 * Transient, so a deserialized map has no parent.
	 */
	private transient CtSheet parent;
	public CtRows(CtSheet parent) {
		this.parent = parent;
	}
	
	public CtSheet getParent() {
		return parent;
	}

	@Override
	public CtRow put(CtRowLinkId key, CtRow value) {
		value.setParent(this.parent);
		return super.put(key, value);
	}
}
