/*
 * Identifies one source row by five values (bill id, entry id and sequence, sub-entry id and
 * sequence) so it can act as a hash key and be matched back to loaded rows. The two create
 * factories read these values through the readers held by an AbstractCtEntityMap. One reads a
 * query Row through field aliases; the other reads a DynamicObject through property maps. Equality
 * and hashing use only those five values, so two ids that differ only in groupKeys count as the
 * same row.
 */
package kd.bos.service.ctbotp.convert.group;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ctbotp.convert.compiler.AbstractCtEntityMap;

public class CtSourceRowId {
    private Object billId;
    private Object entryId;
    private int entrySeq;
    private Object subEntryId;
    private int subEntrySeq;
    /**
     * Carried alongside the id but left out of equals, hashCode and toString.
     */
    private List<CtSourceRowsGroupKey> groupKeys;

    public CtSourceRowId() {
    }

    public static CtSourceRowId create(AbstractCtEntityMap entityMap, Row row) {
        CtSourceRowId sourceRowId = new CtSourceRowId();
        sourceRowId.setBillId(entityMap.getSrcBillIdReader().getValue(entityMap.getSrcFldAlias(), row));
        sourceRowId.setEntryId(entityMap.getSrcEntryIdReader().getValue(entityMap.getSrcFldAlias(), row));
        // The reader's value is cast straight to int, so it must be an Integer: a null fails on
        // unboxing and any other type fails the cast.
        sourceRowId.setEntrySeq((int)entityMap.getSrcEntrySeqReader().getValue(entityMap.getSrcFldAlias(), row));
        sourceRowId.setSubEntryId(entityMap.getSrcSubEntryIdReader().getValue(entityMap.getSrcFldAlias(), row));
        sourceRowId.setSubEntrySeq((int)entityMap.getSrcSubEntrySeqReader().getValue(entityMap.getSrcFldAlias(), row));
        return sourceRowId;
    }

    /**
     * Reads the same five values as the Row overload, but from a loaded DynamicObject, through the
     * map's base-data property info and source field properties.
     */
    public static CtSourceRowId create(AbstractCtEntityMap entityMap, DynamicObject row) {
        CtSourceRowId sourceRowId = new CtSourceRowId();
        sourceRowId.setBillId(entityMap.getSrcBillIdReader().getValue(entityMap.getBaseDataPropInfoMap(), entityMap.getSrcFldPropertys(), row));
        sourceRowId.setEntryId(entityMap.getSrcEntryIdReader().getValue(entityMap.getBaseDataPropInfoMap(), entityMap.getSrcFldPropertys(), row));
        sourceRowId.setEntrySeq((int)entityMap.getSrcEntrySeqReader().getValue(entityMap.getBaseDataPropInfoMap(), entityMap.getSrcFldPropertys(), row));
        sourceRowId.setSubEntryId(entityMap.getSrcSubEntryIdReader().getValue(entityMap.getBaseDataPropInfoMap(), entityMap.getSrcFldPropertys(), row));
        sourceRowId.setSubEntrySeq((int)entityMap.getSrcSubEntrySeqReader().getValue(entityMap.getBaseDataPropInfoMap(), entityMap.getSrcFldPropertys(), row));
        return sourceRowId;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public Object getSubEntryId() {
        return subEntryId;
    }

    public void setSubEntryId(Object subEntryId) {
        this.subEntryId = subEntryId;
    }

    public int getSubEntrySeq() {
        return subEntrySeq;
    }

    public void setSubEntrySeq(int subEntrySeq) {
        this.subEntrySeq = subEntrySeq;
    }

    public List<CtSourceRowsGroupKey> getGroupKeys() {
        return groupKeys;
    }

    public void setGroupKeys(List<CtSourceRowsGroupKey> groupKeys) {
        this.groupKeys = groupKeys;
    }

    /**
     * Combines the same five values that equals compares, in base 31, counting a null id as 0; for
     * example, all ids null and both sequences 0 give 31^5 = 28629151.
     */
    public int hashCode() {
        int result = 1;
        result = 31 * result + (this.billId == null ? 0 : this.billId.hashCode());
        result = 31 * result + (this.entryId == null ? 0 : this.entryId.hashCode());
        result = 31 * result + this.entrySeq;
        result = 31 * result + (this.subEntryId == null ? 0 : this.subEntryId.hashCode());
        result = 31 * result + this.subEntrySeq;
        return result;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CtSourceRowId)) {
            return false;
        } else {
            CtSourceRowId other = (CtSourceRowId)obj;
            // Ids are compared with equals and sequences with ==, so an Integer id 1 and a Long id
            // 1 are different rows.
            return this.equalsValue(this.billId, other.getBillId()) && this.equalsValue(this.entryId, other.getEntryId()) && this.entrySeq == other.getEntrySeq() && this.equalsValue(this.subEntryId, other.getSubEntryId()) && this.subEntrySeq == other.getSubEntrySeq();
        }
    }

    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

    public String toString() {
        // Each sequence is printed before its id, in the order bill, entry seq, entry id,
        // sub-entry seq, sub-entry id.
        return String.format("%s, %s, %s, %s, %s", this.billId, this.entrySeq, this.entryId, this.subEntrySeq, this.subEntryId);
    }
}
