/*
 * Outcome of a main-org calculation. success carries an org id, fail carries a message and a
 * FailType, and empty carries neither. The manager treats an empty result as "no org set", with no
 * error message.
 */
package kd.bos.service.ctbotp.save.org;

/**
 *@Description: 计算主组织结果
 */
class CtSaveMainOrgResult {
    private boolean fail;

    private Long orgId;

    private String failMessage;

    private FailType failType;

    /**
     * The manager appends the message only for BREAK_REPORT and NORMAL_REPORT failures; success
     * and empty both use DEFAULT.
     */
    enum FailType {
        // 默认类型
        DEFAULT,
        // 需要中断转化的类型
        BREAK_REPORT,
        // 需要正常添加到报告中的类型
        NORMAL_REPORT
    }

    private CtSaveMainOrgResult(boolean isFail, Long orgId, String failMessage, FailType failType) {
        this.fail = isFail;
        this.orgId = orgId;
        this.failMessage = failMessage;
        this.failType = failType;
    }

    public static CtSaveMainOrgResult success(Long orgId) {
        return new CtSaveMainOrgResult(false, orgId, null, FailType.DEFAULT);
    }

    public static CtSaveMainOrgResult fail(String failMessage, FailType failType) {
        return new CtSaveMainOrgResult(true, null, failMessage, failType);
    }

    /**
     * Returned when there is no main-org property or when no step produced an answer.
     */
    public static CtSaveMainOrgResult empty() {
        return new CtSaveMainOrgResult(false, null, null, FailType.DEFAULT);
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
