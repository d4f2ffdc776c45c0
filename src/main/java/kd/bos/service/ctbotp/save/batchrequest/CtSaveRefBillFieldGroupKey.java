/*
 * Key object whose identity is the target ref-bill field name plus the referenced entity number.
 * The hash is fixed in the constructor and equals compares those same two strings, so equal keys
 * share a hash. sourceFieldProp can change later but affects neither.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.RefBillProp;

class CtSaveRefBillFieldGroupKey {
	private IDataEntityProperty sourceFieldProp;
	private RefBillProp targetFieldProp;
	private BillEntityType targetFieldRefType;
	private String targetFieldRefEntityNumber;
	private int hashcode;
	public CtSaveRefBillFieldGroupKey(RefBillProp targetFieldProp, BillEntityType targetFieldRefType) {
		this.targetFieldProp = targetFieldProp;
		this.targetFieldRefType = targetFieldRefType;
		// The entity number is the ref type's name, or null when no ref type is given.
		this.targetFieldRefEntityNumber = (targetFieldRefType == null ? null : targetFieldRefType.getName());

		// Example: with no field name and a null entity number, 1 becomes 31 after the bare
		// multiply, then 961; when the name is present, its hash is added before that multiply.
		hashcode = 1;
		if (this.targetFieldProp != null && this.targetFieldProp.getName() != null)
			hashcode = 31 * hashcode + this.targetFieldProp.getName().hashCode();
		hashcode = 31 * hashcode;
		hashcode = 31 * hashcode
				+ ((this.targetFieldRefEntityNumber == null) ? 0 : this.targetFieldRefEntityNumber.hashCode());
	}

	public IDataEntityProperty getSourceFieldProp() {
		return this.sourceFieldProp;
	}

	public void setSourceFieldProp(IDataEntityProperty sourceFieldProp) {
		this.sourceFieldProp = sourceFieldProp;
	}

	public RefBillProp getTargetFieldProp() {
		return this.targetFieldProp;
	}

	public BillEntityType getTargetFieldRefType() {
		return this.targetFieldRefType;
	}

	public String getTargetFieldRefEntityNumber() {
		return this.targetFieldRefEntityNumber;
	}

	@Override
	public int hashCode() {
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		// Null or any other type yields false.
		if (!(obj instanceof CtSaveRefBillFieldGroupKey)) {
			return false;
		}
		CtSaveRefBillFieldGroupKey other = (CtSaveRefBillFieldGroupKey) obj;
		return (StringUtils.equals(getTargetFieldRefEntityNumber(), other.getTargetFieldRefEntityNumber())
				&& StringUtils.equals(getTargetFieldProp().getName(), other.getTargetFieldProp().getName()));
	}
}
