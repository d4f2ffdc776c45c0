package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Bill type maps of a rule.
 */
@Data
public class CtBillTypeMapPolicy {
    private List<CtBillTypeMapItem> items = new ArrayList<>();
}
