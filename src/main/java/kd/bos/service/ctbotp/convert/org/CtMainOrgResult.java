/*
 * Outcome of one main-org lookup: a success carrying an org id, a failure carrying a message and
 * type, or an empty result with neither.
 */
package kd.bos.service.ctbotp.convert.org;

class CtMainOrgResult {

	/**
	 * Success and empty results use DEFAULT; the check methods shown report failures as
	 * NORMAL_REPORT.
	 */
	enum FailType {
		DEFAULT, BREAK_REPORT, NORMAL_REPORT
	}

	private boolean fail;
	private Long orgId;
	private String failMessage;
	private FailType failType;

	private CtMainOrgResult(boolean isFail, Long orgId, String failMessage, FailType failType) {
		this.fail = isFail;
		this.orgId = orgId;
		this.failMessage = failMessage;
		this.failType = failType;
	}

	public static CtMainOrgResult success(Long orgId) {
		return new CtMainOrgResult(false, orgId, null, FailType.DEFAULT);
	}

	public static CtMainOrgResult fail(String failMessage, FailType failType) {
		return new CtMainOrgResult(true, null, failMessage, failType);
	}

	/**
	 * Not a failure and has no org id, so it differs from a success only by its null id.
	 */
	public static CtMainOrgResult empty() {
		return new CtMainOrgResult(false, null, null, FailType.DEFAULT);
	}

	public boolean isFail() {
		return fail;
	}

	public Long getOrgId() {
		return orgId;
	}

	public String getFailMessage() {
		return failMessage;
	}

	public FailType getFailType() {
		return failType;
	}

}
