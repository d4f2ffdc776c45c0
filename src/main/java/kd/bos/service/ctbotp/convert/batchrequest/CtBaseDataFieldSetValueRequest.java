/*
 * Carries one base data field assignment. The batch groups requests by base entity number and
 * primary key, runs one lookup per entity, and turns the looked-up text into this request's new
 * value.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;

//基础资料控件设值请求
public class CtBaseDataFieldSetValueRequest extends CtSetValueRequest {
	private CtFieldMapItem fieldMapItem;
	/**
	 * A null value makes the batch skip this request both when grouping ids and when setting
	 * values.
	 */
	private CtDataBaseDataValue baseDataValue; // 设置的新值
	private List<Object> srcRowIds;

	public CtFieldMapItem getFieldMapItem() {
		return fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public CtDataBaseDataValue getBaseDataValue() {
		return baseDataValue;
	}

	public void setBaseDataValue(CtDataBaseDataValue baseDataValue) {
		this.baseDataValue = baseDataValue;
	}

	public List<Object> getSrcRowIds() {
		return srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}
}
