package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of deleteBills: the target bills to delete through the entity's delete operation.
 */
public class CtDeleteBillsArgs {

    @Getter @Setter private String entityKey;
    private List<Long> tBillIds;

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    public void settBillIds(List<Long> tBillIds) {
        this.tBillIds = tBillIds;
    }
}
