package kd.bos.entity.ctbotp.log;

import lombok.Getter;
import lombok.Setter;

/**
 * A tracker row in a log: id, source table/bill/entry, target table/bill/entry.
 */
@Getter
@Setter
public class CtTCLogRow {

    private Long id;
    private Long st;
    private Long sb;
    private Long si;
    private Long tt;
    private Long tb;
    private Long ti;
}
