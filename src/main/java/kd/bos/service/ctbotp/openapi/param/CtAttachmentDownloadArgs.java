/*
 * Plain data holder for one attachment fetch request, with a no-argument constructor and a getter
 * and setter for every field, so an instance can be built empty and filled field by field or
 * filled at once through the full constructor.
 */
package kd.bos.service.ctbotp.openapi.param;

/**
 * What the target tenant asks the source tenant for when it fetches an attachment file: the source bill,
 * attachment panel or field, file path and name, and where the file goes on the target side.
 * Stored as JSON in the attachment sync log and posted as "attachmentDownloadArgs".
 */
public class CtAttachmentDownloadArgs {

    private String entityNum;
    /**
     * Typed as Object, so the bill key is passed along in whatever type the caller supplies and is
     * not converted here.
     */
    private Object billPkId;
    /**
     * Key of the attachment panel or field on the source bill.
     */
    private String attKey;
    private String filePath;
    private String appId;
    private String fileName;
    private String uploadPath;
    private String accountId;
    private String tenantCode;
    /**
     * Not covered by the full constructor; it stays null until setAttParentPkId is called.
     */
    private Object attParentPkId;

    /**
     * Leaves every field null, for callers that fill the request through the setters.
     */
    public CtAttachmentDownloadArgs() {
    }

    /**
     * Fills every field except attParentPkId.
     */
    public CtAttachmentDownloadArgs(String entityNum, Object billPkId, String attKey, String filePath, String appId,
                                    String fileName, String uploadPath, String accountId, String tenantCode) {
        this.entityNum = entityNum;
        this.billPkId = billPkId;
        this.attKey = attKey;
        this.filePath = filePath;
        this.appId = appId;
        this.fileName = fileName;
        this.uploadPath = uploadPath;
        this.accountId = accountId;
        this.tenantCode = tenantCode;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Object getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(Object billPkId) {
        this.billPkId = billPkId;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public Object getAttParentPkId() {
        return attParentPkId;
    }

    public void setAttParentPkId(Object attParentPkId) {
        this.attParentPkId = attParentPkId;
    }
}
