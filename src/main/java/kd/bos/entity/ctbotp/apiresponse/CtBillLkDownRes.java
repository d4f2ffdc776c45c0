package kd.bos.entity.ctbotp.apiresponse;

import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtBFRow;
import lombok.Getter;
import lombok.Setter;

/**
 * Answer of getCtBillLkDown: downstream rows and the tables (tenant, account, entity) they belong
 * to.
 */
@Getter
@Setter
public class CtBillLkDownRes extends CtBotpApiRes {

    private List<CtBFRow> ctBFRowList;
    private List<CtTableInfoRes> ctTableInfos;
}
