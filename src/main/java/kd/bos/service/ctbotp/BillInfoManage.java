/*
 * Looks up bill numbers for a batch of primary keys of one bill entity and returns a map from id
 * to bill number.
 */
package kd.bos.service.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillInfoManage {

    public static Map<Long, String> loadBillNoFromDB(String entityNumber, Object[] ids) {
        Map<Long, String> billNos = new HashMap<>();
        // A blank entity number or an empty id array returns an empty map without reading
        // metadata; a null ids array would throw.
        if (StringUtils.isBlank(entityNumber) || ids.length == 0) {
            return billNos;
        }
        BillEntityType mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        // An entity without a bill-number field also yields an empty map.
        if (StringUtils.isNotBlank(mainType.getBillNo())) {
            List<String> selectedFields = new ArrayList<>();
            selectedFields.add("id");
            selectedFields.add(mainType.getBillNo());
            // A sub-entity type limited to id and the bill-number field keeps the load to those
            // two fields; ids that are not found are simply absent from the result.
            BillEntityType subMainType = (BillEntityType) mainType.getSubEntityType(selectedFields);
            DynamicObject[] objs = BusinessDataServiceHelper.load(ids, subMainType);
            for (DynamicObject obj : objs) {
                String billNo = obj.getString(mainType.getBillNo());
                // The cast assumes the primary keys are Long.
                billNos.put((Long) obj.getPkValue(), billNo);
            }
        }
        return billNos;
    }

}
