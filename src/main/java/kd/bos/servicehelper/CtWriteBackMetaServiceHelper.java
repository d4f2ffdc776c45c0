package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Storage of write-back rules (ct_botp_wbrule, filled from seed data) and of the versions the
 * write-back runs with (ct_botp_wbrule_ver).
 */
public class CtWriteBackMetaServiceHelper {
    public static final String RULE = "ct_botp_wbrule";
    public static final String RULE_VER = "ct_botp_wbrule_ver";

    private CtWriteBackMetaServiceHelper() {
    }

    /** The write-back rules of a target bill (the "data" column holds the rule as JSON text). */
    public static List<CtWriteBackRuleElement> loadWriteBackRules(String targetEntityNumber) {
        List<CtWriteBackRuleElement> rules = new ArrayList<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load(RULE, "id,name,sourceentity,targetentity,data",
                new QFilter[]{new QFilter("targetentity", "=", targetEntityNumber)});
        for (DynamicObject row : rows) {
            CtWriteBackRuleElement rule = JSON.parseObject(row.getString("data"), CtWriteBackRuleElement.class);
            if (StringUtils.isBlank(rule.getId())) {
                rule.setId(row.getString("id"));
            }
            if (StringUtils.isBlank(rule.getSourceEntityNumber())) {
                rule.setSourceEntityNumber(row.getString("sourceentity"));
            }
            if (StringUtils.isBlank(rule.getTargetEntityNumber())) {
                rule.setTargetEntityNumber(row.getString("targetentity"));
            }
            // Formulas are told apart by id; one given without an id is numbered by its place,
            // or by the next free number when that one is already taken.
            Set<Long> usedIds = new HashSet<>();
            for (int i = 0; i < rule.getFormulas().size(); i++) {
                if (rule.getFormulas().get(i).getId() != null) {
                    usedIds.add(rule.getFormulas().get(i).getId());
                }
            }
            for (int i = 0; i < rule.getFormulas().size(); i++) {
                if (rule.getFormulas().get(i).getId() == null) {
                    long formulaId = i + 1;
                    while (usedIds.contains(formulaId)) {
                        formulaId++;
                    }
                    usedIds.add(formulaId);
                    rule.getFormulas().get(i).setId(formulaId);
                }
            }
            rules.add(rule);
        }
        return rules;
    }

    /**
     * The version id of the rule as it is now: the stored version with the same content, or a
     * new version.
     */
    public static Long saveWriteBackRuleVersion(CtWriteBackRuleElement rule) {
        String json = JSON.toJSONString(rule);
        DynamicObject[] rows = BusinessDataServiceHelper.load(RULE_VER, "id,ruleid,data,createtime",
                new QFilter[]{new QFilter("ruleid", "=", rule.getId())});
        for (DynamicObject row : rows) {
            if (json.equals(row.getString("data"))) {
                return row.getLong("id");
            }
        }
        DynamicObject ver = new DynamicObject(EntityMetadataCache.getDataEntityType(RULE_VER));
        long verId = ID.genLongId();
        ver.set("id", verId);
        ver.set("ruleid", rule.getId());
        ver.set("data", json);
        ver.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{ver});
        return verId;
    }

    /** The rule as of a version, or null when the version is not stored. */
    public static CtWriteBackRuleElement loadWriteBackRuleVersion(Long verId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(RULE_VER, "id,ruleid,data",
                new QFilter[]{new QFilter("id", "=", verId)});
        return rows.length == 0 ? null : JSON.parseObject(rows[0].getString("data"), CtWriteBackRuleElement.class);
    }
}
