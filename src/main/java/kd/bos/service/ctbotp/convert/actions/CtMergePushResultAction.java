/*
 * Finishes a push by firing the after-convert plugin event. Only head-level target bills that have
 * at least one ConvertSource row are collected as conversion results. The event args may return a
 * different extended entity set, and that set is used from then on.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.util.CollectionUtils;

/**
 *
 * 转换结果处理：触发转换后事件，收集有来源数据的单据作为转换结果
 *
 */
public class CtMergePushResultAction extends AbstractCtConvertAction {

    public CtMergePushResultAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtMergePushResultAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        CtExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        CtAfterConvertEventArgs eventArgs = new CtAfterConvertEventArgs(targetExtDataSet);
        // Plugins can replace or change the target set through the event args, so the set is read
        // back from them afterwards.
        ruleContext.getPlugInProxy().fireCtAfterConvert(eventArgs);

        targetExtDataSet = eventArgs.getCtExtendedDataEntitySet();
        // Only head-level objects, keyed by the target entity number, are checked and stored. All
        // of them go to setExtendedDataEntities, including those with no source rows.
        CtExtendedDataEntity[] headObjs = targetExtDataSet.FindByEntityKey(context.getInputArgs().getTargetEntityNumber());

        // 单据分录做空过滤
        for(int i = 0; i < headObjs.length; i++) {
            // A null or empty source row list leaves the bill out of the results.
            List<DynamicObject> sourceRows = (List<DynamicObject>)headObjs[i].getValue("ConvertSource");
            // 只要有一笔数据即认为有效
            if(!CollectionUtils.isEmpty(sourceRows)) {
                resultManager.getTargetCtDataObjects().add(headObjs[i].getCtDataEntity());
            }
		}

        // 更新转换结果
        resultManager.setExtendedDataEntities(headObjs);
    }

}
