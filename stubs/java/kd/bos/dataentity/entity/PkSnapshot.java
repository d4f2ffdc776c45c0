// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/** Primary keys of the rows of one table as they were loaded. */
public class PkSnapshot {

    public String TableName;
    public List<Object> Oids = new ArrayList<>();

    public PkSnapshot() {
    }

    public PkSnapshot(String tableName, List<Object> oids) {
        this.TableName = tableName;
        this.Oids = oids;
    }
}
