/*
 * Builds a description string of the form traceId:<id> from the trace id of the current request
 * context.
 */
package kd.bos.service.ctbotp.utils;

import kd.bos.context.RequestContext;

public class CtDescUtils {

    public static String getDesc(){
        StringBuilder descBuilder = new StringBuilder();
        descBuilder.append("traceId:");
        descBuilder.append(RequestContext.get().getTraceId());
        return descBuilder.toString();
    }

}
