/*
 * Business-rule action that does nothing: it ignores the context, always passes its precondition,
 * and has empty write-back and convert steps.
 */
package kd.bos.service.ctbotp.track.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.ctbotp.runtime.CtCRBizRuleAction;
import kd.bos.entity.ctbotp.runtime.CtCRBizRuleContext;
import kd.bos.entity.formula.RowDataModel;

class CtCRBizRuleDoNothing extends CtCRBizRuleAction {
   @Override
   public void setContext(CtCRBizRuleContext bizRuleContext) {
   }

   public boolean checkPreCondition(RowDataModel rowDataModel, DynamicObject activeRow) {
      return true;
   }

   protected void doWriteBack(RowDataModel rowDataModel, DynamicObject activeRow) {
   }

   protected void doConvert(ExtendedDataEntitySet extDataSet, RowDataModel rowDataModel,
         ExtendedDataEntity[] extDataEntities) {
   }

   public String getEntityKey() {
      // The entity key is the name of the inherited main type, not a fixed value.
      return this.getMainType().getName();
   }
}
