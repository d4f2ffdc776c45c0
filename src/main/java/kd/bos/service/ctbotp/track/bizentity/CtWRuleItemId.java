/*
 * Key pairing a rule version id with a rule item id, used to index CtWRules. Both equality and
 * hash use the two ids, which have no setters.
 */
package kd.bos.service.ctbotp.track.bizentity;

public class CtWRuleItemId {
	private Long ruleVerId;
	private Long ruleItemId;

	private int hashCodeValue;

	public CtWRuleItemId(Long ruleVerId, Long ruleItemId) {
		this.ruleVerId = ruleVerId;
		this.ruleItemId = ruleItemId;

		// The hash is computed once here, so both ids must be non-null. For example, ruleVerId 1
		// and ruleItemId 2 give 31*(31*1+1)+2 = 994.
		hashCodeValue = 1;
		hashCodeValue = 31 * hashCodeValue + this.ruleVerId.hashCode();
		hashCodeValue = 31 * hashCodeValue + this.ruleItemId.hashCode();
	}

	public Long getRuleVerId() {
		return ruleVerId;
	}

	public Long getRuleItemId() {
		return ruleItemId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof CtWRuleItemId))
			return false;

		CtWRuleItemId other = (CtWRuleItemId) obj;
		return ruleVerId.equals(other.getRuleVerId()) && ruleItemId.equals(other.getRuleItemId());
	}

	@Override
	public int hashCode() {
		return hashCodeValue;
	}

	@Override
	public String toString() {
		return "{" + "\"ruleVerId\":" + ruleVerId.toString() + "," + "\"ruleItemId\":" + ruleItemId.toString() + ","
				+ "}";
	}
}
