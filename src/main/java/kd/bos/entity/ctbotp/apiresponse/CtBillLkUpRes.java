package kd.bos.entity.ctbotp.apiresponse;

import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtBFRow;
import lombok.Getter;
import lombok.Setter;

/**
 * Answer of getCtBillLkUp: upstream rows and the tables (tenant, account, entity) they belong to.
 */
@Getter
@Setter
public class CtBillLkUpRes extends CtBotpApiRes {

    private List<CtBFRow> ctBFRowList;
    private List<CtTableInfoRes> ctTableInfos;
}
