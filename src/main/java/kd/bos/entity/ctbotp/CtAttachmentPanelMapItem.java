package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * One attachment panel map of a rule: source panel, target panel and how they merge.
 */
@Data
public class CtAttachmentPanelMapItem {
    private String sourceAttachmentPanel;
    private String targetAttachmentPanel;
    private String attachmentPanelMergeType;
}
