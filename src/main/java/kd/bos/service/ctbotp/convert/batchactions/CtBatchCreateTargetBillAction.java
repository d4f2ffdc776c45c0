/*
 * Creates target bills for batched pushes. setProcess records no stage, and doAction delegates to
 * the parent. createNewData reuses the head that ruleResultManager already holds for the group's
 * target bill id and refreshes its batch flags; only when no head is held does it let the parent
 * build a new one.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.CtCreateTargetBillAction;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;

public class CtBatchCreateTargetBillAction extends CtCreateTargetBillAction {
    public CtBatchCreateTargetBillAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
    }

    @Override
    protected void doAction() {
        super.doAction();
    }

    @Override
    protected CtDataEntity createNewData(CtSourceRowsGroup srcBillGroup, StringBuilder errMessage) {
        // The flags are copied from the current group so that a reused head reflects whether this
        // is the first batch and whether another batch follows.
        CtDataEntity billObj = ruleResultManager.getTargetBillHead(srcBillGroup.getTargetBillId());
        if(billObj != null) {
            billObj.setExistNextBatch(srcBillGroup.isExistNextBatch());
            billObj.setFirstBatch(srcBillGroup.isFirstBatch());
            return billObj;
        }
        return  super.createNewData(srcBillGroup, errMessage);
    }
}
