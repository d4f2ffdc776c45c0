package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Field maps of a rule.
 */
@Data
public class CtFieldMapPolicy {
    private List<CtFieldMapItem> ctFieldMapItems = new ArrayList<>();
}
