/*
 * Returns one fixed scale for every row, ignoring the row argument in both overloads.
 * ICtGetScale.create picks it whenever a field has no usable control field or is not an amount,
 * price or quantity field.
 */
package kd.bos.service.ctbotp.convert.getscale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.RowDataModel;

/** 
 * 默认精度模式（取字段定义精度或对象定义小数精度） 
*/
class CtGetDefScale implements ICtGetScale{
	int scale;

	public CtGetDefScale(int scale) {
		super();
		this.scale = scale;
	}

	/** 
	 * @see kd.bos.service.ctbotp.convert.getscale.ICtGetScale#getScale(kd.bos.dataentity.entity.DynamicObject) 
	 */
	@Override
	public int getScale(DynamicObject activeRow) {
		return scale;
	}

	/** 
	 * @see kd.bos.service.ctbotp.convert.getscale.ICtGetScale#getScale(kd.bos.entity.formula.RowDataModel) 
	 */
	@Override
	public int getScale(RowDataModel rowDataModel) {
		return scale;
	}

}
