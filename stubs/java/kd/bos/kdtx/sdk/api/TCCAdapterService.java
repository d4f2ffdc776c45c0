// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/** A try-confirm-cancel participant; run locally by {@link #invoke(Object)}. */
public abstract class TCCAdapterService {

    public abstract void Try(Object param) throws Exception;

    public abstract DtxResponse confirm(Object param, Object lastReturn) throws Exception;

    public abstract void cancel(Object param) throws Exception;

    /** Runs Try then confirm; on a failure runs cancel and rethrows. */
    public DtxResponse invoke(Object param) throws Exception {
        try {
            Try(param);
            return confirm(param, null);
        } catch (Exception e) {
            cancel(param);
            throw e;
        }
    }
}
