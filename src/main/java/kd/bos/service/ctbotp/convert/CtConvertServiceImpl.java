/*
 * Service entry point for push conversion. It turns the JSON argument into CtPushArgs and opens a
 * trace span, then runs either an event-driven push or a regular push on a new CtConvertEngine.
 * The operation result is returned as a JSON string. The span is closed by try-with-resources even
 * when the engine throws.
 */
package kd.bos.service.ctbotp.convert;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.SourceOperateEnum;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.id.ID;
import kd.bos.service.ctbotp.ICtConvertService;

import org.apache.commons.collections4.CollectionUtils;

public class CtConvertServiceImpl implements ICtConvertService {

    private static final String CONVERT_SERVICE = "ConvertService";

    @Override
    public String ctPush(String argsJson) {
        CtPushArgs args = SerializationUtils.fromJsonString(argsJson, CtPushArgs.class);
        // 保存链路追踪信息；
        try (EntityTraceSpan span = EntityTracer.create(CONVERT_SERVICE, "CtConvertServiceImpl.ctPush", new EntityTraceHint(false))) {
            // Tags are added only for realtime spans; only the first selected row is serialized,
            // and an empty or null selection is tagged with the text "null".
            if (span.isRealtime()) {
                span.addTag("SourceEntityNumber", args.getSourceEntityNumber());
                span.addTag("TargetEntityNumber", args.getTargetEntityNumber());
                // String concatenation turns a null org id into the text "null" instead of
                // failing.
                span.addTag("CurrentOrgId", "" + args.getCurrentOrgId());
                span.addTag("ListSelectedRow", CollectionUtils.isEmpty(args.getSelectedRows()) ? "null"
                        : SerializationUtils.toJsonString(args.getSelectedRows().get(0)));
            }
            CtConvertEngine engine = new CtConvertEngine();
            CtConvertOperationResult result = null;

            // isNotBlank rules out a null operate value before equals is called. The event path
            // does not receive a root job id here.
            if (StringUtils.isNotBlank(args.getSourceOperate()) && (args.getSourceOperate().equals(SourceOperateEnum.EVENT.getValue()))) {
                result = engine.ctEventPush(args);
            } else {
                // Each non-event push gets a newly generated root job id, which overwrites any id
                // already present in the arguments.
                args.setRootJobId(ID.genLongId());
                result = engine.ctPush(args);
            }
            // Serialization happens inside the try block, so the trace span also covers it.
            return SerializationUtils.toJsonString(result);
        }
    }

}
