/*
 * Hands a cross-tenant save to the registered save service as JSON and turns the service's JSON
 * reply back into a result object.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ctbotp.ICtSaveService;

/**
 * Saves target bills of a cross-tenant push through the registered save service.
 */
public class CtSaveServiceHelper {

    private CtSaveServiceHelper() {
    }

    public static CtSaveOperationResult ctSave(CtSaveArgs args) {
        ICtSaveService service = ServiceFactory.getService(ICtSaveService.class);
        // Arguments and result cross the service boundary as JSON text, so both types must
        // round-trip through the same serializer.
        String result = service.ctSave(SerializationUtils.toJsonString(args));
        return SerializationUtils.fromJsonString(result, CtSaveOperationResult.class);
    }
}
