/*
 * Key whose equality depends only on the target basedata property name and the referenced entity
 * type name, both fixed at construction, so it can group requests in hash maps and sets. The hash
 * is computed once in the constructor from those same two strings, which keeps it consistent with
 * equals. The settable source property takes part in neither.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;

class CtOrgSeprFieldGroupKey {

	private IDataEntityProperty sourceFieldProp;
	private BasedataProp targetFieldProp;
	private BasedataEntityType targetFieldRefType;
	private String targetFieldRefEntityNumber;
	private int hashcode;

	public CtOrgSeprFieldGroupKey(BasedataProp targetFieldProp,BasedataEntityType targetFieldRefType){
		this.targetFieldProp = targetFieldProp;
		this.targetFieldRefType = targetFieldRefType;
		this.targetFieldRefEntityNumber = (targetFieldRefType == null)? null : targetFieldRefType.getName();


		// Example: with a null property or property name the result stays 1, the next step makes
		// it 31, and the last gives 961 plus the entity name hash, or just 961 when the type is
		// null.
		int result = 1;
		if (this.targetFieldProp != null && this.targetFieldProp.getName() != null) {
			result = 31 * result + this.targetFieldProp.getName().hashCode();
		}

		result = 31 * result;
		result = 31 * result + (this.targetFieldRefEntityNumber == null ? 0 : this.targetFieldRefEntityNumber.hashCode());

		this.hashcode = result;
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
		return this.hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CtOrgSeprFieldGroupKey))
			return false;
		CtOrgSeprFieldGroupKey other = (CtOrgSeprFieldGroupKey) obj;
		return  StringUtils.equals(this.getTargetFieldRefEntityNumber(), other.getTargetFieldRefEntityNumber()) &&
				StringUtils.equals(this.getTargetFieldProp().getName(), other.getTargetFieldProp().getName());
	}
}
