package kd.bos.entity.ctbotp.dto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of findProperty: a target field's property class and its master entities.
 */
@Getter
@Setter
public class TargetFieldPropInfo {

    private String targetProperty;
    private Set<String> entityNumbers;
}
