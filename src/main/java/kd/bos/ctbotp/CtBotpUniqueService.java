package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.link.CtBotpUnique;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the single bill-level link of each target bill made by a cross-tenant save, in the link
 * table of this (the target) tenant. The link lives as long as the target bill.
 */
public class CtBotpUniqueService {

    private CtBotpUniqueService() {
    }

    /**
     * Stores one link per target bill; a target bill that already has its link keeps it.
     *
     * @param dbRouteKey route of the target bill
     * @param uniques    source and target of each target bill
     * @param option     not used
     */
    public static void addCtBotpUniques(String dbRouteKey, CtBotpUnique[] uniques, Object option) {
        if (uniques == null || uniques.length == 0) {
            return;
        }
        List<Long> tBillIds = new ArrayList<>(uniques.length);
        for (CtBotpUnique unique : uniques) {
            tBillIds.add(unique.gettBillId());
        }
        Set<String> stored = new HashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(CtBillLinkService.FORMID, "tentitykey,tbillid",
                new QFilter[]{new QFilter("tbillid", "in", tBillIds)});
        for (DynamicObject row : rows) {
            stored.add(row.getString("tentitykey") + "#" + row.getLong("tbillid"));
        }
        MainEntityType linkType = EntityMetadataCache.getDataEntityType(CtBillLinkService.FORMID);
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        List<DynamicObject> links = new ArrayList<>(uniques.length);
        for (CtBotpUnique unique : uniques) {
            if (!stored.add(unique.gettEntityKey() + "#" + unique.gettBillId())) {
                continue;
            }
            TableDefine tTable = EntityMetadataCache.loadTableDefine(unique.gettEntityKey(), unique.gettEntityKey());
            DynamicObject link = new DynamicObject(linkType);
            link.set("id", DB.genGlobalLongId());
            link.set("stenantcode", unique.getsTenantCode());
            link.set("saccountid", unique.getsAccountId());
            link.set("sentitykey", unique.getsEntityKey());
            link.set("sbillid", unique.getsBillId());
            link.set("ttenantcode", tenantId);
            link.set("taccountid", accountId);
            link.set("tentitykey", unique.gettEntityKey());
            link.set("ttableid", tTable == null ? null : tTable.getTableId());
            link.set("tbillid", unique.gettBillId());
            links.add(link);
        }
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Removes the links of deleted target bills.
     */
    public static void delete(String dbRouteKey, Long[] tBillIds, String tEntityKey) {
        if (tBillIds == null || tBillIds.length == 0) {
            return;
        }
        DeleteServiceHelper.delete(CtBillLinkService.FORMID, new QFilter[]{new QFilter("tentitykey", "=", tEntityKey),
                new QFilter("tbillid", "in", tBillIds)});
    }
}
