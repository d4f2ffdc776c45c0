package kd.bos.entity.ctbotp.apiparam;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getFieldCaption: a dotted field path of a bill and the language of the caption.
 */
@Getter
@Setter
public class CtFieldCaptionReq {

    private String sourceEntityNumber;
    private String fieldPropName;
    private String localId;
}
