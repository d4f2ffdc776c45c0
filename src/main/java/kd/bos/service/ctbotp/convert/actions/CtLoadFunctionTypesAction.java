/*
 * Builds the formula function library for the conversion and stores it on the rule context. It
 * takes the common function types, appends the business cloud function groups and types, wraps the
 * merged set in load event args, and creates the FunctionManage from the types read back from
 * those args.
 */
package kd.bos.service.ctbotp.convert.actions;

import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtLoadFuncTypesEventArgs;
import kd.bos.entity.ctbotp.runtime.CtConvertFuncLoader;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;

/**
 * 加载公式函数库
 */
public class CtLoadFunctionTypesAction extends AbstractCtConvertAction {
    public CtLoadFunctionTypesAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtLoadFunctionTypesAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();

        FunctionTypes cloudFunc = CtConvertFuncLoader.loadBizCloudFuncTypes();
        // The cloud groups and types are appended directly to the collections of the object
        // returned by getCommonFuncs.
        functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
        functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());


        CtLoadFuncTypesEventArgs args = new CtLoadFuncTypesEventArgs(functionTypes);

        // The library is built from args.getFuncTypes() rather than from the local variable, so
        // the types held by the args are the ones used.
        FunctionManage funcLib = FunctionManage.get(args.getFuncTypes());

        ruleContext.setFuncLib(funcLib);
    }
}
