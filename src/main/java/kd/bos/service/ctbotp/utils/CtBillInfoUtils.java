/*
 * Reads a bill's status field, located through its bill entity type, and turns it into an
 * operation status or a saved-state flag. Status A is split into new versus edit by whether the
 * data entity was loaded from the database, so both methods give meaningful results only after the
 * bill has been stored.
 */
package kd.bos.service.ctbotp.utils;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;

public class CtBillInfoUtils {

    /**
     * 单据操作状态， 注意需要入库后调用及状态不为空
     * @param dataEntity 单据数据包
     * @return null  单据状态非保存、已提交、已审核
     * @see BillOperationStatus 
     */
    public static BillOperationStatus getBillOperationStatus(DynamicObject dataEntity) {
        BillOperationStatus status = null;
        BillEntityType billDT = (BillEntityType) dataEntity.getDataEntityType();
        // If the entity type names no status field, billStatus stays null and the method returns
        // null.
        String billStatusFieldKey = billDT.getBillStatus();
        Object billStatus = null;
        if (StringUtils.isNotBlank(billStatusFieldKey)) {
            billStatus = dataEntity.get(billStatusFieldKey);
        }
        if (billStatus != null) {
            // Example: a bill with status A created in memory has getFromDatabase false and maps
            // to ADDNEW; the same bill once loaded from the database maps to EDIT.
            if ("A".equals(billStatus)) {
                boolean bFromDb = dataEntity.getDataEntityState().getFromDatabase();
                if (bFromDb) {
                    // 单据当前状态、操作状态、单据数据包 入库前和入库后应该是同等的三者关系
                    status = BillOperationStatus.EDIT;
                } else {
                    status = BillOperationStatus.ADDNEW;
                }
            } else if ("B".equals(billStatus)) {
                status = BillOperationStatus.SUBMIT;
            } else if ("C".equals(billStatus)) {
                status = BillOperationStatus.AUDIT;
            }
        }
        return status;
    }
    /**
     * 单据是否是已保存状态， 已入库后调用
     * @param dataEntity
     * @return 
     */
    public static boolean isSaveStatusBill(DynamicObject dataEntity) {
        boolean isSaveStatus = false;
        BillEntityType billDT = (BillEntityType) dataEntity.getDataEntityType();
        String billStatusFieldKey = billDT.getBillStatus();
        Object billStatus = null;
        if (StringUtils.isNotBlank(billStatusFieldKey)) {
            billStatus = dataEntity.get(billStatusFieldKey);
        }
        // True only for status A on an entity loaded from the database; a new in-memory bill with
        // status A returns false.
        if (billStatus != null && "A".equals(billStatus)) {
                isSaveStatus = dataEntity.getDataEntityState().getFromDatabase();
        }
        return isSaveStatus;
    }
}
