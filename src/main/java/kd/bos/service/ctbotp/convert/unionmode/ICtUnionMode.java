/*
 * Defines how values from several source rows merge into one target value, plus a factory that
 * picks the merging class for a CtFieldSumType. Each class wraps a per-row value mode set through
 * setValueMode, which must be called before getValue or batchPreCall.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;

/**
 * 将取值模式包装的对象
 */
public interface ICtUnionMode {
	
	/**
	 * 取被包装的取值模式
	 */
	ICtGetValueMode getValueMode();
	
	/**
	 * In AbstractCtUnionMode, this call also derives the row id property from the mode's
	 * variables.
	 */
	void setValueMode(ICtGetValueMode valueMode);
	
	/**
	 * 按合并方式取得的值
	 * @param baseDataPropInfoMap 附加的基础资料属性
	 * @param fldProperties 当前单据的属性集合
	 * @param sourceRows 参与合并的所有数据包
	 */
	Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows);
	/**
	 * 批量执行包含的取值模式的预调用
	 * @param fldProperties 当前单据属性集合
	 * @param sourceRows 待转换的所有数据包
	 */
	boolean batchPreCall(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows);
	
	static ICtUnionMode create(CtFieldSumType sumType) {
		ICtUnionMode unionMode;
		// A null sumType makes the switch throw NullPointerException, and any constant not listed
		// falls back to the first-value mode. CtGetListValue is not produced here.
		switch (sumType) {
		case First:
			unionMode = new CtGetFirstValue();
			break;
		case Sum:
			unionMode = new CtGetSumValue();
			break;
		case Average:
			unionMode = new CtGetAverageValue();
			break;
		case Count:
			unionMode = new CtGetCountValue();
			break;
		case Max:
			unionMode = new CtGetMaxValue();
			break;
		case Min:
			unionMode = new CtGetMinValue();
			break;
		case Join:
			unionMode = new CtGetJoinValue();
			break;
		case Date_Max:
			unionMode = new CtGetDateMaxValue();
			break;
		case Date_Min:
			unionMode = new CtGetDateMinValue();
			break;
		default:
			unionMode = new CtGetFirstValue();
			break;
		}
		return unionMode;
	}
}
