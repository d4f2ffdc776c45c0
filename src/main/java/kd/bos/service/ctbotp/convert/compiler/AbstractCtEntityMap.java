/*
 * Collects, for one conversion rule, the target mapping fields grouped by their joined target
 * entity path, and the source fields that those mappings and the row-group key builders read,
 * grouped by the source entity each field belongs to. compileSelectString then turns these into a
 * comma-separated source select string with generated aliases such as f2 and f3. It also fills the
 * name-to-alias map and a CtBotpQueryParameter, and builds the readers for bill id, entry id/seq
 * and subentry id/seq. Entry and subentry keys should be set before compileSelectString and the
 * getJoin*EntityKeys methods run, because those methods read them and cache derived strings.
 * Getters hand out the live maps and lists, so callers share and can change this state.
 */
package kd.bos.service.ctbotp.convert.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKeyBuilder;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;
import kd.bos.service.ctbotp.convert.query.CtBotpQueryParameter;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.CtUnknowVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * <pre>
 * 单据实体映射
 * 编译源单查询字段及源单行读取器
 * </pre>
 * 
 */
public abstract class AbstractCtEntityMap {

	/**
	 * Blank means the source is read at bill-header level only; when set it is the prefix of the
	 * entry id/seq property paths.
	 */
	protected String sourceEntryKey;// 源单据分录标识,如content
	protected String sourceSubEntryKey;// 源单据分录下子分录分录标识,如content_ex
	protected Map<EntityType, List<CtSourceFieldVariable>> sourceFields = new HashMap<>();// 源单据字段信息
	/**
	 * Cache filled by getJoinSourceEntityKeys; addSourceField resets it to null so the next call
	 * rebuilds it.
	 */
	protected String sourceEntityKeys;// 源单据单据头，源单据单据分录，源单据单据分录下子分录连接，如billhead|content|content_ex|
	/**
	 * The five readers below are assigned only in compileSourceRowIdReader, so they stay null
	 * until compileSelectString has run.
	 */
	private ICtGetValueMode srcBillIdReader;// 源单id读取器
	private ICtGetValueMode srcEntryIdReader;// 源单分录id读取器
	private ICtGetValueMode srcEntrySeqReader;// 源单分录seq读取器
	private ICtGetValueMode srcSubEntryIdReader;// 源单分录下子分录id读取器
	private ICtGetValueMode srcSubEntrySeqReader;// 源单分录下子分录seq读取器

	protected String targetEntryKey;// 目标源单据分录标识,如content
	protected String targetSubEntryKey;// 目标单据分录下子分录分录标识,如content_ex
	protected Map<String, List<ICtMappingField>> targetFields = new HashMap<>();// 字段信息,根据目标单实体key做归组,billhead/entry/subentry都可能会参与赋值
	/**
	 * Cache filled by getJoinTargetEntityKeys from the two target keys above.
	 */
	protected String targetEntityKeys;// 目标单据单据头，目标单据单据分录，目标单据单据分录下子分录连接，如billhead|content|content_ex|

	protected String srcSelectString;// 源单字段预加载
	/**
	 * Maps a property path to its column name in the select: the header primary key and bill
	 * number map to themselves, every other entry gets "f" plus a field index.
	 */
	protected Map<String, String> srcFldAlias = new HashMap<>();// 源单字段映射name-alias
	protected Map<String, BaseDataPropInfo> baseDataPropInfoMap = new HashMap<>();// 源单基础资料字段信息
	protected List<QFilter> qFilters = new ArrayList<>();// 源单过滤信息
	/**
	 * Filled once through setSrcFldPropertys; later non-empty maps passed in are ignored.
	 */
	protected Map<String, DynamicProperty> srcFldPropertys = new HashMap<>();// 源单字段映射name-property
	protected CtBotpQueryParameter queryParameter;// 源单字段加载映射信息
	protected List<DynamicObject> sourceRows = new ArrayList<>();// 查询源单原始后的行信息集合
	protected List<CtSourceRowsGroupKeyBuilder> sourceRowsGroupKeyBuilders = new ArrayList<>();// 源单行分组键构建器集合
	protected CtSourceRowsGroup sourceRowsGroup;// 源单行分组

	public String getSourceEntryKey() {
		return sourceEntryKey;
	}

	public void setSourceEntryKey(String sourceEntryKey) {
		this.sourceEntryKey = sourceEntryKey;
	}

	/**
	 * For example, entry key "content" gives "content.id".
	 */
	public String getSourceEntryPKFullName() {
		return this.sourceEntryKey + ".id";
	}

	public String getSourceEntrySeqFullName() {
		return this.sourceEntryKey + ".seq";
	}

	public String getSourceSubEntryKey() {
		return sourceSubEntryKey;
	}

	public void setSourceSubEntryKey(String sourceSubEntryKey) {
		this.sourceSubEntryKey = sourceSubEntryKey;
	}

	/**
	 * For example, "content" and "content_ex" give "content.content_ex.id".
	 */
	public String getSourceSubEntryPKFullName() {
		return this.sourceEntryKey + "." + this.sourceSubEntryKey + ".id";
	}

	public String getSourceSubEntrySeqFullName() {
		return this.sourceEntryKey + "." + this.sourceSubEntryKey + ".seq";
	}

	public Map<EntityType, List<CtSourceFieldVariable>> getSourceFields() {
		return sourceFields;
	}

	public ICtGetValueMode getSrcBillIdReader() {
		return srcBillIdReader;
	}

	public ICtGetValueMode getSrcEntryIdReader() {
		return srcEntryIdReader;
	}

	public ICtGetValueMode getSrcEntrySeqReader() {
		return srcEntrySeqReader;
	}

	public ICtGetValueMode getSrcSubEntryIdReader() {
		return srcSubEntryIdReader;
	}

	public ICtGetValueMode getSrcSubEntrySeqReader() {
		return srcSubEntrySeqReader;
	}

	public Map<String, BaseDataPropInfo> getBaseDataPropInfoMap() {
		return baseDataPropInfoMap;
	}

	public void setBaseDataPropInfoMap(Map<String, BaseDataPropInfo> baseDataPropInfoMap) {
		this.baseDataPropInfoMap = baseDataPropInfoMap;
	}

	/**
	 * Flattens the per-entity lists into one map keyed by variable name; when two entities carry
	 * the same var, the one met first is kept, and HashMap iteration gives no fixed order between
	 * entity types.
	 */
	public Map<String, CtSourceFieldVariable> getAllSourceFields() {
		Map<String, CtSourceFieldVariable> fields = new HashMap<>();
		for (Map.Entry<EntityType, List<CtSourceFieldVariable>> entityItem : this.sourceFields.entrySet()) {
			for (CtSourceFieldVariable srcFldVar : entityItem.getValue()) {
				String var = srcFldVar.getVar();
				if (!fields.containsKey(var)) {
					fields.put(var, srcFldVar);
				}
			}
		}
		return fields;
	}

	public String getTargetEntryKey() {
		return targetEntryKey;
	}

	public void setTargetEntryKey(String targetEntryKey) {
		this.targetEntryKey = targetEntryKey;
	}

	public String getTargetSubEntryKey() {
		return targetSubEntryKey;
	}

	public void setTargetSubEntryKey(String targetSubEntryKey) {
		this.targetSubEntryKey = targetSubEntryKey;
	}

	public Map<String, List<ICtMappingField>> getTargetFields() {
		return targetFields;
	}

	public String getSrcSelectString() {
		return srcSelectString;
	}

	public void setSrcSelectString(String srcSelectString) {
		this.srcSelectString = srcSelectString;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public Map<String, String> getSrcFldAlias() {
		return srcFldAlias;
	}

	public synchronized Map<String, DynamicProperty> getSrcFldPropertys() {
		return srcFldPropertys;
	}

	public synchronized void setSrcFldPropertys(Map<String, DynamicProperty> map) {
		// The copy happens only while the map is empty, so the first caller's properties win and
		// later calls do nothing.
		if (this.srcFldPropertys.isEmpty()) {
			this.srcFldPropertys.putAll(map);// 仅在首次设置时填充
		}
	}

	public synchronized CtBotpQueryParameter getQueryParameter() {
		return queryParameter;
	}

	public List<DynamicObject> getSourceRows() {
		return sourceRows;
	}

	public CtSourceRowsGroup getSourceRowsGroup() {
		return sourceRowsGroup;
	}

	public void setSourceRowsGroup(CtSourceRowsGroup sourceRowsGroup) {
		this.sourceRowsGroup = sourceRowsGroup;
	}

	public List<CtSourceRowsGroupKeyBuilder> getSourceRowsGroupKeyBuilders() {
		return sourceRowsGroupKeyBuilders;
	}

	/**
	 * target mappingField
	 */
	public void addMappingField(ICtMappingField mappingField) {
		// Groups by the mapping field's own joined target keys, e.g. "billhead|content|", creating
		// the list on first use.
		if (!this.targetFields.containsKey(mappingField.getJoinTargetEntityKeys())) {
			targetFields.put(mappingField.getJoinTargetEntityKeys(), new ArrayList<ICtMappingField>());
		}
		this.targetFields.get(mappingField.getJoinTargetEntityKeys()).add(mappingField);
		// source mappingField
		for (CtSourceFieldVariable srcFieldVar : mappingField.getSrcFieldVars()) {
			this.addSourceField(srcFieldVar);
		}
	}

	/**
	 * list mappingField
	 */
	public void addMappingFields(List<ICtMappingField> mappingFields) {
		for (ICtMappingField mappingField : mappingFields) {
			this.addMappingField(mappingField);
		}
	}

	public void addSourceField(CtSourceFieldVariable srcFldVar) {
		if (srcFldVar == null) {
			return;
		}
		// The field's parent entity (header, entry or subentry type) is the grouping key.
		EntityType srcEntityType = (EntityType) srcFldVar.getSourceField().getParent();
		if (!this.sourceFields.containsKey(srcEntityType)) {
			sourceFields.put(srcEntityType, new ArrayList<CtSourceFieldVariable>());
		}
		this.sourceFields.get(srcEntityType).add(srcFldVar);
		// Clearing the cached key string forces getJoinSourceEntityKeys to rebuild it on its next
		// call.
		this.sourceEntityKeys = null;
	}

	public void addSourceRowsGroupKeyBuilders(CtSourceRowsGroupKeyBuilder groupKeyBuilder) {
		// The builder is stored before its variables are checked, so it stays in the list even
		// when an exception is thrown below.
		this.sourceRowsGroupKeyBuilders.add(groupKeyBuilder);
		// source groupKeyBuilder
		for (ICtVariableMode var : groupKeyBuilder.getVars()) {
			// An unknown variable means the group key names a field the source bill does not have;
			// the error carries the source entity number (empty when the builder has no rule
			// context) and the variable name.
			if (var instanceof CtUnknowVariable) {
				// 获取源单实体标识,构建异常
				String srcEntityNumber = groupKeyBuilder.getRuleContext() == null ? "" : groupKeyBuilder.getRuleContext().getRule().getSourceEntityNumber();
				KDBizException e = new KDBizException(BosErrorCode.fieldNotExist, new Object[] { srcEntityNumber, var.getVar() });
				throw e;
			}else {
				// Every other variable is registered as a source field so that group-key values
				// are selected too.
				this.addSourceField((CtSourceFieldVariable) var);
			}
		}
	}

	public String getJoinSourceEntityKeys() {
		// Example: entry "content" and subentry "content_ex" give "billhead|content|content_ex|";
		// a subentry key is ignored when the entry key is blank, giving "billhead|".
		if (StringUtils.isBlank(this.sourceEntityKeys)) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("billhead").append('|');
			if (StringUtils.isNotBlank(sourceEntryKey)) {
				sBuilder.append(sourceEntryKey).append('|');
				if (StringUtils.isNotBlank(sourceSubEntryKey)) {
					sBuilder.append(sourceSubEntryKey).append('|');
				}
			}
			this.sourceEntityKeys = sBuilder.toString();
		}
		return this.sourceEntityKeys;
	}

	public String getJoinTargetEntityKeys() {
		if (StringUtils.isBlank(this.targetEntityKeys)) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("billhead").append('|');
			if (StringUtils.isNotBlank(this.targetEntryKey)) {
				sBuilder.append(this.targetEntryKey).append('|');
				if (StringUtils.isNotBlank(this.targetSubEntryKey)) {
					sBuilder.append(this.targetSubEntryKey).append('|');
				}
			}
			this.targetEntityKeys = sBuilder.toString();
		}
		return this.targetEntityKeys;
	}

	public boolean includeOther(String left, String right) {
		// True when either side is blank or one is a prefix of the other: "billhead|" and
		// "billhead|content|" gives true, "billhead|a|" and "billhead|b|" gives false.
		return StringUtils.isBlank(left) || StringUtils.isBlank(right) || left.startsWith(right) || right.startsWith(left);
	}

	/**
	 * 编译上游实体字段所需参数，构建sql select所需字段信息
	 */
	public void compileSelectString(CtSingleRuleContext ruleContext) {
		// Readers are built first; they depend only on the entry keys and the source main type,
		// not on the select built below.
		this.compileSourceRowIdReader(ruleContext);
		List<String> selectFldStrings = new ArrayList<>(10);
		// Each addSelectField call returns an index that is taken back and then incremented, so
		// the next alias number follows whatever index the call reports.
		int fldIndex = 0;
		BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
		this.queryParameter = new CtBotpQueryParameter(srcMainType.getName());
		// billhead fld
		String pkPropName = srcMainType.getPrimaryKey().getName();
		// The primary key is selected under its own name with no alias.
		this.srcFldAlias.put(pkPropName, pkPropName);
		selectFldStrings.add(pkPropName);
		fldIndex = this.queryParameter.addSelectField(this.baseDataPropInfoMap, srcFldAlias, srcMainType.getPrimaryKey(), null,
				pkPropName, fldIndex);
		fldIndex++;
		// The bill number is selected only when the type declares one and its text property has a
		// non-blank alias; the property is cast to TextProp for that check.
		if (StringUtils.isNotBlank(srcMainType.getBillNo())
				&& StringUtils.isNotBlank(((TextProp) srcMainType.findProperty(srcMainType.getBillNo())).getAlias())) {
			// 增加billNo查询字段信息
			this.srcFldAlias.put(srcMainType.getBillNo(), srcMainType.getBillNo());
			selectFldStrings.add(srcMainType.getBillNo());
			fldIndex = this.queryParameter.addSelectField(this.baseDataPropInfoMap, srcFldAlias,
					srcMainType.getProperty(srcMainType.getBillNo()), null, srcMainType.getBillNo(), fldIndex);
			fldIndex++;
		}

		// content fld pk,seq
		if (StringUtils.isNotBlank(this.sourceEntryKey)) {
			// id
			String entryPKPropName = this.getSourceEntryPKFullName();
			// Example: with the key at index 0 and a bill number at 1, and both calls returning
			// the index unchanged, the entry id is selected as "content.id f2".
			String alias = "f" + Integer.toString(fldIndex);
			this.srcFldAlias.put(entryPKPropName, alias);
			selectFldStrings.add(entryPKPropName + " " + alias);
			fldIndex = this.queryParameter.addSelectField(this.baseDataPropInfoMap, srcFldAlias, 
					srcMainType.findProperty(entryPKPropName), null, alias, fldIndex);
			fldIndex++;
			// seq
			String entrySeqPropName = this.getSourceEntrySeqFullName();
			// The entry seq column is optional; when it is missing, no alias is stored and
			// compileSourceRowIdReader uses a constant 0 instead.
			if (srcMainType.findProperty(entrySeqPropName) != null) {
				String seqAlias = "f" + Integer.toString(fldIndex);
				this.srcFldAlias.put(entrySeqPropName, seqAlias);
				selectFldStrings.add(entrySeqPropName + " " + seqAlias);
				fldIndex = this.queryParameter.addSelectField(this.baseDataPropInfoMap, srcFldAlias, 
						srcMainType.findProperty(entrySeqPropName), null, seqAlias, fldIndex);
				fldIndex++;
			}
		}

		// content_exFld
		if (StringUtils.isNotBlank(this.sourceSubEntryKey)) {
			String subEntryPKPropName = this.getSourceSubEntryPKFullName();
			String alias = "f" + Integer.toString(fldIndex);
			// id
			String subEntryIdProp = this.sourceSubEntryKey + ".id";
			// The subentry id is stored under both the full path "content.content_ex.id" and the
			// short "content_ex.id" with one alias, so lookups by either name resolve; the
			// property itself is found by the short name.
			this.srcFldAlias.put(subEntryPKPropName, alias);
			this.srcFldAlias.put(subEntryIdProp, alias);
			selectFldStrings.add(subEntryPKPropName + " " + alias);
			fldIndex = this.queryParameter.addSelectField(this.baseDataPropInfoMap, srcFldAlias,
					srcMainType.findProperty(subEntryIdProp), null, alias, fldIndex);
			fldIndex++;
			// seq
			String subEntrySeqPropName = this.sourceSubEntryKey + ".seq";
			String subEntrySeqProp = this.sourceSubEntryKey + ".seq";
			// Existence is checked with the short path, then the full path is used in the select;
			// both names again map to the same alias.
			if (srcMainType.findProperty(subEntrySeqPropName) != null) {
				subEntrySeqPropName = this.getSourceSubEntrySeqFullName();
				String seqAlias = "f" + Integer.toString(fldIndex);
				this.srcFldAlias.put(subEntrySeqPropName, seqAlias);
				this.srcFldAlias.put(this.sourceSubEntryKey + ".seq", seqAlias);
				selectFldStrings.add(subEntrySeqPropName + " " + seqAlias);
				fldIndex = this.queryParameter.addSelectField(this.baseDataPropInfoMap, srcFldAlias,
						srcMainType.findProperty(subEntrySeqProp), null, seqAlias, fldIndex);
				fldIndex++;
			}
		}

		Map<String, CtSourceFieldVariable> srcFields = this.getAllSourceFields();
		for (CtSourceFieldVariable srcField : srcFields.values()) {
			String var = srcField.getVar();
			// Variables that already have an alias, such as the primary key or entry id, are
			// skipped so no column is selected twice.
			if (this.srcFldAlias.containsKey(var)) {
				continue;
			}
			String fldAlias = "f" + fldIndex;
			String selectFldString = srcField.getFullPropName() + " " + fldAlias;
			selectFldStrings.add(selectFldString);
			this.srcFldAlias.put(var, fldAlias);
			// Reference sub-properties are joined with "." and passed along with the field, so
			// base-data sub-values get their own query mapping.
			fldIndex = this.queryParameter.addSelectField(this.baseDataPropInfoMap, srcFldAlias, srcField.getSourceField(),
					StringUtils.join(srcField.getRefProps(), "."), fldAlias, fldIndex);
			fldIndex++;

		}

		// Called before the join below and given the live list and alias map, so anything it adds
		// to selectFldStrings becomes part of the select string.
		ruleContext.getBasedataVersionManager().prepareBasedataPropForVersion(srcMainType, srcFields, srcFldAlias,
				selectFldStrings);

		// Result looks like "id,billno,content.id f2,content.seq f3,...".
		this.srcSelectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
	}

	private void compileSourceRowIdReader(CtSingleRuleContext ruleContext) {
		BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
		// The bill id is always read from the header "id" property.
		this.srcBillIdReader = new CtGetSourceFieldValue(ruleContext, "id");// 源单id读取器
		// entry
		if (StringUtils.isBlank(this.sourceEntryKey)) {
			// Without an entry, every row maps to its bill: entry id is constant null and entry
			// seq constant 0.
			this.srcEntryIdReader = new CtGetConstValue(null);// 无分录时，源单分录id置空，直接受控于单据id
			this.srcEntrySeqReader = new CtGetConstValue(0);// 无分录时，源单分录seq置零，直接受控于单据id
		} else {
			this.srcEntryIdReader = new CtGetSourceFieldValue(ruleContext, this.getSourceEntryPKFullName());
			// 分录序号字段不一定存在
			String entrySeqPropName = this.getSourceEntrySeqFullName();
			// Same full-path existence check as in compileSelectString, so the reader and the
			// selected seq column agree.
			if (srcMainType.findProperty(entrySeqPropName) == null) {
				this.srcEntrySeqReader = new CtGetConstValue(0);// 受控于单据id
			} else {
				this.srcEntrySeqReader = new CtGetSourceFieldValue(ruleContext, this.getSourceEntrySeqFullName());
			}
		}
		// subentry
		if (StringUtils.isBlank(this.sourceSubEntryKey)) {
			this.srcSubEntryIdReader = new CtGetConstValue(null);// 无子分录时，源单子分录id置空，直接受控于单据分录id
			this.srcSubEntrySeqReader = new CtGetConstValue(0);// 无子分录时，源单子分录seq置零，直接受控于单据分录id
		} else {
			this.srcSubEntryIdReader = new CtGetSourceFieldValue(ruleContext, this.getSourceSubEntryPKFullName());
			// 子分录seq字段不一定存在
			String subEntrySeqPropName = this.sourceSubEntryKey + ".seq";
			if (srcMainType.findProperty(subEntrySeqPropName) == null) {
				this.srcSubEntrySeqReader = new CtGetConstValue(0);
			} else {
				this.srcSubEntrySeqReader = new CtGetSourceFieldValue(ruleContext, this.getSourceSubEntrySeqFullName());
			}
		}
	}

}
