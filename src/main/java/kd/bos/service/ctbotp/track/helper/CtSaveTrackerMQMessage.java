/*
 * Save-tracker variant whose shown phases persist nothing: saveBeforeTrans is empty and saveTrans
 * only sets a local flag.
 */
package kd.bos.service.ctbotp.track.helper;

import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;

class CtSaveTrackerMQMessage implements ICtSaveTracker {
   @Override
   public void saveBeforeTrans(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
                               CtBFTrackerDbService dbService) {

   }

   @Override
   public void saveTrans(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
         CtBFTrackerDbService dbService) {
      boolean debug = false;
   }
}
