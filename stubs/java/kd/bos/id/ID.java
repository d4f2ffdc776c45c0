// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.id;

/**
 * Ids from the clock: milliseconds since 2020, then this process's number, then a counter within the
 * millisecond, so that hosts on their own databases hand out distinct ids.
 */
public final class ID {

    private static final long EPOCH = 1577836800000L;
    private static final long NODE = ProcessHandle.current().pid() & 0xFFF;
    private static final long MAX_COUNT = 0x3FF;
    private static long lastMillis;
    private static long count;

    private ID() {
    }

    public static synchronized Long genLongId() {
        long now = System.currentTimeMillis() - EPOCH;
        if (now > lastMillis) {
            count = 0;
        } else if (++count > MAX_COUNT) {
            now = lastMillis + 1;
            count = 0;
        } else {
            now = lastMillis;
        }
        lastMillis = now;
        return (now << 22) | (NODE << 10) | count;
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
