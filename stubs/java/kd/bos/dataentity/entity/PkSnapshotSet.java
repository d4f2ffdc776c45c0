// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/** Snapshots of the row keys of the tables of one data entity, taken when it was loaded. */
public class PkSnapshotSet {

    public List<PkSnapshot> Snapshots = new ArrayList<>();

    /** The snapshot of a table, or null. */
    public PkSnapshot get(String tableName) {
        for (PkSnapshot snapshot : Snapshots) {
            if (snapshot.TableName != null && snapshot.TableName.equalsIgnoreCase(tableName)) {
                return snapshot;
            }
        }
        return null;
    }
}
