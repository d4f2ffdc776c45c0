/*
 * Plain holder with accessors only; its maps and lists stay null until set.
 */
package kd.bos.entity.ctbotp.dto;

import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;
import lombok.Getter;
import lombok.Setter;

/**
 * Answer of getMainEntityInfo: a bill's entities, bill types, attachment panels and fields.
 */
@Getter
@Setter
public class MainEntityTypeDto {

    private String name;
    private String displayName;
    private String bizAppNumber;
    private String bizappId;
    /**
     * The int and boolean fields start at 0 and false, so existBillTypeField reads false unless
     * the answer sets it.
     */
    private int subSysId;
    private List<ComboItem> comboItems;
    private Map<String, List<ComboItem>> subComboItems;
    private Map<String, String> entityTypes;
    private boolean existBillTypeField;
    private Map<String, String> billTypes;
    private List<CtAttachmentPanelApDto> attachmentPanelApDtos;
    private List<TargetFieldInfo> targetConvertFields;
    private Map<String, String> sourceFieldNames;
}
