package kd.bos.entity.ctbotp;

/**
 * How source rows are grouped into target bills or rows.
 */
public enum CtGroupByMode {
    OneToOne, AllInOne, GroupByField
}
