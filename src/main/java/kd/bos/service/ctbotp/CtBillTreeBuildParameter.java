/*
 * Mutable option holder describing how an entity's field tree is scanned. It holds the main
 * entity, the entities to select, a property or field class to match, field types excluded from
 * traversal, and flags for physical-only fields, dynamic text and primary-key inclusion.
 * isFormDisVisitField is its only computed member: it loads the form's hidden-field list from the
 * product setting service once and reuses it on later calls.
 */
package kd.bos.service.ctbotp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SingleOrgContextHelper;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;

/**
 * 指定个性化的扫描条件
 *
 */
public class CtBillTreeBuildParameter {

    // 指定主实体
    private MainEntityType mainType = null;

    // 目标实体
    private HashSet<String> selectedEntity = new HashSet<String>();

    // 指定匹配的属性
    private IDataEntityProperty matchedProperty = null;

    // 指定匹配的字段类型
    private Class<?> matchedClassType = null;

    // 禁止贯穿的字段类型,默认为空
    private Set<Class<?>> forbidFieldTypes = new HashSet<Class<?>>();

    // 禁止贯穿的引用字段类型
    private Set<Class<?>> forbidRefPropFieldTypes = new HashSet<Class<?>>();

    // 是否支持控制映射目标必须为物理字段，默认为true
    private boolean onlyPhysicsField = true;

    // 是否支持动态文本
    private boolean dynamicText = false;

    // 是否包含PK字段
    private boolean includePKField = false;

    // 禁访字段名称
    private Set<String> disVisitFields = null;

    // 是否按产品设置过滤禁访字段
    private boolean compatibleProductMode = true;;

    // 指定要选取的单据
    private Set<String> entityNumbers;

    /**
     * Only this constructor adds AttachmentProp to the forbidden reference-field types. The other
     * two leave that set empty and instead fill the selected-entity set and one match criterion.
     */
    public CtBillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
        // 对附件等字段进行禁止
        forbidRefPropFieldTypes.add(AttachmentProp.class);
    }

    public CtBillTreeBuildParameter(MainEntityType mainType, HashSet<String> selectedEntity, IDataEntityProperty matchedProperty) {
        this.mainType = mainType;
        // The caller's elements are copied into the field's own set, so later changes to the
        // caller's set do not show up here; null leaves the set empty.
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }
        this.matchedProperty = matchedProperty;
    }

    public CtBillTreeBuildParameter(MainEntityType mainType, HashSet<String> selectedEntity, Class<?> matchedClassType) {
        this.mainType = mainType;
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }
        this.matchedClassType = matchedClassType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public void setMainType(MainEntityType mainType) {
        this.mainType = mainType;
    }

    /**
     * Returns the live internal set, so a caller that modifies it changes this parameter object.
     */
    public HashSet<String> getSelectedEntity() {
        return selectedEntity;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    public Class<?> getMatchedClassType() {
        return matchedClassType;
    }

    public void setMatchedClassType(Class<?> matchedClassType) {
        this.matchedClassType = matchedClassType;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }

    public boolean isFormDisVisitField(IDataEntityProperty prop) {
        // With product mode off, no field counts as forbidden, including fields that the
        // single-org context would hide.
        if (!compatibleProductMode) {
            return false;
        }
        // disVisitFields is filled on the first call and then cached; changing mainType or the
        // product mode afterwards does not reload it.
        if (disVisitFields == null) {
            // Without a main type there is no form name to ask about, so an empty set is cached.
            if (mainType == null) {
                disVisitFields = new HashSet<String>(0);
            } else {
                ProductSettingService pService = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
                List<String> list = pService.getFormDisVisitField(mainType.getName());
                // A null list from the service is treated as no forbidden fields.
                if (list == null) {
                    disVisitFields = new HashSet<String>(0);
                } else {
                    disVisitFields = new HashSet<String>(list);
                }
            }
        }
        // A field is forbidden if its name is listed for the form or if SingleOrgContextHelper
        // says it must be hidden.
        return (disVisitFields.contains(prop.getName()) || SingleOrgContextHelper.isFieldNeedHide(prop));
    }

    /**
     * Stores the given set itself rather than a copy, so it stays shared with the caller.
     */
    public void setForbidClassType(Set<Class<?>> forbidFieldTypes) {
        this.forbidFieldTypes = forbidFieldTypes;
    }

    public Set<Class<?>> getForbidClassTypes() {
        return forbidFieldTypes;
    }

    public Set<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }

    public void setForbidRefPropFieldTypes(Set<Class<?>> forbidRefPropFieldTypes) {
        this.forbidRefPropFieldTypes = forbidRefPropFieldTypes;
    }

    /**
     * entityNumbers starts as null, and no constructor sets it.
     */
    public Set<String> getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(Set<String> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

}
