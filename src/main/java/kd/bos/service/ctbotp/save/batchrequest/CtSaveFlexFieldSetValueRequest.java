/*
 * Set-value request for a flex target field, carrying the source-side data a batch flex helper
 * gathers: field map item, mapping field, source row ids, basedata numbers and values, flex id and
 * flex value. setValue writes newValue through the flex prop's reference-id property on activeRow,
 * logging the whole row as JSON before and after the write.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataFlexValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.FlexProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.service.ctbotp.save.mapping.CtSaveMappingFlexField;

public class CtSaveFlexFieldSetValueRequest extends CtSaveSetValueRequest {
	private static final Log logger = LogFactory.getLog(CtSaveFlexFieldSetValueRequest.class);
	private CtFieldMapItem fieldMapItem;
	private CtSaveMappingFlexField mappingField;
	
	// 源单据ID（多个，关联出BD与核算）
	private List<Object> srcRowIds;

	private Object flexId;

	private CtDataFlexValue ctDataFlexValue;
	// 源单据基础资料的安全编码集合
	private Object basedataNumbers;

	public List<CtDataBaseDataValue> getCtDataBaseDataInfos() {
		return ctDataBaseDataInfos;
	}

	public void setCtDataBaseDataInfos(List<CtDataBaseDataValue> ctDataBaseDataInfos) {
		this.ctDataBaseDataInfos = ctDataBaseDataInfos;
	}

	/**
	 * Source basedata values, kept alongside basedataNumbers; both are only stored and returned
	 * here.
	 */
	private List<CtDataBaseDataValue> ctDataBaseDataInfos;

	/**
	 * Narrowed to FlexProp by cast; a target of another property type throws ClassCastException.
	 */
	@Override
	public FlexProp getTargetFieldProp() {
		return (FlexProp) super.getTargetFieldProp();
	}

	public Object getBasedataNumbers() {
		return this.basedataNumbers;
	}


	public void setBasedataNumbers(Object basedataNumbers) {
		this.basedataNumbers = basedataNumbers;
	}
	
	public CtFieldMapItem getFieldMapItem() {
		return this.fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public CtSaveMappingFlexField getMappingField() {
		return this.mappingField;
	}

	public void setMappingField(CtSaveMappingFlexField mappingField) {
		this.mappingField = mappingField;
	}

	public List<Object> getSrcRowIds() {
		return this.srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	public Object getFlexId() {
		return this.flexId;
	}

	public void setFlexId(Object flexId) {
		this.flexId = flexId;
	}

	public CtDataFlexValue getCtDataFlexValue() {
		return this.ctDataFlexValue;
	}

	public void setCtDataFlexValue(CtDataFlexValue ctDataFlexValue) {
		this.ctDataFlexValue = ctDataFlexValue;
	}

	/**
	 * Only the reference-id property of the flex prop is written, not the flex prop itself.
	 */
	@Override
	public void setValue() {
		// The row is serialized to JSON on every call, whatever the log level, so the cost grows
		// with the row's size.
		String activeRowJson = SerializationUtils.toJsonString(DynamicObjectUtil.serializeToMap(activeRow));
		logger.info("before setValue activeRowJson is " + activeRowJson);
		getTargetFieldProp().getRefIdProp().setValue(activeRow, newValue);
		// Serialized again after the write so the second log line shows the changed row.
		activeRowJson = SerializationUtils.toJsonString(DynamicObjectUtil.serializeToMap(activeRow));
		logger.info("this.getTargetFieldProp().getRefIdProp() is " + getTargetFieldProp().getRefIdProp().toPlainString());
		logger.info("after setValue activeRowJson is " + activeRowJson);
	}
}
