/*
 * Carries the data for writing a reference-bill field during save, and setValue is overridden to
 * do nothing. Along with the inherited request state it holds the source organisation getter, the
 * source bill id and the source rows. The target bill id is kept in the inherited newValue slot,
 * so getNewValue and getTargetRefId return the same object.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.RefBillProp;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;

/**
 * 命令器
 */
public class CtSaveRefBillFieldSetValueRequest extends CtSaveSetValueRequest {

    /**
     * 来源组织值获取模式
     */
    private ICtGetValueMode srcOrg_GetHandler;
    /**
     * 来源单据id
     */
    private Object sourceRefId;

    /**
     * 来源单据的 行，如果是转 单头字段，这里只有一行
     */
    private List<DynamicObject> sourceRows = new ArrayList<>();

    @Override
    public RefBillProp getTargetFieldProp() {
        // This cast throws ClassCastException if the property passed to setTargetFieldProp is not
        // a RefBillProp.
        return (RefBillProp) super.getTargetFieldProp();
    }

    public ICtGetValueMode getSrcOrg_GetHandler() {
        return srcOrg_GetHandler;
    }

    public void setSrcOrg_GetHandler(ICtGetValueMode srcOrg_GetHandler) {
        this.srcOrg_GetHandler = srcOrg_GetHandler;
    }

    public Object getSourceRefId() {
        return sourceRefId;
    }

    public void setSourceRefId(Object sourceRefId) {
        this.sourceRefId = sourceRefId;
    }

    public List<DynamicObject> getSourceRows() {
        // The live list is returned, so callers that add rows change this request's state.
        return sourceRows;
    }

    public void setSourceRows(List<DynamicObject> sourceRows) {
        this.sourceRows = sourceRows;
    }

    /**
     * 目标单据id
     */
    public Object getTargetRefId() {
        // This shares the inherited newValue slot: setNewValue and setTargetRefId overwrite each
        // other.
        return newValue;
    }

    /**
     * 目标单据id
     */
    public void setTargetRefId(Object targetRefId) {
        newValue = targetRefId;
    }

    /**
     * 不做处理
     */
    @Override
    public void setValue() {

    }

}
