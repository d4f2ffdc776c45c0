/*
 * Aligns values produced by the value-retrieval classes with the type a target field expects. The
 * class-based convert returns null unchanged and leaves a value alone when isTypeNotEquals finds
 * its type compatible. Otherwise it maps a blank value to null for Date fields or to zero for
 * BigDecimal fields, and hands any other value to the beanutils ConvertUtils converter. The
 * property-based convert rebuilds a multi-basedata collection for the given property and passes
 * every other value through.
 */
package kd.bos.service.ctbotp.track.getvaluemode;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.MulBasedataProp;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 字段类型转换接口
 */
public interface CtFieldValueTypeConvert {
    /**
     * 根据字段类型，统一转换取值方式返回的值的类型到字段的值的类型
     * @param value 字段值
     * @param fldValType 字段属性类型
     * @return 转换后的字段值
     */
    default Object convert(Object value, Class<?> fldValType) {
        Object newValue = value;
        if (newValue != null) {
            Class<?> newValueType = newValue.getClass();
            // Compatible types skip conversion, so an Integer bound for a Number field is returned
            // as the same object.
            if (isTypeNotEquals(newValueType, fldValType)) {
                // A blank value headed for any type other than Date or BigDecimal is returned as
                // it came.
                if(StringUtils.isBlank(newValue)){ //为空的字符串值，需要根据类型设置默认值
                    if(fldValType.equals(Date.class)){
                        newValue = null;
                    }else if (fldValType.equals(BigDecimal.class)){
                        newValue = BigDecimal.ZERO;
                    }
                }else {
                    //使用通用转化函数将newValue类型转换为指定类型
                    newValue = ConvertUtils.convert(newValue, fldValType);
                }
            }
        }
        return newValue;
    }

    /**
     * 多选类型转换为克隆集合
     *
     * @param value 字段值
     * @param prop 字段属性类型
     * @return 转换后的字段值
     */
    default Object convert(Object value, IDataEntityProperty prop) {
        if (value instanceof MulBasedataDynamicObjectCollection && prop instanceof MulBasedataProp) {
            MulBasedataProp mulprop = (MulBasedataProp) prop;
            // The copy gets the item type of the target property and a null parent, and only
            // fbasedataid and fbasedataid_id are copied from each source row.
            MulBasedataDynamicObjectCollection newColl = new MulBasedataDynamicObjectCollection(mulprop.getDynamicCollectionItemPropertyType(), null);
            MulBasedataDynamicObjectCollection coll = (MulBasedataDynamicObjectCollection) value;
            for (DynamicObject obj : coll) {
                DynamicObject newObj = newColl.addNew();
                newObj.set("fbasedataid", obj.get("fbasedataid"));
                newObj.set("fbasedataid_id", obj.get("fbasedataid_id"));
            }
            return newColl;
        }
        return value;
    }

    /**
     * 判断类型是否不同,包括了同父类识别
     *
     * @param newValueType 值类型
     * @param pType        字段类型
     * @return 是否
     */
    static boolean  isTypeNotEquals(Class<?> newValueType, Class<?> pType) {
        if (newValueType.equals(Long.class) && pType.equals(long.class)) // 类型Long同基础类型相同
        {
            return false;
        }
        if (newValueType.equals(Integer.class) && pType.equals(int.class)) // 类型Integer同基础类型相同
        {
            return false;
        }
        if (newValueType.equals(Boolean.class) && pType.equals(boolean.class)) // 类型Boolean同基础类型相同
        {
            return false;
        }
        // Other wrapper and primitive pairs, such as Double against double, count as different
        // here and go through conversion.
        return !newValueType.equals(pType) && !pType.isAssignableFrom(newValueType);
    }

}
