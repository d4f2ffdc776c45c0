// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

/** Paging state of an entry as it was loaded. */
public class EntryInfo {

    private Integer rowCount;
    private int pageSize;
    private int startRowIndex;

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }
}
