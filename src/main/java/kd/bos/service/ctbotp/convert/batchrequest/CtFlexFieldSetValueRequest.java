/*
 * Request for one flex (auxiliary) field value in a batch. It carries the field mapping item, the
 * mapping field, the flex master-data id, a map of flex values, the flex items and the source row
 * ids. The source flex property and the basedata property are both read through the mapping field,
 * so the mapping field must be set before either getter or setValue is used. setValue hands the
 * inherited active row and new value to the mapping field, which performs the actual write.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFlexItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.service.ctbotp.convert.mapping.CtMappingFlexField;

/**
 * 批量辅助资料上下文对象
 * 
 */
public class CtFlexFieldSetValueRequest extends CtSetValueRequest {

	private CtFieldMapItem fieldMapItem;
	private CtMappingFlexField mappingField;
	private Object flexId;//辅助资料主数据内码
	private Map<String, String> flexValMap;
	private List<CtFlexItem> ctFlexItemList;
	private List<Object> srcRowIds;

	public CtFieldMapItem getFieldMapItem() {
		return this.fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public CtMappingFlexField getMappingField() {
		return mappingField;
	}

	public void setMappingField(CtMappingFlexField mappingField) {
		this.mappingField = mappingField;
	}

	public Object getFlexId() {
		return flexId;
	}

	public void setFlexId(Object flexId) {
		this.flexId = flexId;
	}

	public Map<String, String> getFlexValMap() {
		return flexValMap;
	}

	public void setFlexValMap(Map<String, String> flexValMap) {
		this.flexValMap = flexValMap;
	}

	public List<CtFlexItem> getCtFlexItemList() {
		return ctFlexItemList;
	}

	public void setCtFlexItemList(List<CtFlexItem> ctFlexItemList) {
		this.ctFlexItemList = ctFlexItemList;
	}

	public List<Object> getSrcRowIds() {
		return srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	public FlexProp getSrcFlexProp(){
		return getMappingField().getSrcFlexProp();
	}

	public BasedataProp getBasedataProp() {
		return getMappingField().getBasedataProp();
	}

	@Override
	public void setValue(){
		// The active row and the new value must already be filled in on the base request.
		// Otherwise the mapping field receives whatever they currently hold.
		getMappingField().setFlexPropValue(activeRow,newValue);
	}
	

}
