/*
 * Maps base data references, given as an id and/or a number, onto a Basedata-typed field of the
 * target bill. calcAndMappingValue checks the incoming reference and queues a
 * CtSaveOrgSeprFieldSetValueRequest on the batch manager's org-separated batch, putting org fields
 * at the head of its list. calcMapValue resolves the stored field's reference to a primary key by
 * querying base data, first by id and then by number. Both methods depend on initialize having
 * stored the target property and ctDataEntityField.
 */
package kd.bos.service.ctbotp.save.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.constants.CtBillPropEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.service.ctbotp.CtBaseDataHelper;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.DynamicObjectUtil;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveOrgSeprFieldSetValueRequest;

import org.apache.commons.collections.MapUtils;

/**
 * 基础资料字段, 字段属性类型为Basedata
 */
public class CtSaveMappingBaseDataField extends AbstractCtSaveMappingOrgSplitField  {
    
    @Override
    public BasedataProp getTargetFieldProp() {
        return (BasedataProp)super.getTargetFieldProp();
    }
    
    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {
        // Unlike most mapping fields this does not call super; it sets both inherited fields
        // directly, and subclasses that call super.initialize rely on that.
        this.targetFieldProp = fieldProp;
        this.ctDataEntityField = ctDataEntityField;
    }
    
    /**
     * 生成基础资料类型值的赋值请求，交给批量处理
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // Returns without a request when the value or its base data part is blank, or when the id
        // and the number are both blank; a reference carrying only one of them still proceeds.
        if (StringUtils.isBlank(value) || StringUtils.isBlank(value.getBaseDataValue())
            || (
                StringUtils.isBlank(value.getBaseDataValue().getId()) && StringUtils.isBlank(value.getBaseDataValue().getNumber()))) {
            return;
        }
        // 单据类型和主业务组织不在这里处理
        if (getTargetFieldProp() instanceof BillTypeProp || getTargetFieldProp() instanceof MainOrgProp) {
            return;
        }
        boolean isOrg = false;
        if (getTargetFieldProp() instanceof OrgProp) {
            isOrg = true;
        }
        CtSaveOrgSeprFieldSetValueRequest setValueRequest = new CtSaveOrgSeprFieldSetValueRequest();
        setValueRequest.setTargetFieldProp(this.getTargetFieldProp());
        setValueRequest.setActiveRow(activeRow);
        setValueRequest.setBaseDataInfo(value.getBaseDataValue());
        setValueRequest.setTargetBillId(DynamicObjectUtil.getBillIdByDynamic(activeRow));
        setValueRequest.setCtDataEntityField(ctDataEntityField);
        // 组织字段的请求排在最前面
        if (isOrg) {
            setValueRequest.setOrg(true);
            // Inserting at index 0 places org requests ahead of every non-org one, and among
            // several org fields the one queued last ends up first.
            batchRequestManager.getBatchOrgSepr().getRequests().add(0, setValueRequest);
        } else {
            setValueRequest.setOrg(false);
            batchRequestManager.getBatchOrgSepr().getRequests().add(setValueRequest);
        }
    }
    
    /**
     * 按id或编码查出基础资料的主键值，找不到时返回null
     *
     * @return
     */
    @Override
    public synchronized Object calcMapValue() {
        // Holds at most one entry, keyed by the incoming id or by the literal "0" when no id is
        // given, with the incoming number as its value.
        Map<String, String> idNumberMaps = new HashMap<>(16);
        BasedataEntityType bdType = (BasedataEntityType)getTargetFieldProp().getComplexType();
        CtDataBaseDataValue ctDataBaseDataValue = ctDataEntityField.getValue().getBaseDataValue();
        // 根据原单id 或 number 数值, 查询单据id 值
        if (null != ctDataBaseDataValue){
            // map<id, number>
            if (ctDataBaseDataValue.getId()!= null) {
                idNumberMaps.put(ctDataBaseDataValue.getId(), ctDataBaseDataValue.getNumber());
            } else {
                idNumberMaps.put( "0", ctDataBaseDataValue.getNumber());
            }
        }
        // principle: 1. id优先匹配 2. number匹配 3. 找不到，返回空
        // 通过id获取所有受影响的基础资料map
        Set<String> idSet = new HashSet<>();
        idSet = idNumberMaps.keySet();
        // The result is read below as id to number: a key means the id exists, and its value is
        // compared with the incoming number.
        HashMap<String, String> idSelectMap = CtBaseDataHelper.getBaseDataSet(CtBillPropEnum.ID, bdType, bdType.getPrimaryKey().getName(), idSet);
        // 通过number获取所有受影响的基础资料map
        List<String> numList = new ArrayList<>();
        // A number is queried only when it is non-blank and the id lookup has not already
        // confirmed the reference, that is, when the id was not found or its stored number
        // differs.
        for (Map.Entry<String, String> entry : idNumberMaps.entrySet()) {
            // 1. 当id已存在时 和 2. 当 id+null 情况
            if ((idSelectMap.containsKey(entry.getKey()) && ctDataBaseDataValue.getNumber() == null) ||
                    (idSelectMap.containsKey(entry.getKey()) && idSelectMap.get(ctDataBaseDataValue.getId()).equals(ctDataBaseDataValue.getNumber())) ||
                    !StringUtils.isNotBlank(entry.getValue())) {
                continue;
            }
            numList.add(entry.getValue());
        }
        Set<String> moreThanOneNum = new HashSet<>(16);
        Map<String, String> numIdMaps = new HashMap<>(16);
        // Queries base data rows by the number property; the result may hold several rows with the
        // same number.
        List<CtDataBaseDataValue> numSelectLists = CtBaseDataHelper.getBaseDataInfosByNumber(bdType, bdType.getNumberProperty(), numList);
        for (CtDataBaseDataValue ctDataBaseDataValueNum : numSelectLists) {
            if (null == ctDataBaseDataValueNum || !StringUtils.isNotBlank(ctDataBaseDataValueNum.getNumber())) {
                continue;
            }
            // A number met on more than one row is recorded here. numIdMaps keeps the id of the
            // last such row, but the number branch below rejects recorded numbers.
            if (MapUtils.isNotEmpty(numIdMaps) && numIdMaps.containsKey(ctDataBaseDataValueNum.getNumber())) {
                // 记录重复的number
                moreThanOneNum.add(ctDataBaseDataValueNum.getNumber());
            }
            numIdMaps.put(ctDataBaseDataValueNum.getNumber(), ctDataBaseDataValueNum.getId());
        }
        
        if (null != ctDataBaseDataValue){
            // 当id存在且(number无值(只拿id映射)或id能对应number),直接返回id的值
            if (idSelectMap.containsKey(ctDataBaseDataValue.getId()) && (
                    (ctDataBaseDataValue.getNumber() == null)
                            || (idSelectMap.get(ctDataBaseDataValue.getId()).equals(ctDataBaseDataValue.getNumber())))
            ) {
                // The id arrives as text, so it is parsed when the primary key is a LongProp; a
                // non-numeric id then throws NumberFormatException.
                if (bdType.getPrimaryKey() instanceof LongProp) {
                    return Long.parseLong(ctDataBaseDataValue.getId());
                } else {
                    return ctDataBaseDataValue.getId();
                }
            } else if ((!StringUtils.isNotBlank(ctDataBaseDataValue.getNumber()) || !moreThanOneNum.contains(ctDataBaseDataValue.getNumber()))
                        // 重复的number不按编码匹配
                        && StringUtils.isNotBlank(ctDataBaseDataValue.getNumber()) && MapUtils.isNotEmpty(numIdMaps)
                        ) {
                String id = numIdMaps.get(ctDataBaseDataValue.getNumber());
                if (null != id) {
                    if (bdType.getPrimaryKey() instanceof LongProp) {
                        return Long.parseLong(id);
                    } else {
                        return id;
                    }
                }
            }
        }
        // Reached when no reference was stored, neither branch matched, or the number was
        // ambiguous.
        return null;
    }
    
}
