package kd.bos.entity.ctbotp.log;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Detail of a tracker log: tracker rows before, rows added and ids removed.
 */
@Getter
@Setter
public class CtTCLogDetailInfo {

    private String entityKey;
    private String linkEntryKey;
    private List<CtTCLogRow> histRows = new ArrayList<>();
    private List<CtTCLogRow> addRows = new ArrayList<>();
    private List<Long> delTcIds = new ArrayList<>();
}
