/*
 * Works out how many decimal places a decimal field gets on a given row. It prefers a precision
 * read from the field's control field and otherwise uses the scale defined on the field itself.
 * The constructor chooses which precision property to read from the control field's base data,
 * based on whether the field is a price, amount or quantity field. It also builds one RowDataModel
 * over the entity that owns the field. getScale(DynamicObject) points that model at the row and
 * hands off to getScale(RowDataModel), which keeps the default whenever reading fails.
 */
package kd.bos.service.ctbotp.convert.getscale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 
 * 基于控制字段的精度。 
 * 精度的来源：控制字段（本字段若有控制字段）上的精度，或者是字段定义的精度。
 *
 */
class CtGetCtrlFieldPrecision implements ICtGetScale{
	private static final Log log = LogFactory.getLog(CtGetCtrlFieldPrecision.class);
	/** 默认精度（取字段定义精度） */
	int defScale;
	/** 控制字段标识 */
	String ctrlFldKey;
	/** 控制字段上的精度属性名 */
	String precisionPropName;
	/** 基础资料金额精度 */
    final static String CURR_AMOUNT_PRECISION = "amtprecision";
    /** 基础资料价格精度 */
    final static String CURR_PRICE_PRECISION = "priceprecision";
    /** 基础资料计量单位的精度 */
    final static String UNIT_PRECISION = "precision";
    
    /**
     * Reused across calls: each getScale(DynamicObject) resets its row context, so it always
     * reflects the last row passed in.
     */
    RowDataModel rowDataModel;

	public CtGetCtrlFieldPrecision(BillEntityType mainType,DecimalProp prop) {
		this.ctrlFldKey = prop.getControlPropName();
		// ICtGetScale.create only builds this class for price, amount or quantity fields, so one
		// of these branches sets precisionPropName there.
		if (prop instanceof PriceProp) {
			precisionPropName = CURR_PRICE_PRECISION;
		} else if (prop instanceof AmountProp) {
			precisionPropName = CURR_AMOUNT_PRECISION;
		} else if (prop instanceof QtyProp) {
			precisionPropName = UNIT_PRECISION;
		}
		this.defScale = prop.getScale();
		// The model is built for the entity that owns the field, so control field keys resolve
		// relative to that entity's rows.
		this.rowDataModel = new RowDataModel(prop.getParent().getName(),mainType);
	}
	
	/** 
	 * @see kd.bos.service.ctbotp.convert.getscale.ICtGetScale#getScale(kd.bos.dataentity.entity.DynamicObject) 
	 */
	@Override
	public int getScale(DynamicObject activeRow) {
		rowDataModel.setRowContext(activeRow);
		return getScale(rowDataModel);
	}

	/** 
	 * @see kd.bos.service.ctbotp.convert.getscale.ICtGetScale#getScale(kd.bos.entity.formula.RowDataModel) 
	 */
	@Override
	public int getScale(RowDataModel rowDataModel) {
		// Example: a control field holding a currency object whose amtprecision is 2 yields 2. A
		// control value of Integer 4 yields 4. A null value or any other type leaves the field's
		// defined scale.
		int scale = defScale;
		try {
			Object ctrlFldObj = rowDataModel.getValue(ctrlFldKey);
			if (ctrlFldObj != null) {
				if (ctrlFldObj instanceof DynamicObject) {
					// The property name was chosen by field kind in the constructor: amtprecision
					// for amounts, priceprecision for prices, precision for quantities.
					scale = ((DynamicObject) ctrlFldObj).getInt(precisionPropName);
				} else if (ctrlFldObj instanceof Integer) {
					scale = (Integer) ctrlFldObj;
				}
			}
		} catch (Throwable ex) {
			// 取精度失败时沿用默认精度
		}
		return scale;
	}

}
