package kd.bos.entity.ctbotp.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * An attachment panel control of a form: its key and display name.
 */
@Getter
@Setter
public class CtAttachmentPanelApDto {

    private String key;
    private String name;

    public CtAttachmentPanelApDto() {
    }

    public CtAttachmentPanelApDto(Object key, String name) {
        this.key = key == null ? null : key.toString();
        this.name = name;
    }
}
