package kd.bos.entity.ctbotp.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.botp.track.BFTrackerOpType;
import lombok.Getter;
import lombok.Setter;

/**
 * Detail of a write-back log: snapshot rows before, rows added and ids removed.
 */
@Getter
@Setter
public class CtWBLogDetailInfo {

    private String entityKey;
    private String linkEntryKey;
    private String opKey;
    private BFTrackerOpType opType;
    private String sdbRouteKey;
    private List<CtWBLogRow> histWBs = new ArrayList<>();
    private List<CtWBLogRow> addWBs = new ArrayList<>();
    private List<Long> delWbIds = new ArrayList<>();
}
