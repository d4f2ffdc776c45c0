/*
 * Entry point for adding cross-tenant bill links. It picks an implementation by comparing the
 * arguments' target tenant and account with the current request context, then calls init and
 * operateAdd on it in that order.
 */
package kd.bos.service.ctbotp.service;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CtBillLkBusinessService {
    private static  Log log = LogFactory.getLog("CtBillLkBusinessService");
    public static void addCtBillLinks(CtAddLinkArgs ctAddLinkArgs) {
        ICtBillLkAddService iCtBillLkAddService = getCtBillLkAddService(ctAddLinkArgs);
        iCtBillLkAddService.init(ctAddLinkArgs);
        iCtBillLkAddService.operateAdd();
    }

    private static ICtBillLkAddService getCtBillLkAddService(CtAddLinkArgs ctAddLinkArgs) {
        // Local handling needs both the tenant and the account to match the current context; a
        // tenant match alone still goes to the down-tenant implementation.
        if (ctAddLinkArgs.gettTenantCode().equals(RequestContext.get().getTenantId()) && ctAddLinkArgs.gettAccountId().equals(RequestContext.get().getAccountId())) {
            return new CtBillLkAddServiceImpl();
        } else {
            return new CtBillLkAddDownTenantServiceImpl();
        }
    }
}
