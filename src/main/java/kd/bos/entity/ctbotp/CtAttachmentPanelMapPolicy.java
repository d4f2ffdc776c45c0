package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Attachment panel maps of a rule.
 */
@Data
public class CtAttachmentPanelMapPolicy {
    private List<CtAttachmentPanelMapItem> items = new ArrayList<>();
}
