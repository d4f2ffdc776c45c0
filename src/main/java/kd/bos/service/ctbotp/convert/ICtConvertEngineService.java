/*
 * Service contract with two steps: createActions returns the list of conversion actions for a
 * context and its result manager, and afterConvert receives that manager together with the
 * operation result and the push arguments.
 */
package kd.bos.service.ctbotp.convert;

import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;

public interface ICtConvertEngineService {
    List<AbstractCtConvertAction> createActions(CtConvertContext ctConvertContext, CtConvertResultManager resultManager);

    void afterConvert(CtConvertResultManager resultManager, CtConvertOperationResult operationResult, CtPushArgs args);

}
