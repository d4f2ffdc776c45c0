package kd.bos.entity.ctbotp.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of deleteRules: ids of the rules to delete.
 */
@Getter
@Setter
public class DeleteRuleDto {

    private List<String> delRuleIds;
}
