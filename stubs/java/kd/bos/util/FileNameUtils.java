// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.util;

/** Paths of attachment files inside the file service: tenant/account/... /name. */
public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String entityNumber,
                                               Long pkId, String fileName) {
        return "/" + String.join("/", tenantId, accountId, String.valueOf(appId), entityNumber, String.valueOf(pkId), fileName);
    }

    public static String getAttachmentFileName(String tenantId, String accountId, Long attPkId, String fileName) {
        return "/" + String.join("/", tenantId, accountId, "attachmentfield", String.valueOf(attPkId), fileName);
    }
}
