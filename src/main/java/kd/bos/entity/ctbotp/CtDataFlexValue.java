package kd.bos.entity.ctbotp;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A flex field value: the flex id and its items.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CtDataFlexValue {
    private Long flexId;
    private Map<String, CtFlexItem> flexItemMap = new LinkedHashMap<>();
}
