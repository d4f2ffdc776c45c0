package kd.bos.entity.ctbotp;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One item of a flex value: the item, its basedata entity, value, key and number.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CtFlexItem {
    private String itemId;
    private String itemEntityKey;
    private Object itemValue;
    private String itemPkProp;
    private String itemNumberVal;
    private String itemNumberProp;
    private int itemValueType;
}
