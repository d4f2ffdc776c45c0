/*
 * Insertion-ordered map from bill id to CtSheet, the top of the tracking tree, carrying the parent
 * and link entity keys. put sets each sheet's parent to this map.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.util.LinkedHashMap;

public class CtSheets extends LinkedHashMap<Long, CtSheet>{
	
	private static final long serialVersionUID = -5884334023311641698L;
	
	private String parentEntityKey;
	private String linkEntityKey;

	public CtSheets(String parentEntityKey, String linkEntityKey) {
		this.parentEntityKey = parentEntityKey;
		this.linkEntityKey = linkEntityKey;
	}
	
	public String getParentEntityKey() {
		return parentEntityKey;
	}

	public void setParentEntityKey(String parentEntityKey) {
		this.parentEntityKey = parentEntityKey;
	}

	public String getLinkEntityKey() {
		return linkEntityKey;
	}
	
	public void setLinkEntityKey(String linkEntityKey) {
		this.linkEntityKey = linkEntityKey;
	}

	@Override
	public CtSheet put(Long key, CtSheet value) {
		// The parent is set before storing, so value must not be null.
		value.setParent(this);
		return super.put(key, value);
	}
	
}
