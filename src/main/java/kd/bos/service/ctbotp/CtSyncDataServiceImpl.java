/*
 * Deserializes the sync arguments from JSON and opens a trace span under the "CtSyncDataService"
 * name; the try-with-resources block closes the span when the block ends.
 */
package kd.bos.service.ctbotp;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.ctbotp.syncdata.SyncDataArgs;

public class CtSyncDataServiceImpl {

	private static final String CT_SYNCDATA_SERVICE = "CtSyncDataService";

    public String syncData(String argsJson) {
        SyncDataArgs args = SerializationUtils.fromJsonString(argsJson, SyncDataArgs.class);
    		try (EntityTraceSpan span = EntityTracer.create(CT_SYNCDATA_SERVICE, "CtSyncDataServiceImpl.syncData",
    				new EntityTraceHint(false))) {
    			
    		}
        return null;
    }


}
