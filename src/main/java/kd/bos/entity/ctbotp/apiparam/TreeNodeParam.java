package kd.bos.entity.ctbotp.apiparam;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getSourceTreeNode: the source bill, its entities to show and the target field class.
 */
@Getter
@Setter
public class TreeNodeParam {

    private String sourceEntityNumber;
    private Set<String> entityNumbers;
    private String targetProperty;
}
