/*
 * Resolves a dotted field path against a bill's metadata into the property that holds the value.
 * It also builds a full path that includes the entry, and the sub-entry when there is one, that
 * owns the property. The constructor does all the work once, so the getters only return stored
 * results. getBelongEntityKeys walks the resolved property's parent chain.
 */
package kd.bos.service.ctbotp.track.getvaluemode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;

/**
 * 字段变量
 */
public class CtFieldVariable {
    private String var;
    private String[] keyItems;
    private IDataEntityProperty fieldProp;
    private String fullPropName;

    /**
     * 构造函数
     *
     * @param var       变量
     * @param keyItems  关联变量，如：CreateUnit.Name，就会有两个关联变量
     * @param fieldProp 字段属性
     */
    public CtFieldVariable(String var, String[] keyItems, IDataEntityProperty fieldProp) {
        this.var = var;
        this.keyItems = keyItems;
        this.fieldProp = fieldProp;
        List<String> propNames = new ArrayList<>(Arrays.asList(keyItems));
        // For a path that starts with an entry, the entry name is dropped from the segments and
        // the property is moved into the entry, so a bare entry name resolves to the entry's
        // primary key.
        if (fieldProp instanceof EntryProp) { // 如果是表体属性
            propNames.remove(0);
            if (keyItems.length == 1) {
                EntryType entryType = (EntryType) ((EntryProp) this.fieldProp).getItemType();
                this.fieldProp = entryType.getPrimaryKey();
            } else {
                // Example: var entryentity.qty gives keyItems [entryentity, qty], so qty is looked
                // up on the entry type; if neither lookup finds a property, fieldProp stays the
                // entry property itself.
                EntryType entryType = (EntryType) ((EntryProp) this.fieldProp).getItemType();
                // 在分录实体上先按第二段查找关联变量，找不到再按完整变量名查找
                IDataEntityProperty subProp = entryType.findProperty(keyItems[1]);
                if (subProp == null) {
                    subProp = entryType.findProperty(var);
                }
                if (subProp != null) {
                    this.fieldProp = subProp;
                }
            }
        }
        if (this.fieldProp.getParent() instanceof SubEntryType) {
            SubEntryType subEntryType = (SubEntryType) this.fieldProp.getParent();
            // Sub-entry fields are prefixed with the owning entry's name and then the sub-entry's
            // name, followed by the remaining segments joined with dots.
            fullPropName = subEntryType.getParent().getName() + "." + subEntryType.getName() + "." + StringUtils.join(propNames.toArray(), ".");
        } else if (this.fieldProp.getParent() instanceof EntryType) {
            fullPropName = this.fieldProp.getParent().getName() + "." + StringUtils.join(propNames.toArray(), ".");
        } else {
            // Fields whose parent is not an entry keep the original variable text as their full
            // name.
            fullPropName = var;
        }
    }

    public String getVar() {
        return var;
    }

    public String[] getKeyItems() {
        return keyItems;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getFullPropName() {
        return fullPropName;
    }

    /**
     * 获取字段所属的实体的Key
     *
     * @return 实体Key
     */
    public LinkedHashSet<String> getBelongEntityKeys() {
        // Insertion order is kept, so the first key is the field's direct owner and the last is
        // the root of the parent chain.
        LinkedHashSet<String> entityKeys = new LinkedHashSet<>();
        IDataEntityType parentType = fieldProp.getParent();
        entityKeys.add(parentType.getName());
        while (parentType.getParent() != null) {
            parentType = parentType.getParent();
            entityKeys.add(parentType.getName());
        }
        return entityKeys;
    }
}
