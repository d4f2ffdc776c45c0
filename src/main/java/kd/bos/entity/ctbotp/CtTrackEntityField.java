package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * One field of a CtTrackDataEntity: key, caption and value as text.
 */
@Data
public class CtTrackEntityField {
    private String fieldKey;
    private String name;
    private String value;
}
