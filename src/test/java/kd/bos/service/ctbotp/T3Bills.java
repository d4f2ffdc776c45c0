package kd.bos.service.ctbotp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stores t3_material and t3_bill rows (src/test/resources/metadata) for the t3 tests. */
public final class T3Bills {

    private T3Bills() {
    }

    public static DynamicObject saveMaterial(String number, long masterId) {
        DynamicObject material = new DynamicObject(EntityMetadataCache.getDataEntityType("t3_material"));
        material.set("number", number);
        material.set("name", number + " name");
        material.set("masterid", masterId);
        SaveServiceHelper.save(new DynamicObject[] {material});
        return material;
    }

    /** A bill with the material on the head, in the multi-basedata field and on one entry row (qty 3) with one sub-entry row. */
    public static DynamicObject saveBill(String billNo, DynamicObject material) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("t3_bill"));
        bill.set("billno", billNo);
        bill.set("billstatus", "A");
        bill.set("material", material);
        bill.getDynamicObjectCollection("tags").addNew().set("fbasedataid", material);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("entrymaterial", material);
        entry.set("qty", new BigDecimal("3"));
        entry.getDynamicObjectCollection("subentryentity").addNew().set("note", billNo + " note");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
