/*
 * Loads the batch's source rows into memory: it compiles one filter from the link entity map
 * against the source rows group root and queries the rows. Each row is keyed by its CtSourceRowId,
 * and the group root is filled from that map. The dictionary from field key to property is built
 * once and cached on the link entity map. The loaded rows then go to the multi-select basedata
 * manager together with that dictionary.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;
import kd.bos.service.ctbotp.convert.query.CtBotpQueryImpl;

/**
 * 加载源单数据到内存。
 */
public class CtBatchLoadSourceDataAction extends AbstractCtConvertAction {

	private static final Log log = LogFactory.getLog(CtBatchLoadSourceDataAction.class);

	public CtBatchLoadSourceDataAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {

	}

	@Override
	protected void doAction() {
		super.doAction();

		// 1、查询数据库
		CtLinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
		QFilter[] qFilters = new QFilter[] { linkEntityMap.comileQFilter(ruleContext, getSourceRowsGroupRoot()) };
		// As in the single push, the query parameter also selects the basedata numbers.
		DynamicObjectCollection rows = new CtBotpQueryImpl().query(linkEntityMap.getQueryParameter(), qFilters);

        DynamicObjectType dType = rows.getDynamicObjectType();

		// 2、构建源单字段属性字典
		if (linkEntityMap.getSrcFldPropertys().isEmpty()) {
			Map<String, DynamicProperty> fldPropertys = buildSourceRowPropsDictory(dType, linkEntityMap.getSrcFldAlias());
			linkEntityMap.setSrcFldPropertys(fldPropertys);
		}

		// 3、按源单行id填充数据
		Map<CtSourceRowId, DynamicObject> sourceRowIds = new HashMap<>();
		DynamicObject sourceRow;
		for (Object row : rows) {
			sourceRow = (DynamicObject)row;

			// 4、计算源单行 rowId 值
			CtSourceRowId sourceRowId = CtSourceRowId.create(linkEntityMap, sourceRow);

			sourceRowIds.put(sourceRowId, sourceRow);
		}
		getSourceRowsGroupRoot().fillSourceRow(sourceRowIds);

		// 5、收集多选基础资料编码
		ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(linkEntityMap, linkEntityMap.getSrcFldPropertys(), rows);
	}

	/**
	 * 构建加载数据的{@link DynamicProperty}字典表。
	 *
	 * @param dType           {@link DynamicObjectType}
	 * @param srcFldAlias 字段key及它的别名。
	 * @return 加载数据的{@link DynamicProperty}字典表。
	 */
	private Map<String, DynamicProperty> buildSourceRowPropsDictory(DynamicObjectType dType, Map<String, String> srcFldAlias) {
		// Result keys are the field keys, not the aliases, so callers can find a property by field
		// key even though the query returned its column under the alias.
		Map<String, DynamicProperty> fldPropertys = new HashMap<>(srcFldAlias.size());
		for (Map.Entry<String, String> fldAliasItem : srcFldAlias.entrySet()) {

			String fldKey = fldAliasItem.getKey();
			String alias = fldAliasItem.getValue();
			DynamicProperty property = dType.getProperty(alias);
			fldPropertys.put(fldKey, property);
		}
		return fldPropertys;
	}



}
