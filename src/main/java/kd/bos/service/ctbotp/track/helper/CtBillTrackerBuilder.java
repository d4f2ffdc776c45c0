/*
 * Builds bill-level link records (source table and bill to target table and bill) from the rows of
 * a sheet and from stored records, then sorts them into add, edit and delete lists. Both build
 * methods fill their own map and must run before sync, which reads both maps. Each map holds one
 * entry per distinct pair of table and bill ids, so many rows linking the same two bills give one
 * record. The maps are never cleared, so each call adds to what earlier calls built.
 */
package kd.bos.service.ctbotp.track.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowLinkId;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;

public class CtBillTrackerBuilder {
   /**
    * Keyed by CtRowLinkId, so finding duplicates depends on CtRowLinkId's equals and hashCode.
    */
   Map<CtRowLinkId, CtBillLk> currBillTrackers = new HashMap<>();
   Map<CtRowLinkId, CtBillLk> histBillTrackers = new HashMap<>();

   CtBFTrackerDbService dbService;

   public CtBillTrackerBuilder(CtBFTrackerDbService dbService) {
      this.dbService = dbService;
   }

   public void buildCurrBillTracker(CtSheet sheet) {
      for (CtRow row : sheet.getCtRows().values()) {
         // Both table ids go through loadMainTableId, so the key and the stored record carry the
         // returned ids rather than the row's own table ids.
         Long sTableId = this.dbService.loadMainTableId(row.getSId().getTableId());
         Long tTableId = this.dbService.loadMainTableId(row.getId().getTableId());
         CtRowLinkId linkId = new CtRowLinkId(sTableId, row.getSId().getBillId(),
               tTableId, row.getId().getBillId());
         // The first row for a pair wins. For example, three rows linking bill 10 to bill 20
         // produce one record.
         if (!this.currBillTrackers.containsKey(linkId)) {
            CtBillLk billTracker = new CtBillLk();
            billTracker.setSTableId(sTableId);
            billTracker.setSBillId(row.getSId().getBillId());
            billTracker.setTTableId(tTableId);
            billTracker.setTBillId(row.getId().getBillId());
            this.currBillTrackers.put(linkId, billTracker);
         }
      }
   }

   public void buildHistBillTracker(List<Object> billTrackerObjs) {
      for (Object obj : billTrackerObjs) {
         // An element that is not a CtBillLk throws ClassCastException here; when the stored list
         // repeats a key, the first record is kept.
         CtBillLk billTracker = (CtBillLk) obj;
         CtRowLinkId linkId = new CtRowLinkId(billTracker.getSTableId(), billTracker.getSBillId(),
               billTracker.getTTableId(), billTracker.getTBillId());
         if (!this.histBillTrackers.containsKey(linkId)) {
            this.histBillTrackers.put(linkId, billTracker);
         }
      }
   }

   /**
    * A current record that has a stored match goes to edit, a current record with no match goes to
    * add, and a stored record with no current match goes to delete.
    */
   public CtAED<CtBillLk> sync() {
      CtAED<CtBillLk> aed = new CtAED<>();
      for (Map.Entry<CtRowLinkId, CtBillLk> entry : this.currBillTrackers.entrySet()) {
         CtRowLinkId linkId = entry.getKey();
         CtBillLk currTracker = entry.getValue();
         CtBillLk histTracker = this.histBillTrackers.get(linkId);
         if (histTracker != null) {
            // The tuple holds the current record first and the stored record second.
            aed.getEditList().add(new Tuple<>(currTracker, histTracker));
         } else {
            aed.getAddList().add(currTracker);
         }
      }
      for (Map.Entry<CtRowLinkId, CtBillLk> entry : this.histBillTrackers.entrySet()) {
         CtRowLinkId linkId = entry.getKey();
         CtBillLk histTracker = entry.getValue();
         CtBillLk currTracker = this.currBillTrackers.get(linkId);
         if (currTracker == null) {
            aed.getDeleteList().add(histTracker);
         }
      }
      return aed;
   }
}
