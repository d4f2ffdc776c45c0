/*
 * Service entry that takes sync arguments as JSON, runs a CtSyncEngine on them inside a trace
 * span, and returns the save result as JSON. The source and target entity keys are added as tags
 * only when the span is realtime.
 */
package kd.bos.service.ctbotp.sync;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.service.ctbotp.ICtSyncService;

/**
 * @Description  描述同步
 **/
public class CtSyncServiceImpl implements ICtSyncService {

    private final static String CONVERT_SERVICE = "ICtSyncService";


    @Override
    public String ctSync(String argsJson) {
        // Parsed before the span opens, so a malformed payload fails without a trace.
        CtSyncArgs args = SerializationUtils.fromJsonString(argsJson, CtSyncArgs.class);

        EntityTraceSpan span = EntityTracer.create(CONVERT_SERVICE, "CtSyncServiceImpl.ctSync", new EntityTraceHint(false));
        // The span is closed on return or on any exception from the engine.
        try (span) {
            if (span.isRealtime()) {
                span.addTag("SourceEntityNumber", args.getsEntityKey());
                span.addTag("TargetEntityNumber", args.gettEntityKey());
            }

            CtSyncEngine engine = new CtSyncEngine();
            CtSaveOperationResult result = engine.ctSync(args);

            return SerializationUtils.toJsonString(result);
        }
    }
}
