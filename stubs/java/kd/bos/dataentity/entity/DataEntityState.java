// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.util.Map;

/** Where a data entity came from: loaded from the database or new, its row key snapshots, its entry paging. */
public class DataEntityState {

    private boolean fromDatabase;
    private PkSnapshotSet pkSnapshotSet;
    private Map<String, EntryInfo> entryInfos;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    public Map<String, EntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(Map<String, EntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
