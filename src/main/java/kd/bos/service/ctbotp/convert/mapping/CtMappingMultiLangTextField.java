/*
 * Maps a multilingual text target field. initialize looks at the first variable of a source-field
 * mapping and remembers either a multilingual source property or a basedata source property, with
 * its carried properties and an id reader. It also builds a row id reader from that property's
 * entity level, and a bill id reader is built in every case. calcAndMappingValue writes the
 * computed value directly when neither source property is set. Otherwise it collects the bill id,
 * the row ids and possibly the basedata id from the source rows and queues a multi-language
 * request on the batch manager.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataKeyValueValue;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtMultiLangFieldSetValueRequest;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

public class CtMappingMultiLangTextField extends CtMappingField {

    //获取源字段来源单据的ID
    private ICtGetValueMode getSrcBillIdHandler;
    //获取源字段来源行的ID
    private ICtGetValueMode getSrcRowIdHandler;
    //多语源字段
    private MuliLangTextProp srcMulLangTextProp;
    //关联源字段
    private BasedataProp srcBasedataProp;
    //关联源字段携带的属性
    private String[] srcRefBDProps;
    //获取源关联字段来源的ID
    private ICtGetValueMode getSrcBDFieldIdHandler;

    /**
     * 初始化,构造字段取值模式
     * @param ruleContext
     */
    @Override
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem)
    {
        super.initialize(ruleContext,fieldMapItem);
        // Only whole-source-field mappings with at least one variable are examined; any other
        // convert type leaves both source properties null and takes the direct path.
        if(fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField && !vars.isEmpty()){
            ICtVariableMode var = vars.get(0);
            IDataEntityProperty srcProp = null;
            // A variable that is not a source-field variable leaves srcProp null, so no row id
            // reader is built.
            if(var instanceof CtSourceFieldVariable){
                srcProp = ((CtSourceFieldVariable) var).getSourceField();
            }

            if(srcProp instanceof MuliLangTextProp){
                srcMulLangTextProp = (MuliLangTextProp) srcProp;
            }
            else if (srcProp instanceof BasedataProp){
                srcBasedataProp = (BasedataProp)srcProp;
                // The cast holds because srcProp is non-null only when var is a
                // CtSourceFieldVariable.
                this.srcRefBDProps = ((CtSourceFieldVariable) var).getRefProps();
                getSrcBDFieldIdHandler = new CtGetSourceFieldValue(ruleContext, srcBasedataProp.getName());
                // The basedata id reader's variables are appended to the inherited vars list.
                this.getVars().addAll(this.getSrcBDFieldIdHandler.getVars());
            }

            //获取行ID
            if(srcProp != null){
                String srcRowIdPropName="id";
                IDataEntityType srcEntityType = srcProp.getParent();
                // Same path rule as the row id: a subentry gives "parent.subentry.id", an entry
                // gives "entry.id", and the header keeps "id".
                if(srcEntityType instanceof SubEntryType){
                    srcRowIdPropName = String.format("%s.%s.id",srcEntityType.getParent().getName(),srcEntityType.getName());
                }
                else if(srcEntityType instanceof EntryType){
                    srcRowIdPropName = String.format("%s.id",srcEntityType.getName());
                }
                getSrcRowIdHandler = new CtGetSourceFieldValue(ruleContext,srcRowIdPropName);
            }
        }

        // Built for every convert type, although the direct path in calcAndMappingValue never uses
        // it.
        this.getSrcBillIdHandler = new CtGetSourceFieldValue(ruleContext, "id");
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                Map<String,DynamicProperty> fldProperties,
                                                List<DynamicObject> sourceRows,
                                                CtDataEntity activeRow,
                                                CtBatchRequestManager batchRequestManager) {
        //多语文本，直接赋值
        if(srcMulLangTextProp == null && srcBasedataProp == null){
            // The computed value is cast to String, so it must be a String or null.
            Object mapValue = super.calcMapValue(baseDataPropInfoMap,fldProperties,sourceRows);
            // 新单据多语字段
            LocaleString localeValue = new LocaleString((String)mapValue);
            // The LocaleString entries become key/value items on the field value, with the locale
            // key as the key and the text as the value.
            CtDataEntityFieldValue ctDataEntityFieldValue = new CtDataEntityFieldValue();
            for (Map.Entry<String, String> entry : localeValue.entrySet()) {
                List<CtDataKeyValueValue> ctDataKeyValueValues = new ArrayList<>(8);
                CtDataKeyValueValue ctDataKeyValueValue = new CtDataKeyValueValue();
                ctDataKeyValueValue.setKey(entry.getKey());
                ctDataKeyValueValue.setValue(entry.getValue());
                ctDataKeyValueValues.add(ctDataKeyValueValue);
                ctDataEntityFieldValue.setKeyValues(ctDataKeyValueValues);
            }
            this.targetFieldProp.setValue(activeRow,ctDataEntityFieldValue);
        }
        else{
            //拉单时
            Object srcBillId = getSrcBillIdHandler.getValue(baseDataPropInfoMap,fldProperties,sourceRows.get(0));
            // getSrcRowIdHandler is set on this branch, because one of the two source properties
            // was found, which also made srcProp non-null in initialize.
            Object srcRowId = getSrcRowIdHandler.getValue(baseDataPropInfoMap,fldProperties,sourceRows.get(0));
            List<Object> srcRowIds = new ArrayList<>(10);
            for(DynamicObject sourceRow:sourceRows){
                // One row id per source row, in row order, with duplicates kept.
                srcRowIds.add(getSrcRowIdHandler.getValue(baseDataPropInfoMap,fldProperties,sourceRow));
            }
            CtMultiLangFieldSetValueRequest setValueRequest = new CtMultiLangFieldSetValueRequest();
            setValueRequest.setFieldMapItem(this.getFieldMap());
            setValueRequest.setTargetFieldProp(this.getTargetFieldProp());
            setValueRequest.setActiveRow(activeRow);
            setValueRequest.setSrcBillId(srcBillId);
            setValueRequest.setSrcRowId(srcRowId);
            setValueRequest.setSrcRowIds(srcRowIds);
            // Null when the source is a basedata property rather than a multilingual one.
            setValueRequest.setSrcMuliLangTextProp(srcMulLangTextProp);
            //拉关联单据多语
            if(this.srcBasedataProp != null){
                setValueRequest.setSrcBDProp(this.srcBasedataProp);
                setValueRequest.setSrcRefBDProps(this.srcRefBDProps);
                // The basedata id is read from the first source row only.
                Object srcBDId = getSrcBDFieldIdHandler.getValue(baseDataPropInfoMap,fldProperties,sourceRows.get(0));
                setValueRequest.setSrcBDId(srcBDId);
            }
            // Nothing is written to activeRow now; the batch manager handles the request later.
            batchRequestManager.getBatchMultiLang().getRequests().add(setValueRequest);
        }
    }
}
