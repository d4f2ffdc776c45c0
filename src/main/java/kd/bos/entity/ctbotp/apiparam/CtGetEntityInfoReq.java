package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getEntityInfos: the entities whose display names are wanted.
 */
@Getter
@Setter
public class CtGetEntityInfoReq {

    private List<String> entityNumbers;
}
