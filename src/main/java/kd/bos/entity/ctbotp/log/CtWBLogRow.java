package kd.bos.entity.ctbotp.log;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * A write-back snapshot row in a log: id, tracker row id, source table/bill/entry, rule version,
 * rule item and value.
 */
@Getter
@Setter
public class CtWBLogRow {

    private Long id;
    private Long tc;
    private Long st;
    private Long sb;
    private Long si;
    private Long rv;
    private Long ri;
    private BigDecimal v;
}
