/*
 * Deserializes save arguments from JSON, runs a fresh CtSaveEngine inside a trace span, and
 * returns the operation result serialized back to JSON.
 */
package kd.bos.service.ctbotp.save;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.service.ctbotp.ICtSaveService;

public class CtSaveServiceImpl implements ICtSaveService {
    private static final String CONVERT_SERVICE = "ConvertService";

    public CtSaveServiceImpl() {
    }

    @Override
    public String ctSave(String argsJson) {
        CtSaveArgs args = SerializationUtils.fromJsonString(argsJson, CtSaveArgs.class);
        // The span is closed after serialization; source and target entity keys are tagged only
        // for realtime spans.
        try (EntityTraceSpan span = EntityTracer.create(CONVERT_SERVICE, "CtSaveServiceImpl.ctSave", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag("SourceEntityNumber", args.getsEntityKey());
                span.addTag("TargetEntityNumber", args.gettEntityKey());
            }

            // A new engine per call means its cached action list never carries over between
            // requests.
            CtSaveEngine engine = new CtSaveEngine();
            CtSaveOperationResult result = engine.ctSave(args);
            return SerializationUtils.toJsonString(result);
        }
    }
}
