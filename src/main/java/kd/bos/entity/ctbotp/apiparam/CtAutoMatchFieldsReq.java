package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getAutoMatchFields: a bill and the field keys to describe.
 */
@Getter
@Setter
public class CtAutoMatchFieldsReq {

    private String entityNumber;
    private List<String> fieldKeys;
}
