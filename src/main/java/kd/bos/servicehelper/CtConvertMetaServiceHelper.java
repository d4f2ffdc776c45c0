/*
 * Keeps cross-tenant convert rules and their stored copies in four tables: the rule row holds the
 * current JSON of the rule, each version row holds the JSON as of one version id pair, and the
 * sync record is keyed by the version id. syncRuleSave writes all three in one call, saveRuleVer
 * later marks the rule published, and updateSyncRuleRec stamps a sync time on the version's
 * record. Readers rebuild rules with fastjson from the "data" column, and loadRuleVer picks among
 * several matching versions by highest row id. The table-define methods only pass through to the
 * entity metadata cache.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtConvertRuleVer;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Storage of convert rules (ct_botp_convertrule), their versions (ct_botp_convertrule_ver),
 * rule sync records (ct_botp_rule_synclog) and link sets (ct_botp_linkset); table ids.
 */
public class CtConvertMetaServiceHelper {
    /**
     * Used only by syncRuleSave to record the exception it swallows.
     */
    private static final Log log = LogFactory.getLog(CtConvertMetaServiceHelper.class);

    public static final String RULE = "ct_botp_convertrule";
    public static final String RULE_VER = "ct_botp_convertrule_ver";
    public static final String RULE_SYNCLOG = "ct_botp_rule_synclog";
    public static final String LINKSET = "ct_botp_linkset";
    /**
     * Dev type that marks an extension rule; it decides which version id syncRuleSave fills in and
     * returns.
     */
    private static final String DEV_TYPE_EXT = "2";
    /**
     * Status given to new rule rows and new sync records.
     */
    private static final String STATUS_SAVED = "A";
    /**
     * Status set by saveRuleVer.
     */
    private static final String STATUS_PUBLISHED = "C";
    /**
     * Select list for rule rows; it covers every column syncRuleSave writes, so a loaded row can
     * be changed and saved back whole.
     */
    private static final String RULE_FIELDS = "id,name,devtype,sourcetenant,sourcedc,sourceentity,targettenant,targetdc,"
            + "targetentity,currentverid,extverid,status,data,modifytime";
    private static final String VER_FIELDS = "id,ruleid,verid,extverid,data,createtime";

    private CtConvertMetaServiceHelper() {
    }

    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return EntityMetadataCache.loadTableDefine(tableId);
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);
    }

    /** The link set of a bill, or null when the bill has none. */
    public static CtLinkSetElement loadCtLinkSet(String entityNumber) {
        // Only the first matching row is used, even if several rows share the entity number.
        DynamicObject[] rows = BusinessDataServiceHelper.load(LINKSET, "id,entitynumber,data",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
        // A row with blank data counts as no link set, so callers get null rather than a parse
        // result.
        if (rows.length == 0 || StringUtils.isBlank(rows[0].getString("data"))) {
            return null;
        }
        return JSON.parseObject(rows[0].getString("data"), CtLinkSetElement.class);
    }

    /**
     * Saves a rule posted by the designer, with its version and its sync record. A rule without
     * a version id gets a new one (current version, or extension version for dev type "2").
     * Answers {"success": true|false, "id", "verId", "message"}.
     */
    public static Map<String, Object> syncRuleSave(CtConvertRuleMetadata meta) {
        Map<String, Object> result = new HashMap<>();
        try {
            CtConvertRuleElement rule = meta.getRuleElement();
            boolean ext = DEV_TYPE_EXT.equals(meta.getDevType());
            // A zero version id means not yet assigned; only the id matching the dev type is
            // generated, so an extension rule keeps its current version id as given.
            if (!ext && rule.getCurrentVerId() == 0L) {
                rule.setCurrentVerId(ID.genLongId());
            }
            if (ext && rule.getExtVerId() == 0L) {
                rule.setExtVerId(ID.genLongId());
            }
            // Serialized after the ids are filled in, so the stored JSON already carries the
            // generated version id.
            String json = JSON.toJSONString(rule);
            Date now = new Date();

            DynamicObject row = loadSingle(RULE, RULE_FIELDS, new QFilter("id", "=", meta.getId()));
            // A new rule row starts in the saved status; an existing row keeps whatever status it
            // has, including published.
            if (row == null) {
                row = newRow(RULE);
                row.set("id", meta.getId());
                row.set("status", STATUS_SAVED);
            }
            row.set("name", rule.getName() == null ? null : rule.getName().toString());
            row.set("devtype", meta.getDevType());
            row.set("sourcetenant", rule.getSourceTenant());
            row.set("sourcedc", rule.getSourceDataCenter());
            row.set("sourceentity", rule.getSourceEntityNumber());
            row.set("targettenant", rule.getTargetTenant());
            row.set("targetdc", rule.getTargetDataCenter());
            row.set("targetentity", rule.getTargetEntityNumber());
            row.set("currentverid", rule.getCurrentVerId());
            row.set("extverid", rule.getExtVerId());
            row.set("data", json);
            row.set("modifytime", now);

            // Matches on rule id plus both version ids exactly, so resaving the same version
            // updates its row in place, while a new version id gets a new row with a fresh row id
            // and a creation time.
            DynamicObject ver = loadSingle(RULE_VER, VER_FIELDS, verFilter(meta.getId(), rule.getCurrentVerId(), rule.getExtVerId()));
            if (ver == null) {
                ver = newRow(RULE_VER);
                ver.set("id", ID.genLongId());
                ver.set("ruleid", meta.getId());
                ver.set("verid", rule.getCurrentVerId());
                ver.set("extverid", rule.getExtVerId());
                ver.set("createtime", now);
            }
            ver.set("data", json);

            // The returned id and the sync record key both follow the dev type: for an extension
            // rule with extVerId 9 and currentVerId 4 they are 9.
            long verId = ext ? rule.getExtVerId() : rule.getCurrentVerId();
            DynamicObject rec = loadSingle(RULE_SYNCLOG, "id,ruleid,sourcestatus,synctime,updatetime,modifier",
                    new QFilter("id", "=", verId));
            // A missing record is created in the saved status; an existing record keeps its status
            // and only its rule id and update time change.
            if (rec == null) {
                rec = newRow(RULE_SYNCLOG);
                rec.set("id", verId);
                rec.set("sourcestatus", STATUS_SAVED);
            }
            rec.set("ruleid", meta.getId());
            rec.set("updatetime", now);

            SaveServiceHelper.save(new DynamicObject[]{row});
            SaveServiceHelper.save(new DynamicObject[]{ver});
            SaveServiceHelper.save(new DynamicObject[]{rec});
            result.put("success", Boolean.TRUE);
            result.put("id", meta.getId());
            result.put("verId", verId);
        } catch (RuntimeException e) {
            log.error(e);
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /** Publishes a saved rule: from now on pushes may use it. */
    public static void saveRuleVer(Object ruleId) {
        // An unknown rule id is ignored silently; only the rule row's status and modify time
        // change, version rows are left as they are.
        DynamicObject row = loadSingle(RULE, RULE_FIELDS, new QFilter("id", "=", String.valueOf(ruleId)));
        if (row == null) {
            return;
        }
        row.set("status", STATUS_PUBLISHED);
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static void delete(String[] ruleIds) {
        if (ruleIds == null || ruleIds.length == 0) {
            return;
        }
        // Removes rows of the rule table only, matched by id; an empty or null array returns
        // without a query.
        DeleteServiceHelper.delete(RULE, new QFilter[]{new QFilter("id", "in", ruleIds)});
    }

    /** The stored rule of an id, or null. */
    public static CtConvertRuleMetadata loadMeta(Object ruleId) {
        // A null id returns null without a query; any other value is compared as its string form.
        if (ruleId == null) {
            return null;
        }
        DynamicObject row = loadSingle(RULE, RULE_FIELDS, new QFilter("id", "=", String.valueOf(ruleId)));
        return row == null ? null : toMeta(row);
    }

    /** The rules between one source and one target (tenant, data center, entity). */
    public static List<CtConvertRuleMetadata> loadMetas(String sourceTenant, String sourceDc, String sourceEntity,
                                                        String targetTenant, String targetDc, String targetEntity) {
        // All six values must match exactly; there is no wildcard for any of them.
        QFilter filter = new QFilter("sourcetenant", "=", sourceTenant)
                .and(new QFilter("sourcedc", "=", sourceDc))
                .and(new QFilter("sourceentity", "=", sourceEntity))
                .and(new QFilter("targettenant", "=", targetTenant))
                .and(new QFilter("targetdc", "=", targetDc))
                .and(new QFilter("targetentity", "=", targetEntity));
        List<CtConvertRuleMetadata> metas = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(RULE, RULE_FIELDS, new QFilter[]{filter})) {
            metas.add(toMeta(row));
        }
        return metas;
    }

    /**
     * A stored version of a rule. Without a version id the latest version; null when the rule
     * has no version.
     */
    public static CtConvertRuleVer loadRuleVer(Object ruleId, Long verId, Long extVerId) {
        QFilter filter = new QFilter("ruleid", "=", String.valueOf(ruleId));
        // A null or zero id adds no condition, so that column may hold any value; for verId 5 and
        // extVerId null every version row of the rule with verid 5 is a candidate.
        if (verId != null && verId != 0L) {
            filter = filter.and(new QFilter("verid", "=", verId));
        }
        if (extVerId != null && extVerId != 0L) {
            filter = filter.and(new QFilter("extverid", "=", extVerId));
        }
        DynamicObject found = null;
        for (DynamicObject row : BusinessDataServiceHelper.load(RULE_VER, VER_FIELDS, new QFilter[]{filter})) {
            // Among candidates the row with the highest row id wins, which is what the lookup
            // treats as the latest.
            if (found == null || row.getLong("id") > found.getLong("id")) {
                found = row;
            }
        }
        if (found == null) {
            return null;
        }
        CtConvertRuleVer ver = new CtConvertRuleVer();
        ver.setFid(found.getLong("id"));
        ver.setRuleId(found.getString("ruleid"));
        ver.setVerId(found.getLong("verid"));
        ver.setExtVerId(found.getLong("extverid"));
        ver.setRuleElement(JSON.parseObject(found.getString("data"), CtConvertRuleElement.class));
        return ver;
    }

    /** Notes in the sync record of a rule version that the version was used for a data sync. */
    public static void updateSyncRuleRec(String ruleId, long verId) {
        // Creates the record in the saved status when none exists yet, so a version synced before
        // any designer save still gets one.
        DynamicObject rec = loadSingle(RULE_SYNCLOG, "id,ruleid,sourcestatus,synctime,updatetime,modifier",
                new QFilter("id", "=", verId));
        if (rec == null) {
            rec = newRow(RULE_SYNCLOG);
            rec.set("id", verId);
            rec.set("sourcestatus", STATUS_SAVED);
        }
        rec.set("ruleid", ruleId);
        // Only the sync time is stamped here; the update time stays as syncRuleSave last set it.
        rec.set("synctime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }

    private static CtConvertRuleMetadata toMeta(DynamicObject row) {
        CtConvertRuleElement rule = JSON.parseObject(row.getString("data"), CtConvertRuleElement.class);
        // A blank dev type falls back to the default one, so stored rows written without a dev
        // type still load.
        String devType = StringUtils.defaultIfBlank(row.getString("devtype"), CtRuleTreeNode.DEV_TYPE_DEFAULT);
        return new CtConvertRuleMetadata(row.getString("id"), devType, rule);
    }

    private static QFilter verFilter(String ruleId, long verId, long extVerId) {
        // Unlike loadRuleVer, a zero id is matched literally here rather than treated as not
        // given.
        return new QFilter("ruleid", "=", ruleId).and(new QFilter("verid", "=", verId))
                .and(new QFilter("extverid", "=", extVerId));
    }

    private static DynamicObject loadSingle(String entity, String fields, QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, new QFilter[]{filter});
        // Returns the first row the load gives back, or null when none match.
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * A blank, unsaved row of the entity's type; callers set its id themselves before saving.
     */
    private static DynamicObject newRow(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
