/*
 * Gives every value-getting mode a do-nothing default: both getValue overloads return null, and
 * getVars returns a new empty list on each call. batchPreCall returns false, meaning no batch
 * function work was collected. Subclasses such as the constant and formula modes override only the
 * members they need.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/** 
 * 数据获取模式抽象基类 
*/
public class AbstractCtGetValueMode implements ICtGetValueMode{

	/** 
	 * @see kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode#getValue(java.util.Map, java.util.Map, kd.bos.dataentity.entity.DynamicObject) 
	 */
	@Override
	public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// Row-object path, fed with base data field info, field properties and the current source
		// row.
		return null;
	}

	/** 
	 * @see kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode#getValue(java.util.Map, kd.bos.algo.Row) 
	 */
	@Override
	public Object getValue(Map<String, String> fldAlias, Row row) {
		// Streaming path, where fields are reached through alias names in an algo Row.
		return null;
	}

	/** 
	 * @see kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode#getVars() 
	 */
	@Override
	public List<ICtVariableMode> getVars() {
		//无变量
		return new ArrayList<ICtVariableMode>();
	}
	
	/** 
	 * <p>表达式函数批量调用的预处理接口</p>
	 *
	 * @see kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode#batchPreCall(java.util.Map, kd.bos.dataentity.entity.DynamicObject)
	 */
	@Override
	public boolean batchPreCall(Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow) {
		// False tells the caller that this mode collected no batch function parameters for the
		// row; CtGetFormulaValue returns true when it did.
		return false;
	}

}
