package kd.bos.entity.ctbotp.runtime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A bill table of some tenant and account; used as a map key.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class CtBFTable {
    private String tenantId;
    private String accountId;
    private String mainEntityKey;
}
