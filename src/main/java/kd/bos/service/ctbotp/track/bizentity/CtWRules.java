/*
 * Map of rule entries keyed by their id pair. Each put sets the entry's parent to the row owning
 * this map, so the last map an entry went into decides its parent.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.util.HashMap;

/**
 * 在写表结构中，对应核算规则集合
 */
public class CtWRules extends HashMap<CtWRuleItemId, CtWRule> {
	private static final long serialVersionUID = -7510797442374994857L;
	private transient CtRow parent;

	public CtWRules(CtRow parent) {
		this.parent = parent;
	}

	@Override
	public CtWRule put(CtWRuleItemId key, CtWRule value) {
		value.setParent(this.parent);
		return super.put(key, value);
	}
}
