/*
 * Resolves a dot-separated variable expression to the field it names and reads that field's value
 * from a source row. The constructor takes the split key items and an already found property. When
 * that property is an entry, it walks into the entry type, and into a sub-entry when there are
 * three items, to reach the real field. If only the entry key is given, it uses the entry's
 * primary key instead. It then derives fullPropName and refProps from the remaining path items.
 * getValue reads values either from a DynamicObject through DynamicProperty maps, wrapping base
 * data into CtDataBaseDataValue, or from an algo Row through an alias map.
 */
package kd.bos.service.ctbotp.convert.var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CtSourceFieldVariable implements ICtVariableMode{
    private static final Log log = LogFactory.getLog(CtSourceFieldVariable.class);
    /**
     * 变量表达式，例如FDateZone.fe77639d-9acb-11ec-a5c9-54bf644eb6e9.Date01
     */
    protected String var;
    /**
     * 【变量表达式】拆分后的结果，例如：FDateZone fe77639d-9acb-11ec-a5c9-54bf644eb6e9 Date01
     */
    protected String[] keyItems;

    /**
     * Path items that follow the resolved field, for example "number" in "entry.material.number".
     * The array is empty when the path ends at the field or when the next item is "id".
     */
    protected String[] refProps;

    /**
     * 变量对应的字段,可能是单据字段或者分录字段,例如(FDateZone|fe491b5e-9acb-11ec-a5c9-54bf644eb6e9.Date01)
     */
    private IDataEntityProperty sourceField;

    /**
     * The field path qualified by its owning entry, and by the entry and sub-entry for sub-entry
     * fields. Fields with any other parent keep var unchanged.
     */
    private String fullPropName;

    public CtSourceFieldVariable(String var, String[] keyItems, IDataEntityProperty sourceField){
        this.var = var;
        this.keyItems = keyItems;
        this.sourceField = sourceField;

        // The items are copied into an ArrayList because Arrays.asList is fixed-size, and the
        // remove calls below would throw on it.
        List<String> propNames =  new ArrayList<>(Arrays.asList(keyItems));
        if(sourceField instanceof EntryProp){
            // The entry key is dropped because the path now starts inside the entry.
            propNames.remove(0);
            // A lone entry key refers to the entry row itself, so the entry's primary key becomes
            // the field and its name is the only path item.
            if(keyItems.length == 1){
                EntryType entryType = (EntryType) ((EntryProp) this.sourceField).getItemType();
                this.sourceField = entryType.getPrimaryKey();
                propNames.add(this.sourceField.getName());
            }
            else{
                EntryType entryType = (EntryType) ((EntryProp) this.sourceField).getItemType();
                IDataEntityProperty subProp = entryType.findProperty(keyItems[1]);
                if(subProp == null){
                    // If keyItems[1] is not found, the whole expression is tried as a property
                    // name of the entry type.
                    subProp = entryType.findProperty(var);
                }

                if(subProp != null){
                    // Example: "entry.sub.qty" with "sub" being a SubEntryProp drops "sub" from
                    // propNames, leaving [qty], and looks up "qty" in the sub-entry type. If that
                    // fails, it falls back to "sub.qty".
                    if(subProp instanceof SubEntryProp && keyItems.length==3){
                        propNames.remove(0);
                        SubEntryType subEntryType = (SubEntryType) ((SubEntryProp)subProp).getItemType();
                        subProp = subEntryType.findProperty(keyItems[2]);
                        if(subProp == null){
                            subProp = subEntryType.findProperty(keyItems[1]+"."+keyItems[2]);
                        }
                    }
                    // When nothing is found, sourceField stays the EntryProp that was passed in.
                    this.sourceField = subProp;
                }
            }
        }

        // 全属性标识，分录字段带上所属分录（及单据体）标识
        if (this.sourceField.getParent() instanceof SubEntryType) {
            SubEntryType subEntryType = (SubEntryType) this.sourceField.getParent();
            // Example: field qty in sub-entry "sub" of entry "entry" with propNames [qty] gives
            // "entry.sub.qty".
            fullPropName = subEntryType.getParent().getName() + "." + subEntryType.getName() + "." + StringUtils.join(propNames.toArray(), ".");
        } else if (this.sourceField.getParent() instanceof EntryType) {
            fullPropName = this.sourceField.getParent().getName() + "." + StringUtils.join(propNames.toArray(), ".");
        }
        else {
            fullPropName = this.var;
        }

        // 引用属性集合
        if(propNames.size() <= 1){
            this.refProps = new String[0];
        }
        else
        {
            // The first remaining item is the field itself. Removing it leaves the referenced
            // properties, for example [material, number] becomes [number].
            propNames.remove(0);
            // 引用属性为id时不作为引用属性
            if (StringUtils.equalsIgnoreCase(propNames.get(0), "id")) {
                this.refProps = new String[0];
            } else {
                this.refProps = propNames.toArray(new String[0]);
            }
        }
    }

    @Override
    public String getVar() {
        return this.var;
    }

    @Override
    public void setVar(String var) {
        this.var = var;
        // Only var and keyItems are replaced. sourceField, fullPropName and refProps keep the
        // values the constructor computed.
        this.keyItems = StringUtils.split(this.var, ".");
    }

    @Override
    public String[] getKeyItems() {
        return this.keyItems;
    }
    @Override
    public void setKeyItems(String[] keyItems) {
        this.keyItems = keyItems;
    }

    public String[] getRefProps(){
        return refProps;
    }

    @Override
    public String getFldKey() {
        // An empty keyItems array makes this throw ArrayIndexOutOfBoundsException.
        return keyItems[0];
    }

    public IDataEntityProperty getSourceField(){
        return this.sourceField;
    }

    public String getFullPropName(){
        return this.fullPropName;
    }

    @Override
    public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                           Map<String, DynamicProperty> fldProperties,
                           DynamicObject sourceRow) {
        // The lookup returns null when var has no property. Base data fields return a
        // CtDataBaseDataValue, and all other fields return the raw property value.
        DynamicProperty prop = fldProperties.get(this.var);
        if(prop == null){
            return null;
        }
        else if (baseDataPropInfoMap != null && baseDataPropInfoMap.containsKey(this.var)){
            return setBaseDataInfo(baseDataPropInfoMap, fldProperties, sourceRow);
        }
        else return prop.getValueFast(sourceRow);

    }

    /**
     * The id comes from the var property. String.valueOf turns a null id into the text "null". The
     * number and master id come from properties whose names the BaseDataPropInfo supplies. Blank
     * values are left unset, and a missing property is only logged under fullPropName plus a
     * suffix.
     */
    private CtDataBaseDataValue setBaseDataInfo(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow){
        DynamicProperty prop = fldProperties.get(this.var);
        BaseDataPropInfo baseDataPropInfo = baseDataPropInfoMap.get(this.var);
        CtDataBaseDataValue ctDataBaseDataValue = new CtDataBaseDataValue();
        Object id = prop.getValueFast(sourceRow);

        ctDataBaseDataValue.setId(String.valueOf(id));

        Object number = null;
        DynamicProperty numProp = fldProperties.get(baseDataPropInfo.getNumber());
        if(numProp != null){
            number = numProp.getValueFast(sourceRow);
            if(StringUtils.isNotBlank(number)){
                ctDataBaseDataValue.setNumber(number.toString());
            }
        }
        else {
            log.info("getBaseDataInfo numProp:{}", this.fullPropName + "_number");
        }

        DynamicProperty masterIdProp = fldProperties.get(baseDataPropInfo.getMasterId());
        if(masterIdProp != null){
            Object materId = masterIdProp.getValueFast(sourceRow);
            if(StringUtils.isNotBlank(materId)){
                ctDataBaseDataValue.setMasterId(materId.toString());
            }
        }
        else {
            log.info("getBaseDataInfo masterIdProp:{}", this.fullPropName + "_masterId");
        }
        return ctDataBaseDataValue;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        String alias = fldAlias.get(this.var);
        return row.get(alias);
    }

    /**
     * Collects the owning entity keys from the innermost outward. It starts at the field's parent,
     * then repeatedly looks up a property with that key in mainType and adds that property's
     * parent name. For example, a sub-entry field yields [sub, entry, bill]. The LinkedHashSet
     * keeps this order and drops repeats.
     */
    public Set<String> getBelongEntityKeys(BillEntityType mainType){
        Set<String> ownerFlds = new LinkedHashSet<>();
        String parentKey = this.sourceField.getParent().getName();
        ownerFlds.add(parentKey);
        IDataEntityProperty parentProp = mainType.findProperty(parentKey);
        while(parentProp != null){
            parentKey = parentProp.getParent().getName();
            ownerFlds.add(parentKey);
            parentProp = mainType.findProperty(parentKey);
        }

        // The main entity name is added last when the parent walk did not reach it.
        if(!ownerFlds.contains(mainType.getName())){
            ownerFlds.add(mainType.getName());
        }
        return ownerFlds;
    }
}
