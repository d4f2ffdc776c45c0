package kd.bos.entity.ctbotp.apiresponse;

import lombok.Getter;
import lombok.Setter;

/**
 * A bill table of a tenant account with its display name.
 */
@Getter
@Setter
public class CtTableInfoRes extends CtBotpApiRes {

    private String tenantId;
    private String accountId;
    private String mainEntityKey;
    private String name;
}
