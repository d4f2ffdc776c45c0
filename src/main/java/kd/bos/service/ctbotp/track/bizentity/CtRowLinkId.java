/*
 * Value key linking a source table entry to a target table entry, used as the key of CtRows.
 * hashCode and equals both use all four ids.
 */
package kd.bos.service.ctbotp.track.bizentity;

public class CtRowLinkId {
	private Long stableId;
	private Long sentryId;
	
	private Long ttableId;
	private Long tentryId;
	
	private int hasCodeValue;
	/**
	 * All four ids must be non-null: the constructor calls hashCode on each, and equals and
	 * toString call methods on them too.
	 */
	public CtRowLinkId(Long stableId, Long sentryId, Long ttableId, Long tentryId) {
		this.stableId = stableId;
		this.sentryId = sentryId;
		this.ttableId = ttableId;
		this.tentryId = tentryId;
		this.hasCodeValue = 1;
		// Same 31-multiplier scheme as Objects.hash over stable, sentry, ttable and tentry in that
		// order. Example: with each id equal to 1, the hash goes 32, 993, 30784, 954305.
		this.hasCodeValue = 31 * this.hasCodeValue + this.stableId.hashCode();
		this.hasCodeValue = 31 * this.hasCodeValue + this.sentryId.hashCode();
		this.hasCodeValue = 31 * this.hasCodeValue + this.ttableId.hashCode();
		this.hasCodeValue = 31 * this.hasCodeValue + this.tentryId.hashCode();
	}

	public Long getSTableId() {
		return stableId;
	}

	public void setSTableId(Long stableId) {
		this.stableId = stableId;
	}

	public Long getSEntryId() {
		return sentryId;
	}

	public void setSEntryId(Long sentryId) {
		this.sentryId = sentryId;
	}

	public Long getTTableId() {
		return ttableId;
	}

	public void setTTableId(Long ttableId) {
		this.ttableId = ttableId;
	}

	public Long getTEntryId() {
		return tentryId;
	}

	public void setTEntryId(Long tentryId) {
		this.tentryId = tentryId;
	}

	@Override
	public int hashCode() {
		return this.hasCodeValue;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof CtRowLinkId))
			return false;
		CtRowLinkId other = (CtRowLinkId)obj;
		// Compared with Long.equals, so by value and not by reference; a null id in other simply
		// fails the match.
		if (!this.stableId.equals(other.getSTableId()))
			return false;
		if (!this.sentryId.equals(other.getSEntryId()))
			return false;
		if (!this.ttableId.equals(other.getTTableId()))
			return false;
		if (!this.tentryId.equals(other.getTEntryId()))
			return false;
		return true;
	}
	
	public String toString() {
		return "{\"stableId\":" + this.stableId.toString() + ",\"sentryId\":" + this.sentryId.toString() +",\"ttableId\":" + this.ttableId.toString() + ",\"tentryId\":" + this.tentryId.toString() + ",}";
	}
}
