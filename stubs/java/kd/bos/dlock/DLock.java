// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A named lock held in this process. */
public class DLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        locked = HELD.add(key);
        return locked;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
