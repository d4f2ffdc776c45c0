package kd.bos.entity.ctbotp.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of buildSimpleBaseData: ids of the chosen basedata and their display values.
 */
@Getter
@Setter
public class SimpleBaseDataDto {

    private List<String> ids;
    private Object values;
}
