package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * One bill type map: a source bill type (null or 0 = any) to a target bill type (null or 0 = any),
 * or to none when pushing that source type is forbidden.
 */
@Data
public class CtBillTypeMapItem {
    private Long sourceBillTypeId;
    private Long targetBillTypeId;
    private boolean cannotPush;
}
