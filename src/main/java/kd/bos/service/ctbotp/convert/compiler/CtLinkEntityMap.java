/*
 * Holds the compiled mapping state for one link between a source entity and a target entity in a
 * conversion rule, building on AbstractCtEntityMap. addMappingField sorts each incoming mapping
 * field. Link fields fill dedicated slots or the control-field list, and their source variables
 * are registered. Other fields are checked against their target field type to spot main-org and
 * bill-type mappings, then handed to the superclass. compileSelectString builds the superclass
 * select string and then a row-id select string. compileQFilter and comileQFilter build "in"
 * filters on bill, entry or subentry ids, from selected list rows or from a source rows group.
 */
package kd.bos.service.ctbotp.convert.compiler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.constants.CtValueTypeEnum;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKeyBuilder;
import kd.bos.service.ctbotp.convert.mapping.CtMappingCtrlField;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSAccountId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSBillId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSLinkEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSLinkTableId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSTableId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSTenantCode;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTAccountId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTLinkEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTTenantCode;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingLinkField;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class CtLinkEntityMap extends AbstractCtEntityMap {
	private String sourceLinkEntityKey;
	private String targetLinkEntityKey;

	/**
	 * Readers for the source main org and bill type, stored through setters; nothing in this class
	 * reads them.
	 */
	private ICtGetValueMode srcMainOrgReader;
	private ICtGetValueMode srcBillTypeReader;
	/**
	 * Set by addMappingField when the target field type creates a MainOrgProp or BillTypeProp
	 * instance; null if no such mapping was added.
	 */
	private ICtMappingField mappingMainOrg;
	private ICtMappingField mappingBillType;
	private LinkEntryProp linkEntryProp;

	/**
	 * Each link slot holds at most one field: a later field of the same class replaces the earlier
	 * one in addMappingField.
	 */
	private CtMappingSTenantCode mappingSTenantCode;
	private CtMappingTTenantCode mappingTTenantCode;
	private CtMappingSAccountId mappingSAccountId;
	private CtMappingTAccountId mappingTAccountId;

	private CtMappingSTableId mappingSTableId;
	private CtMappingSBillId mappingSBillId;
	private CtMappingSEntityKey mappingSEntityKey;
	private CtMappingTEntityKey mappingTEntityKey;

	private CtMappingSLinkEntityKey mappingSLinkEntityKey;
	private CtMappingSLinkTableId mappingSLinkTableId;
	private CtMappingTLinkEntityKey mappingTLinkEntityKey;

	private CtMappingSId mappingSId;
	
	/**
	 * Package-private; collects link fields that match none of the dedicated slot classes. The
	 * getter returns this live list, not a copy.
	 */
	List<CtMappingCtrlField> mappingCtrlFields = new ArrayList<CtMappingCtrlField>();

	/**
	 * Comma-joined select list of row keys and grouping fields, filled by
	 * compileRowIdSelectString; null until compileSelectString runs.
	 */
	private String srcRowIdSelectString;

	public String getSourceLinkEntityKey() {
		return sourceLinkEntityKey;
	}

	public void setSourceLinkEntityKey(String sourceLinkEntityKey) {
		this.sourceLinkEntityKey = sourceLinkEntityKey;
	}

	public String getTargetLinkEntityKey() {
		return targetLinkEntityKey;
	}

	public void setTargetLinkEntityKey(String targetLinkEntityKey) {
		this.targetLinkEntityKey = targetLinkEntityKey;
	}

	public ICtGetValueMode getSrcMainOrgReader() {
		return srcMainOrgReader;
	}

	public void setSrcMainOrgReader(ICtGetValueMode srcMainOrgReader) {
		this.srcMainOrgReader = srcMainOrgReader;
	}

	public CtMappingSEntityKey getMappingSEntityKey() {
		return mappingSEntityKey;
	}

	public void setMappingSEntityKey(CtMappingSEntityKey mappingSEntityKey) {
		this.mappingSEntityKey = mappingSEntityKey;
	}

	public CtMappingTEntityKey getMappingTEntityKey() {
		return mappingTEntityKey;
	}

	public void setMappingTEntityKey(CtMappingTEntityKey mappingTEntityKey) {
		this.mappingTEntityKey = mappingTEntityKey;
	}

	public ICtGetValueMode getSrcBillTypeReader() {
		return srcBillTypeReader;
	}

	public void setSrcBillTypeReader(ICtGetValueMode srcBillTypeReader) {
		this.srcBillTypeReader = srcBillTypeReader;
	}

	public String getSrcRowIdSelectString() {
		return srcRowIdSelectString;
	}

	public ICtMappingField getMappingMainOrg() {
		return mappingMainOrg;
	}

	public ICtMappingField getMappingBillType() {
		return mappingBillType;
	}

	public LinkEntryProp getLinkEntryProp() {
		return linkEntryProp;
	}

	public void setLinkEntryProp(LinkEntryProp linkEntryProp) {
		this.linkEntryProp = linkEntryProp;
	}

	public CtMappingSTableId getMappingSTableId() {
		return mappingSTableId;
	}

	public void setMappingSTableId(CtMappingSTableId mappingSTableId) {
		this.mappingSTableId = mappingSTableId;
	}

	public CtMappingSBillId getMappingSBillId() {
		return mappingSBillId;
	}

	public void setMappingSBillId(CtMappingSBillId mappingSBillId) {
		this.mappingSBillId = mappingSBillId;
	}

	public CtMappingSId getMappingSId() {
		return mappingSId;
	}

	public void setMappingSId(CtMappingSId mappingSId) {
		this.mappingSId = mappingSId;
	}

	public List<CtMappingCtrlField> getMappingCtrlFields() {
		return mappingCtrlFields;
	}

	public CtMappingSTenantCode getMappingSTenantCode() {
		return mappingSTenantCode;
	}

	public void setMappingSTenantCode(CtMappingSTenantCode mappingSTenantCode) {
		this.mappingSTenantCode = mappingSTenantCode;
	}

	public CtMappingTTenantCode getMappingTTenantCode() {
		return mappingTTenantCode;
	}

	public void setMappingTTenantCode(CtMappingTTenantCode mappingTTenantCode) {
		this.mappingTTenantCode = mappingTTenantCode;
	}

	public CtMappingSAccountId getMappingSAccountId() {
		return mappingSAccountId;
	}

	public void setMappingSAccountId(CtMappingSAccountId mappingSAccountId) {
		this.mappingSAccountId = mappingSAccountId;
	}

	public CtMappingTAccountId getMappingTAccountId() {
		return mappingTAccountId;
	}

	public void setMappingTAccountId(CtMappingTAccountId mappingTAccountId) {
		this.mappingTAccountId = mappingTAccountId;
	}

	public CtMappingSLinkEntityKey getMappingSLinkEntityKey() {
		return mappingSLinkEntityKey;
	}

	public void setMappingSLinkEntityKey(CtMappingSLinkEntityKey mappingSLinkEntityKey) {
		this.mappingSLinkEntityKey = mappingSLinkEntityKey;
	}

	public CtMappingSLinkTableId getMappingSLinkTableId() {
		return mappingSLinkTableId;
	}

	public void setMappingSLinkTableId(CtMappingSLinkTableId mappingSLinkTableId) {
		this.mappingSLinkTableId = mappingSLinkTableId;
	}

	public CtMappingTLinkEntityKey getMappingTLinkEntityKey() {
		return mappingTLinkEntityKey;
	}

	public void setMappingTLinkEntityKey(CtMappingTLinkEntityKey mappingTLinkEntityKey) {
		this.mappingTLinkEntityKey = mappingTLinkEntityKey;
	}

	/**
	 * Sends a field down one of two paths by whether it implements ICtMappingLinkField. Only
	 * non-link fields reach super.addMappingField, and only when their target type can be
	 * instantiated.
	 */
	public void addMappingField(ICtMappingField mappingField) {
		if (mappingField instanceof ICtMappingLinkField) {
			// The chain tests classes in a fixed order, and the first match wins.
			if (mappingField instanceof CtMappingSTableId) {
				mappingSTableId = (CtMappingSTableId) mappingField;
			} else if (mappingField instanceof CtMappingSBillId) {
				mappingSBillId = (CtMappingSBillId) mappingField;
			} else if (mappingField instanceof CtMappingSId) {
				mappingSId = (CtMappingSId) mappingField;
			} else if (mappingField instanceof CtMappingSEntityKey) {
				mappingSEntityKey = (CtMappingSEntityKey) mappingField;
			} else if (mappingField instanceof CtMappingTEntityKey) {
				mappingTEntityKey = (CtMappingTEntityKey) mappingField;
			} else if (mappingField instanceof CtMappingSTenantCode) {
				mappingSTenantCode = (CtMappingSTenantCode) mappingField;
			} else if (mappingField instanceof CtMappingSAccountId) {
				mappingSAccountId = (CtMappingSAccountId) mappingField;
			} else if (mappingField instanceof CtMappingTTenantCode) {
				mappingTTenantCode = (CtMappingTTenantCode) mappingField;
			} else if (mappingField instanceof CtMappingTAccountId) {
				mappingTAccountId = (CtMappingTAccountId) mappingField;
			} else if (mappingField instanceof CtMappingSLinkEntityKey) {
				mappingSLinkEntityKey = (CtMappingSLinkEntityKey) mappingField;
			} else if (mappingField instanceof CtMappingSLinkTableId) {
				mappingSLinkTableId = (CtMappingSLinkTableId) mappingField;
			} else if (mappingField instanceof CtMappingTLinkEntityKey) {
				mappingTLinkEntityKey = (CtMappingTLinkEntityKey) mappingField;
			} else {
				// Any other link field is cast to CtMappingCtrlField, so a link field of an
				// unlisted class that is not a control field throws ClassCastException here.
				mappingCtrlFields.add((CtMappingCtrlField)mappingField);
			}
			// Link fields always get the SIMPLE value type on their target property, whatever
			// value type they were configured with.
			mappingField.getTargetFieldProp().setValueType(CtValueTypeEnum.SIMPLE.name());
			// Registers every source variable of the link field, so its source fields join the
			// fields this map tracks.
			for (CtSourceFieldVariable srcFieldVar : mappingField.getSrcFieldVars()) {
				this.addSourceField(srcFieldVar);
			}
		} else {
			// The target field type name is turned into a property instance only to test its
			// class.
			String jsClassName = mappingField.getFieldMap().getTargetFieldType();
			Object fieldClassType = TypesContainer.createInstance(jsClassName);
			// When no instance can be created, the field is dropped: it is neither recorded nor
			// passed to the superclass.
			if (fieldClassType == null) {
				return;
			}
			if (fieldClassType instanceof MainOrgProp) {
				mappingMainOrg = mappingField;
			} else if (fieldClassType instanceof BillTypeProp) {
				mappingBillType = mappingField;
			}
			super.addMappingField(mappingField);
		}
	}
	
	/**
	 * The superclass select string is compiled first. The row-id string then reads the srcFldAlias
	 * aliases, so it needs an alias for every entry, subentry and grouping field it selects.
	 */
	public void compileSelectString(CtSingleRuleContext ruleContext) {
		super.compileSelectString(ruleContext);
		compileRowIdSelectString(ruleContext);
	}

	/**
	 * Builds the select list in this order: main primary key, bill number, entry key and sequence,
	 * subentry key and sequence, then grouping fields. For example, primary key id, bill number
	 * billno and an entry key named E with alias a1 give "id,billno,E a1".
	 */
	private void compileRowIdSelectString(CtSingleRuleContext ruleContext) {
		BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
		List<String> selectFldStrings = new ArrayList<String>(20);
		Set<String> selectFldAlias = new HashSet<String>(20);

		// The main primary key is selected by its plain name, so its name, not an alias, goes into
		// the dedup set.
		String pkPropName = srcMainType.getPrimaryKey().getName();
		selectFldStrings.add(pkPropName);
		selectFldAlias.add(pkPropName);

		// The bill number is added only when it is named and its property has a non-blank alias.
		// The cast assumes that property is a TextProp.
		if (StringUtils.isNotBlank(srcMainType.getBillNo())
				&& !selectFldAlias.contains(srcMainType.getBillNo())) {
			if(StringUtils.isNotBlank(((TextProp)srcMainType.findProperty(srcMainType.getBillNo())).getAlias())) {
				selectFldStrings.add(srcMainType.getBillNo());
				selectFldAlias.add(srcMainType.getBillNo());
			}
		}

		// The entry primary key is always selected when an entry key is set. Its sequence is
		// selected only if the source type has that property.
		if (StringUtils.isNotBlank(sourceEntryKey)) {
			String entryPKPropName = getSourceEntryPKFullName();
			String alias = srcFldAlias.get(entryPKPropName);
			selectFldStrings.add(entryPKPropName + " " + alias);
			selectFldAlias.add(alias);

			String entrySeqPropName = getSourceEntrySeqFullName();
			if (srcMainType.findProperty(entrySeqPropName) != null) {
				String seqAlias = srcFldAlias.get(entrySeqPropName);
				selectFldStrings.add(entrySeqPropName + " " + seqAlias);
				selectFldAlias.add(seqAlias);
			}
		}

		if (StringUtils.isNotBlank(sourceSubEntryKey)) {
			String subEntryPKPropName = getSourceSubEntryPKFullName();
			String alias = srcFldAlias.get(subEntryPKPropName);
			selectFldStrings.add(subEntryPKPropName + " " + alias);
			selectFldAlias.add(alias);

			// The subentry sequence is first probed under sourceSubEntryKey + ".seq"; only when
			// found is it switched to the full sequence name used for the alias lookup and select.
			String subEntrySeqPropName = sourceSubEntryKey + ".seq";
			if (srcMainType.findProperty(subEntrySeqPropName) != null) {
				subEntrySeqPropName = getSourceSubEntrySeqFullName();
				String seqAlias = srcFldAlias.get(subEntrySeqPropName);
				selectFldStrings.add(subEntrySeqPropName + " " + seqAlias);
				selectFldAlias.add(seqAlias);
			}
		}

		// Adds fields used by the grouping key builders, skipping variables that are not source
		// fields. Fields are deduplicated by alias, so a field already selected above, or used by
		// two builders, appears once.
		for (CtSourceRowsGroupKeyBuilder builder : getSourceRowsGroupKeyBuilders()) {
			for (ICtVariableMode var : builder.getVars()) {
				if (!(var instanceof CtSourceFieldVariable)) {
					continue;
				}
				CtSourceFieldVariable srcField = (CtSourceFieldVariable) var;

				String fldAlias = srcFldAlias.get(srcField.getVar());
				if (selectFldAlias.contains(fldAlias)) {
					continue;
				}

				String selectFldString = srcField.getFullPropName() + " " + fldAlias;
				selectFldStrings.add(selectFldString);
				selectFldAlias.add(fldAlias);
			}
		}

		// Joins with bare commas, in insertion order, with no trailing separator.
		srcRowIdSelectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
	}

	/**
	 * Appends to the inherited qFilters list, so each call adds more filters. selectedRows must
	 * not be empty, because the first row is read before anything else.
	 */
	public void compileQFilter(CtSingleRuleContext ruleContext, List<ListSelectedRow> selectedRows) {
		// pushByBill is fixed true, so the first branch always runs: pkPropName stays "id" and the
		// filter is id in the selected rows' primary keys.
		boolean pushByBill = true;
		String pkPropName;
		Set<Object> pkValues = null;

		pkPropName = "id";
		ListSelectedRow firstSelectedRow = selectedRows.get(0);
		if (pushByBill) {
			pkValues = getSourcePKValues(selectedRows);
		} else if (isGetRowBySubEntryId(firstSelectedRow)) {
			pkPropName = getSourceSubEntryPKFullName();
			pkValues = getSourceSubEntryPKValues(selectedRows);
		} else if (isGetRowByEntryId(firstSelectedRow)) {
			pkPropName = getSourceEntryPKFullName();
			pkValues = getSourceEntryPKValues(selectedRows);
		} else {
			pkValues = getSourcePKValues(selectedRows);
		}

		// When rows are matched by entry or subentry id, the bill ids are also restricted to those
		// of the selected rows.
		if (!"id".equals(pkPropName)) {
			Set<Object> idSet = new HashSet<Object>(16);
			for (ListSelectedRow row : selectedRows) {
				idSet.add(row.getPrimaryKeyValue());
			}
			qFilters.add(new QFilter("id", "in", idSet));
		}
		qFilters.add(new QFilter(pkPropName, "in", pkValues));
	}
	
	/**
	 * Unlike compileQFilter, this returns the filter instead of appending it to qFilters. It
	 * narrows to the deepest id level the link entity allows and falls back to bill ids.
	 */
	public QFilter comileQFilter(CtSingleRuleContext ruleContext, CtSourceRowsGroup groupRoot) {
		String pkPropName = "id";
		Set<Object> pkValues = new HashSet<Object>();
		// The link entity is found among all source entities by the source link key. It is tested
		// against SubEntryType before EntryType, and any other type keeps the bill-level "id".
		EntityType srcLinkEntity = ruleContext.getContext().getSourceMainType().getAllEntities().get(getSourceLinkEntityKey());
		if(srcLinkEntity instanceof SubEntryType) {
			pkPropName = getSourceSubEntryPKFullName();
			for(CtSourceRowId sourceRowId :groupRoot.getSourceRowIds()) {
				// Ids are unboxed as Long, so they must be Long and not null. A zero id marks a
				// row with no subentry and is skipped.
				if(Long.compare((Long) sourceRowId.getSubEntryId(),0l) == 0) {
					continue;
				}
				pkValues.add(sourceRowId.getSubEntryId());
			}
		} else if(srcLinkEntity instanceof EntryType) {
			pkPropName = getSourceEntryPKFullName();
			for(CtSourceRowId sourceRowId :groupRoot.getSourceRowIds()) {
				if(Long.compare((Long) sourceRowId.getEntryId(),0l) == 0) {
					continue;
				}
				pkValues.add(sourceRowId.getEntryId());
			}
		}
		// Example: if every row has entry id 0, pkValues stays empty and the filter becomes id in
		// the rows' bill ids, with no extra id filter.
		if(pkValues.isEmpty()) {
			pkPropName = "id";
			for(CtSourceRowId sourceRowId :groupRoot.getSourceRowIds()) {
				pkValues.add(sourceRowId.getBillId());
			}
		}

		QFilter ret = new QFilter(pkPropName,"in",pkValues);
		// An entry or subentry filter is ANDed with id in the group's bill ids, which keeps the
		// matched rows inside those bills.
		if (!"id".equals(pkPropName)) {
			Set<Object> idSet = new HashSet<Object>(16);
			for(CtSourceRowId sourceRowId :groupRoot.getSourceRowIds()) {
				idSet.add(sourceRowId.getBillId());
			}
			ret = new QFilter("id", "in", idSet).and(ret);
		}
		return ret;
	}
	
	/**
	 * True only when an entry key is configured, the row carries an entry primary key, and the
	 * row's entry entity key equals sourceEntryKey.
	 */
	public boolean isGetRowByEntryId(ListSelectedRow firstSelectedRow) {
		if (StringUtils.isBlank(sourceEntryKey)) {
			return false;
		}

		if (firstSelectedRow.getEntryPrimaryKeyValue() == null) {
			return false;
		}
		return sourceEntryKey.equals(firstSelectedRow.getEntryEntityKey());
	}

	/**
	 * Same test as isGetRowByEntryId, applied to the subentry key and subentry primary key.
	 */
	public boolean isGetRowBySubEntryId(ListSelectedRow firstSelectedRow) {
		if (StringUtils.isBlank(sourceSubEntryKey)) {
			return false;
		}

		if (firstSelectedRow.getSubEntryPrimaryKeyValue() == null) {
			return false;
		}
		return sourceSubEntryKey.equals(firstSelectedRow.getSubEntryEntityKey());
	}
	
	/**
	 * Collects primary keys into a set, so duplicates collapse. A null key is kept as a single
	 * null element.
	 */
	private Set<Object> getSourcePKValues(List<ListSelectedRow> selectedRows) {
		Set<Object> pkValues = new HashSet<Object>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows) {
			Object pkValue = selectedRow.getPrimaryKeyValue();
			pkValues.add(pkValue);
		}
		return pkValues;
	}

	/**
	 * Reads each row's entry primary key; rows without one contribute null to the set.
	 */
	private Set<Object> getSourceEntryPKValues(List<ListSelectedRow> selectedRows) {
		Set<Object> pkValues = new HashSet<Object>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows) {
			Object pkValue = selectedRow.getEntryPrimaryKeyValue();
			pkValues.add(pkValue);
		}
		return pkValues;
	}

	/**
	 * Reads each row's subentry primary key, with the same duplicate and null handling as the
	 * entry variant.
	 */
	private Set<Object> getSourceSubEntryPKValues(List<ListSelectedRow> selectedRows) {
		Set<Object> pkValues = new HashSet<Object>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows) {
			Object pkValue = selectedRow.getSubEntryPrimaryKeyValue();
			pkValues.add(pkValue);
		}
		return pkValues;
	}
}
