/*
 * Holds the list of entity numbers with display names sent back by the other tenant.
 */
package kd.bos.entity.ctbotp.apiresponse;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of getEntityInfos.
 */
@Getter
@Setter
public class CtGetEntityInfoRes extends CtBotpApiRes {

    private List<CtEntityInfo> ctEntityInfos;
}
