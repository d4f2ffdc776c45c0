/*
 * Reads one field of a bill row by its dotted path. The path is checked against the bill type when
 * the object is built, and a business exception is thrown early if its first segment is unknown.
 * Each getValue reads the row by that path and passes the result through the replacement callback.
 * No batch preloading is offered.
 */
package kd.bos.service.ctbotp.track.getvaluemode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;

/**
 * 字段取值
 */
public class CtGetFieldValue implements ICtGetValueMode {
    private BillEntityType mainType; // 单据主实体类型
    private String fullPropName; // 取值对象路径
    private CtFieldVariable var;
    private List<CtFieldVariable> vars = new ArrayList<>();

    public CtGetFieldValue(BillEntityType mainType, String fullPropName) {
        this.mainType = mainType;
        this.fullPropName = fullPropName;
        compile();
    }

    public String getFullPropName() {
        return fullPropName;
    }

    /**
     * 编译变量
     */
    private void compile() {
        String[] keyItems = StringUtils.split(fullPropName, "\\.");
        IDataEntityProperty property = mainType.findProperty(keyItems[0]);
        // A leading id segment, in any letter case, falls back to the bill's primary key when no
        // field of that name exists.
        if (property == null && "id".equalsIgnoreCase(keyItems[0])) {
            property = mainType.getPrimaryKey();
        }
        if (property != null) {
            var = new CtFieldVariable(fullPropName, keyItems, property);
            vars.add(var);
            return;
        }
        throw new KDBizException(
                String.format(ResManager.loadKDString("在单据(%1$s)上找不到字段(%2$s)", "GetFieldValue_2", "bos-mservice-botp",
                        new Object[0]), mainType.getDisplayName().toString(), fullPropName));
    }

    @Override
    public List<CtFieldVariable> getVars() {
        return vars;
    }

    @Override
    public Object getValue(RowDataModel rowDataModel) {
        // The empty anonymous callback uses the interface default, which returns the read value
        // unchanged.
        return getValue(rowDataModel, new CtReplaceVerValue() {
        });
    }

    @Override
    public boolean batchPreCall(RowDataModel rowDataModel) {
        return false;
    }

    @Override
    public Object getValue(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc) {
        Object value = rowDataModel.getValue(fullPropName);
        // The callback receives the full path as the variable name, so callers can substitute a
        // value per field.
        value = replaceFunc.replace(rowDataModel, fullPropName, value);
        return value;
    }

    @Override
    public boolean batchPreCall(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc) {
        return false;
    }
}
