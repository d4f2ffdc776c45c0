/*
 * Decimal-field request that exposes the inherited old value as a BigDecimal. The getter cast
 * fails if a non-decimal value was stored through the base class.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.math.BigDecimal;

import kd.bos.entity.ctbotp.CtDataEntityField;

public class CtDecimalFieldSetValueRequest extends CtSetValueRequest {

	@Override
	public CtDataEntityField getTargetFieldProp() {
		return super.getTargetFieldProp();
	}

	public BigDecimal getOldValue(){
		return (BigDecimal)this.oldValue;
	}
	
	public void setOldValue(BigDecimal oldValue) {
		this.oldValue = oldValue;
	}

}
