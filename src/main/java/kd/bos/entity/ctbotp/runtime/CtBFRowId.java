package kd.bos.entity.ctbotp.runtime;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Identity of a business-flow row: tenant, account, main table and bill, row table and row.
 * Two ids are equal when their table and row ids are equal, whatever the subclass, and their
 * tenants and accounts agree where both give one (the write-back code builds them blank).
 */
@Getter
@Setter
@NoArgsConstructor
public class CtBFRowId implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tenantId;
    private String accountId;
    private Long mainTableId;
    private Long billId;
    private Long tableId;
    private Long entryId;
    private String mainEntityKey;
    private String mainEntityName;
    private String entityKey;

    public CtBFRowId(String tenantId, String accountId, Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CtBFRowId)) {
            return false;
        }
        CtBFRowId other = (CtBFRowId) obj;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId)
                && Objects.equals(tableId, other.tableId) && Objects.equals(entryId, other.entryId)
                && agree(tenantId, other.tenantId) && agree(accountId, other.accountId);
    }

    private static boolean agree(String a, String b) {
        return a == null || b == null || a.isEmpty() || b.isEmpty() || a.equals(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, tableId, entryId);
    }

    @Override
    public String toString() {
        return tenantId + "/" + accountId + "/" + mainTableId + "/" + billId + "/" + tableId + "/" + entryId;
    }
}
