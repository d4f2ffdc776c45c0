// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.filter;

/** How a filter row joins the next one. A row stores it as its value ("0"/"1") or its name. */
public enum LogicOperate {
    AND(0), OR(1);

    private final int value;

    LogicOperate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The operate a row's logic text names; AND when blank or unknown. */
    public static LogicOperate of(String logic) {
        if (logic != null && (logic.trim().equals(String.valueOf(OR.value)) || logic.trim().equalsIgnoreCase(OR.name()))) {
            return OR;
        }
        return AND;
    }
}
