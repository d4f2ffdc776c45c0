package kd.bos.entity.ctbotp.apiresponse;

import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtBFRow;
import lombok.Getter;
import lombok.Setter;

/**
 * Answer of getCtEntryLkUp: upstream entry rows.
 */
@Getter
@Setter
public class CtEntryLkUpRes extends CtBotpApiRes {

    private List<CtBFRow> ctBFRowList;
}
