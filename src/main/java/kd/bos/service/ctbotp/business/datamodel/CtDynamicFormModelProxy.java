/*
 * A form data model that loads reference data through the business data cache; creating or
 * cache-loading the main entity is not supported and throws. Single-key reference loads go through
 * the id-based batch method. Filter-based loads first query the matching ids and then fetch those
 * ids from the cache.
 */
package kd.bos.service.ctbotp.business.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 表单数据模型代理，参考数据通过缓存加载。
 */
public class CtDynamicFormModelProxy extends AbstractFormDataModel {
    public CtDynamicFormModelProxy(MainEntityType dt) {
        super(dt);
    }

    public CtDynamicFormModelProxy(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        super(entityNumber, pageId, services);
    }

    /**
     * 填充参考数据
     * @param dataEntitys 需要填充的数据
     * @param dataEntityType 数据类型
     */
    public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataEntityType) {
        BusinessDataReader.loadRefence(dataEntitys, dataEntityType);
    }

    @Override
    protected DynamicObject loadFromCache() {
        throw new RuntimeException("not implements!!!");
    }

    @Override
    public void create() {
        //抛错
        throw new RuntimeException("not implements!!!");
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue) {
        // Wraps the key in a one-element array and picks its entry from the batch map, giving null
        // if the map has no entry for that key.
        return (DynamicObject) this.loadReferenceDataBatch(dt, new Object[]{pkValue}).get(pkValue);
    }

    /**
     * 通过主键值列表从缓存加载一批主数据对象；
     *
     * @param dt 主数据类型
     * @param pkValues 主数据的id值列表
     * @return 主键与数据对象的映射
     */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues) {
        return BusinessDataReader.loadFromCache(pkValues, dt);
    }

    /**
     * 通过过滤器加载一批主数据对象；
     *
     * @param dt 主数据类型
     * @param qFilters 过滤条件
     * @return 主键与数据对象的映射
     */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters) {
        List<Object> listIds = new ArrayList<>();
        // Reads only the id column of rows matching the filters; try-with-resources closes the
        // DataSet before the cache load begins.
        try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", dt.getName(),
                "id", qFilters.toArray(new QFilter[0]))) {
            ds.forEach(row -> listIds.add(row.get(0)));
        }
        // Second step: fetches the full objects for the collected ids from the cache, keyed by
        // those ids.
        return BusinessDataReader.loadFromCache(listIds.toArray(new Object[listIds.size()]), dt);
    }


    @Override
    public void setCombinedValue(String combinedKey, String valueKey, Object value, int row) {
        //不做任何事
    }

}
