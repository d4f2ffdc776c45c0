// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter row: [leftBracket] fieldName compareType value [rightBracket], joined to the next row
 * by logic (see LogicOperate). fieldName is a field path of the bill ("billno",
 * "entryentity.qty", "material.number"); compareType one of CompareType's ids; value the compared
 * values; baseDataIds, when given, the chosen basedata ids (compared with the field's id).
 */
public class SimpleFilterRow {

    private String leftBracket = "";
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private List<Object> baseDataIds = new ArrayList<>();
    private String logic = "0";
    private String rightBracket = "";

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket == null ? "" : leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<Object> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<Object> baseDataIds) {
        this.baseDataIds = baseDataIds == null ? new ArrayList<>() : baseDataIds;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }
}
