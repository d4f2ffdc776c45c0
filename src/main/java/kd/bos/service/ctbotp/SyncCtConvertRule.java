/*
 * Syncs conversion rules and their sync log. syncRule flattens a rule tree, saves each rule and
 * collects the version ids of the rules that saved. A second pass then publishes a version for
 * every rule whose dev type is not "2". getSyncRec reads a sync record by version id, and
 * updateSyncStatus marks the matching sync log row.
 */
package kd.bos.service.ctbotp;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.syncdata.SyncRuleRecord;
import kd.bos.entity.ctbotp.syncdata.SyncRuleResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SyncCtConvertRule {
	private static final Log log = LogFactory.getLog(SyncCtConvertRule.class);
	private static final String CT_BOTP_CONVERTRULE_SYNCLOG = "ct_botp_rule_synclog";

	public SyncRuleResult syncRule(CtRuleTreeNode rootRuleNode) {
		SyncRuleResult result = new SyncRuleResult();

		List<CtRuleTreeNode> ruleNodes = rootRuleNode.mergeAllChildren();
		Set<Long> verIds = new HashSet<>(ruleNodes.size());
		for (CtRuleTreeNode ruleNode : ruleNodes) {
			CtConvertRuleMetadata ruleMetadata = ruleNode.deserialize(rootRuleNode);
			// 1.先执行保存
			Map<String, Object> map = CtConvertMetaServiceHelper.syncRuleSave(ruleMetadata);
			// A failed save does not stop the loop; only successful saves add a version id.
			if ((Boolean) map.get("success")) {
				// 获取规则的版本ID
				long verId = ruleMetadata.getRuleElement().getCurrentVerId();
				// Dev type "2" uses the extension version id in place of the current one.
				if (ruleMetadata.getDevType().equals("2")) {
					verId = ruleMetadata.getRuleElement().getExtVerId();
				}
				verIds.add(verId);
			}
		}

		// This runs after all saves and includes rules whose save failed.
		for (CtRuleTreeNode ruleNode : ruleNodes) {
			if (!ruleNode.getDevType().equals("2")) {
				// 2.执行转换规则发版，参数为转换规则的id
				CtConvertMetaServiceHelper.saveRuleVer(ruleNode.getId());
			}
		}
		// Success is set to false when no rule saved; version ids are set only otherwise.
		if (verIds.size() <= 0) {
			result.setSuccess(false);
		} else {
			result.setVerIds(verIds);
		}
		return result;
	}

	public SyncRuleRecord getSyncRec(Long verId) {
		SyncRuleRecord record = null;
		IDataEntityType dType = OrmUtils.getDataEntityType(SyncRuleRecord.class);
		try {
			// Read failures are logged and return null.
			record = (SyncRuleRecord) BusinessDataReader.read(verId, dType, false);
		} catch (Exception e) {
			log.error(e);
		}
		return record;
	}

	public void updateSyncStatus(Long verId) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(CT_BOTP_CONVERTRULE_SYNCLOG);
		// The sub entity type is limited to these four columns, so only they are loaded and saved.
		MainEntityType subEntityType = (MainEntityType) mainEntityType
				.getSubEntityType(Arrays.asList("id", "sourcestatus", "updatetime", "modifier"));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(verId, subEntityType);
		dynamicObject.set("updatetime", new Date());
		dynamicObject.set("modifier", new Date());
		dynamicObject.set("sourcestatus", "S");
		SaveServiceHelper.update(dynamicObject);
	}

}
