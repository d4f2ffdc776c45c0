// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper;

import java.util.UUID;

/**
 * Attachments of a bill's attachment panels are rows of the entity bos_attachment (fbilltype = the
 * bill's entity number, finterid = its id, fattachmentpanel = the panel key, fnumber = uid,
 * fattachmentname, ffileid = path in the file service, fattachmentsize); attachment fields hold
 * rows of bd_attachment.
 */
public class AttachmentServiceHelper {

    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Replaces characters that cannot stand in a file name or path segment with "_". */
    public static String replaceSpeSymbol(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|#%&]", "_");
    }
}
