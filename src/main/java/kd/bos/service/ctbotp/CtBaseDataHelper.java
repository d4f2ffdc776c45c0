/*
 * Query helpers for base data entities. Each builds one "in" filter, loads through
 * BusinessDataServiceHelper.loadFromCache with only the fields it needs, and turns the rows into
 * plain strings. The three methods differ in what they return: a list of id/number/master-id value
 * objects, an id-to-number map, and a master-id-to-number map. Ids passed as strings are converted
 * to Long when the primary key is a LongProp, so the filter matches the key type.
 */
package kd.bos.service.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.constants.CtBillPropEnum;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtBaseDataHelper {


    public static List<CtDataBaseDataValue> getBaseDataInfosByNumber(BasedataEntityType bdType, String propName, Object filterList) {
        String bdName = bdType.getName();
        String numberProperty = bdType.getNumberProperty();
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter(propName, "in", filterList);
        // The master-id field is added to the selected fields only when the type names one, so the
        // later read of that field is backed by loaded data.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(bdName, StringUtils.isNotEmpty(bdType.getMasteridPropName()) ? numberProperty + "," + bdType.getMasteridPropName() : numberProperty, filter);
        List<CtDataBaseDataValue> ctDataBaseDataValues = new ArrayList<>(16);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            CtDataBaseDataValue ctDataBaseDataValue = new CtDataBaseDataValue();
            Object num = dynamicObject.get(numberProperty);
            // The map key is the primary key, so the id is taken from it rather than from a loaded
            // field.
            ctDataBaseDataValue.setId(String.valueOf(entry.getKey()));
            ctDataBaseDataValue.setNumber(String.valueOf(num));

            // The master id is set only when the type has a nonzero master-id type, a named
            // master-id property and a non-null value; otherwise it stays unset.
            if (bdType.getMasteridType() != 0 && StringUtils.isNotEmpty(bdType.getMasteridPropName()) && dynamicObject.get(bdType.getMasteridPropName()) != null) {
                ctDataBaseDataValue.setMasterId(String.valueOf(dynamicObject.get(bdType.getMasteridPropName())));
            }
            ctDataBaseDataValues.add(ctDataBaseDataValue);
        }
        return ctDataBaseDataValues;
    }

    /**
     * 获取基础资料id和number键值对
     */
    public static HashMap<String, String> getBaseDataSet(CtBillPropEnum ctBillPropEnum, BasedataEntityType bdType, String propName, Set<String> filterList) {
        HashMap<String, String> idNumber = new HashMap<>(8);
        QFilter[] filter = new QFilter[1];
        // A filter is built only for CtBillPropEnum.ID; for any other value filter[0] stays null
        // when it is passed to the load.
        if (ctBillPropEnum.name().equals(CtBillPropEnum.ID.name())) {
            if (bdType.getPrimaryKey() instanceof LongProp) {
                // Long.parseLong throws NumberFormatException for any non-numeric id, for example
                // "12a".
                List<Long> ids = filterList.stream().map(Long::parseLong).collect(Collectors.toList());
                filter[0] = new QFilter(propName, "in", ids);
            } else {
                filter[0] = new QFilter(propName, "in", filterList);
            }
        }
        String bdName = bdType.getName();
        String numberProperty = bdType.getNumberProperty();
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(bdName, numberProperty, filter);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            // Rows with a blank key are skipped, so the result never holds an empty id.
            if (StringUtils.isBlank(entry.getKey())) {
                continue;
            }
            idNumber.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue().get(numberProperty)));
        }
        return idNumber;
    }

    public static HashMap<String, String> getBaseDataMasterId(BasedataEntityType bdType, Set<String> filterList) {
        HashMap<String, String> masterIdidNumber = new HashMap<String, String>(8);
        QFilter[] filter = new QFilter[1];
        String masterIdProp = bdType.getMasteridPropName();
        // Returns null, not an empty map, when the type has no master-id property, so callers must
        // check for null.
        if (StringUtils.isEmpty(masterIdProp)) {
            return null;
        }
        if (bdType.getPrimaryKey() instanceof LongProp) {
            List<Long> ids = filterList.stream().map(Long::parseLong).collect(Collectors.toList());
            filter[0] = new QFilter(bdType.getPrimaryKey().getName(), "in", ids);
        } else {
            filter[0] = new QFilter(bdType.getPrimaryKey().getName(), "in", filterList);
        }

        String bdName = bdType.getName();
        String masteridPropName = bdType.getMasteridPropName();
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(bdName, masteridPropName + "," + bdType.getNumberProperty(), filter);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            if (StringUtils.isBlank(entry.getKey())) {
                continue;
            }
            // The result is keyed by master id, so rows sharing one master id collapse into a
            // single entry holding the number of whichever row is iterated last.
            masterIdidNumber.put(String.valueOf(entry.getValue().get(masteridPropName)), String.valueOf(entry.getValue().get(bdType.getNumberProperty())));
        }
        return masterIdidNumber;
    }
}
