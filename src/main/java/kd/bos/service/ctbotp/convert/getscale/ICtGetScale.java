/*
 * Defines how decimal places are looked up per row, either from a row object or from a
 * RowDataModel. The static create factory picks the strategy: a fixed scale, or a scale read from
 * the field's control field.
 */
package kd.bos.service.ctbotp.convert.getscale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;

/** 
 * 获取小数位接口 
*/
public interface ICtGetScale {
	
	int getScale(DynamicObject activeRow);
	
	int getScale(RowDataModel rowDataModel);
	
	public static ICtGetScale create(BillEntityType mainType, DecimalProp prop) {
		ICtGetScale getScale = null;
		if (prop == null) {
			// A null field gets a fixed scale of 10.
			getScale = new CtGetDefScale(10);
		} else {
			String ctrlFldKey = prop.getControlPropName();
			if (StringUtils.isBlank(ctrlFldKey)) {
				getScale = new CtGetDefScale(prop.getScale());
			} else {
				// The control field key must resolve on the main entity type. A blank or
				// unresolved key falls back to the field's own scale.
				IDataEntityProperty ctrlProp = mainType.findProperty(ctrlFldKey);
				if (ctrlProp == null) {
					getScale = new CtGetDefScale(prop.getScale());
				} else if (prop instanceof AmountProp || prop instanceof PriceProp || prop instanceof QtyProp) {
					getScale = new CtGetCtrlFieldPrecision(mainType,prop);
				} else {
					getScale = new CtGetDefScale(prop.getScale());
				}
			}							
		}
		return getScale;
	}
}
