package kd.bos.entity.ctbotp.runtime;

import lombok.Getter;
import lombok.Setter;

/**
 * A compiled attachment panel map: which source panel goes to which target panel.
 */
@Getter
@Setter
public class CtAttachmentPanelMap {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private String sourceAttachmentPanelKey;
    private String targetAttachmentPanelKey;
    private String attachmentPanelMergeType;

    public CtAttachmentPanelMap(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }
}
