/*
 * Answers two bill-type questions for a bill entity. The first is whether its main type declares a
 * bill-type property. The second is which bill types are registered for it in bos_billtype,
 * returned by id with display names.
 */
package kd.bos.service.ctbotp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 提供对bos策略中单据类型字段相关接口
 */
public class CtBillTypeService {
    private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";

    private static final String ENABLE = "enable";

    /**
     * 是否存在单据类型字段
     */
    public boolean existBillTypeField(String entityNumber) {
        MainEntityType mainType = null;
        // A blank number skips the metadata lookup and returns false.
        if (StringUtils.isNotBlank(entityNumber)) {
            mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        }
        if (mainType == null) {
            return false;
        }

        // Only the main type's own property list is scanned, and the first BillTypeProp found ends
        // the search.
        for (IDataEntityProperty property : mainType.getProperties()) {
            if (property instanceof BillTypeProp) {
                return true;
            }
        }

        return false;
    }

    /**
     * 加载指定单据的单据类型，返回id与名称
     */
    public Map<String, String> loadBillTypeObjs(String entityNumber) {
        // LinkedHashMap keeps the order in which the cache returned the rows.
        Map<String, String> items = new LinkedHashMap<>(16);
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("billformid", "=", entityNumber);
        Map<Object, DynamicObject> billTypeObjs = BusinessDataServiceHelper.loadFromCache("bos_billtype",
            "id, number, name, status, enable, isdefault", filters);
        for (DynamicObject obj : billTypeObjs.values()) {
            String enable = obj.getString(ENABLE);
            String id = String.valueOf(obj.getPkValue());
            String name = obj.get("name").toString();
            // Any enable value other than "1", including null, counts as disabled, and the name is
            // wrapped in the localized disabled-suffix template before it is stored.
            if (!StringUtils.equals("1", enable)) {
                name = String.format(
                    ResManager.loadKDString("%s(已禁用)", "CtBillTypeProp_1", BOS_MSERVICE_CTBOTP),
                    name);
            }
            items.put(id, name);
        }
        return items;
    }

}
