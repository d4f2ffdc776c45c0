// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/** Parts of cache keys. */
public class CacheKeyUtil {

    /** The account of the current request. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
