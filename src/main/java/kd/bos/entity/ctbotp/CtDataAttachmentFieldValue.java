package kd.bos.entity.ctbotp;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Attachments of an attachment field, one map per attachment.
 */
@Data
public class CtDataAttachmentFieldValue {
    private List<Map<String, Object>> attachmentFiledMapList;
}
