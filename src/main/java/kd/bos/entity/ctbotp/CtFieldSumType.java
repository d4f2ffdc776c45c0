package kd.bos.entity.ctbotp;

/**
 * How the values of several source rows merge into one target value.
 */
public enum CtFieldSumType {
    First(0), Sum(1), Average(2), Count(3), Max(4), Min(5), Join(6), Date_Max(7), Date_Min(8);

    private final int value;

    CtFieldSumType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
