/*
 * Turns batch-save data into target dynamic objects: first-batch entities go through the parent
 * conversion, while later batches reuse the head object cached earlier in the batch context.
 */
package kd.bos.service.ctbotp.save.batchactions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.actions.CtConvertToDynamicObAction;

/**
 * Description 转对象
 *
 */
public class CtBatchConvertToDynamicObAction extends CtConvertToDynamicObAction {

    private static final Log log = LogFactory.getLog(CtBatchConvertToDynamicObAction.class);

    public CtBatchConvertToDynamicObAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
    }

    @Override
    protected boolean createNewData(CtDataEntity ctDataEntity, StringBuilder errMessage) {
        // Later batches extend a target bill that already exists, so its cached head, keyed by
        // entity id, is drawn into the model instead of creating a new one, and true is returned.
        if(!ctDataEntity.isFirstBatch()){
            // 非首批的，直接从缓存数据获取
            DynamicObject dynamicObject = context.getCtSaveBacthContext().getHeadOb().get(ctDataEntity.getId());
            modelProxy.draw(dynamicObject);
            return true;
        }
        return super.createNewData(ctDataEntity,errMessage);
    }

}
