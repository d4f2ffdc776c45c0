/*
 * Set-value request for a decimal target field; the inherited property and old value are cast to
 * DecimalProp and BigDecimal, which throws ClassCastException for any other type.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.math.BigDecimal;

import kd.bos.entity.property.DecimalProp;

public class CtSaveDecimalFieldSetValueRequest extends CtSaveSetValueRequest {
	@Override
	public DecimalProp getTargetFieldProp() {
		return (DecimalProp) super.getTargetFieldProp();
	}

	public BigDecimal getOldValue() {
		return (BigDecimal)this.oldValue;
	}

	public void setOldValue(BigDecimal oldValue) {
		this.oldValue = oldValue;
	}
}
