package kd.bos.ctbotp.link;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the bill-level cross-tenant links stored in this tenant (bos_ctbotp_billlk). Links are kept
 * by the tenant of the target bill.
 */
public class CtBillLinkService {

    public static final String FORMID = "bos_ctbotp_billlk";

    private static final String FIELDS = "id,stenantcode,saccountid,sentitykey,stableid,sbillid,ssyncmodel,"
            + "ttenantcode,taccountid,tentitykey,ttableid,tbillid,tsyncmodel";

    private CtBillLinkService() {
    }

    /**
     * Links whose source is one of the given bills of the given tenant, account and entity.
     */
    public static List<CtBillLk> getCtDirtBillLkDown(CtLkDownQueryArgs args) {
        if (args == null || args.getsBillIds() == null || args.getsBillIds().isEmpty()) {
            return new ArrayList<>();
        }
        return query(new QFilter("stenantcode", "=", args.getsTenantCode()),
                new QFilter("saccountid", "=", args.getsAccountId()),
                new QFilter("sentitykey", "=", args.getsEntityKey()),
                new QFilter("sbillid", "in", args.getsBillIds()));
    }

    /**
     * Links whose target is one of the given bills of the given tenant, account and entity.
     */
    public static List<CtBillLk> getCtDirtBillLkUp(CtLkUpQueryArgs args) {
        if (args == null || args.gettBillIds() == null || args.gettBillIds().isEmpty()) {
            return new ArrayList<>();
        }
        return query(new QFilter("ttenantcode", "=", args.gettTenantCode()),
                new QFilter("taccountid", "=", args.gettAccountId()),
                new QFilter("tentitykey", "=", args.gettEntityKey()),
                new QFilter("tbillid", "in", args.gettBillIds()));
    }

    /**
     * Links whose target is one of the given bills of the given entity in this tenant.
     */
    public static List<CtBillLk> getCtBillLks(ArrayList<Long> tBillIds, String tEntityKey) {
        if (tBillIds == null || tBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        return query(new QFilter("tentitykey", "=", tEntityKey), new QFilter("tbillid", "in", tBillIds));
    }

    private static List<CtBillLk> query(QFilter... filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(FORMID, FIELDS, filters);
        List<CtBillLk> links = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            CtBillLk link = new CtBillLk();
            link.setId(row.getLong("id"));
            link.setsTenantCode(row.getString("stenantcode"));
            link.setsAccountId(row.getString("saccountid"));
            link.setsEntityKey(row.getString("sentitykey"));
            link.setSTableId(row.getLong("stableid"));
            link.setSBillId(row.getLong("sbillid"));
            link.setsSyncModel(row.getString("ssyncmodel"));
            link.settTenantCode(row.getString("ttenantcode"));
            link.settAccountId(row.getString("taccountid"));
            link.settEntityKey(row.getString("tentitykey"));
            link.setTTableId(row.getLong("ttableid"));
            link.setTBillId(row.getLong("tbillid"));
            link.settSyncModel(row.getString("tsyncmodel"));
            links.add(link);
        }
        return links;
    }
}
