/*
 * Builds a map key for grouping target base-data fields, with identity set by the target field's
 * name together with the name of the base-data entity type it references. The constructor fixes
 * both parts and works out the hash code once, so neither can change after the key is placed in a
 * map. The source field property can be set later and plays no part in hashing or equality.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;

class CtOrgSeprFieldGroupKey {
    // 源分录字段信息
    private IDataEntityProperty sourceFieldProp;
    // 组织隔离的字段信息，比如：material.stocktypeid
    private BasedataProp targetFieldProp;
    /**
     * Referenced base-data type of the target field; its name is copied into
     * targetFieldRefEntityNumber at construction.
     */
    private BasedataEntityType targetFieldRefType;
    // 字段的基础资料类型，或值标签的字段，比如：基础资料类型material.entryentity.stocktypeid
    private String targetFieldRefEntityNumber;
    /**
     * Hash worked out once in the constructor from the same two strings that equals compares, so
     * equal keys get equal hashes.
     */
    private int hashcode;

    public CtOrgSeprFieldGroupKey(BasedataProp targetFieldProp,
        BasedataEntityType targetFieldRefType) {
        this.targetFieldProp = targetFieldProp;
        this.targetFieldRefType = targetFieldRefType;
        this.targetFieldRefEntityNumber =
            targetFieldRefType == null ? null : targetFieldRefType.getName();
        // Starts at 1 and folds in the field name only when the field and its name are present,
        // and adds 0 for a null entity number, so null parts still give a stable hash.
        hashcode = 1;
        if (targetFieldProp != null && targetFieldProp.getName() != null) {
            hashcode = 31 * hashcode + targetFieldProp.getName().hashCode();
        }
        hashcode = 31 * hashcode;
        hashcode = 31 * hashcode + (targetFieldRefEntityNumber == null ? 0
            : targetFieldRefEntityNumber.hashCode());

    }

    public IDataEntityProperty getSourceFieldProp() {
        return sourceFieldProp;
    }

    public void setSourceFieldProp(IDataEntityProperty sourceFieldProp) {
        this.sourceFieldProp = sourceFieldProp;
    }

    public BasedataProp getTargetFieldProp() {
        return targetFieldProp;
    }

    public BasedataEntityType getTargetFieldRefType() {
        return targetFieldRefType;
    }

    public String getTargetFieldRefEntityNumber() {
        return targetFieldRefEntityNumber;
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        // A null or an object of any other type is never equal.
        if (!(obj instanceof CtOrgSeprFieldGroupKey)) {
            return false;
        }

        CtOrgSeprFieldGroupKey other = (CtOrgSeprFieldGroupKey) obj;
        // Entity numbers go through StringUtils.equals, but the field names are read from both
        // target props directly, so both keys need a non-null target field.
        return StringUtils.equals(getTargetFieldRefEntityNumber(),
            other.getTargetFieldRefEntityNumber())
            && StringUtils.equals(getTargetFieldProp().getName(),
                other.getTargetFieldProp().getName());
    }
}
