// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Layout schemes are rows of bos_newpageconfig (billformid = entity number, billtypeid, orgid;
 * 0 = any). The scheme of a bill is the one matching its bill type and org most closely.
 */
public class BillLayoutSchemeService {

    private static final String SCHEME_ENTITY = "bos_newpageconfig";

    public static BillLayoutSchemeAssignEntity getLayoutScheme(String entityNumber, BillLayoutParameter parameter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(SCHEME_ENTITY, "id,billtypeid,orgid",
                new QFilter[]{new QFilter("billformid", "=", entityNumber)});
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject row : rows) {
            int score = score(row.getLong("billtypeid"), parameter.getBillTypeId(), 2)
                    + score(row.getLong("orgid"), parameter.getOrgId(), 1);
            if (score > bestScore) {
                best = row;
                bestScore = score;
            }
        }
        return best == null || bestScore < 0 ? null : new BillLayoutSchemeAssignEntity(best.getLong("id"));
    }

    /** weight for an exact match, 0 for a scheme open to any value, a large negative for a mismatch. */
    private static int score(Long schemeValue, long value, int weight) {
        if (schemeValue == null || schemeValue == 0L) {
            return 0;
        }
        return schemeValue == value ? weight : -100;
    }
}
