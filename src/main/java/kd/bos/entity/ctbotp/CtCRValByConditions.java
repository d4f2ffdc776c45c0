package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Items of a conditional value, tried by seq.
 */
@Data
public class CtCRValByConditions {
    private List<CtCRValByCondition> items = new ArrayList<>();
}
