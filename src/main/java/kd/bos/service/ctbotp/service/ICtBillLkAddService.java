/*
 * Lists the steps for adding cross-tenant bill links. init receives the arguments, and every other
 * step defaults to doing nothing.
 */
package kd.bos.service.ctbotp.service;

import kd.bos.entity.ctbotp.link.CtAddLinkArgs;

public interface ICtBillLkAddService {
    void init(CtAddLinkArgs ctAddLinkArgs);

    default void addUpTenantSyncRoute() {
    }

    default void addSyncRoute() {
    };

    default void addTc() {
    };

    default void toDownTenantAddLk() {
    };

    default void operateAdd() {
    };
}
