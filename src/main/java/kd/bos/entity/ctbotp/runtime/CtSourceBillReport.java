package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

/**
 * Push report of one source bill: its messages, the rows it pushed and the rows that failed.
 */
@Getter
@Setter
public class CtSourceBillReport {
    private Object billId;
    private String billNo;
    private String ruleId;
    private String ruleName;
    private String linkEntityKey;
    private String linkEntityName;
    private String entryKey;
    private String entryName;
    private String subEntryKey;
    private String subEntryName;
    private int rowCount;
    private List<String> failMessages = new ArrayList<>();
    /** Row reports of the link entity (the entity the rule links on), filled by copyReportToList. */
    private List<CtSourceRowReport> linkEntityRowReports = new ArrayList<>();
    /** Row reports of the other entities, filled by copyReportToList. */
    private List<CtSourceRowReport> dependEntityRowReports = new ArrayList<>();
    @JSONField(serialize = false, deserialize = false)
    private Map<String, List<CtSourceRowReport>> sourceRowReports = new LinkedHashMap<>();

    public void addFailMessage(String message) {
        failMessages.add(message);
    }

    public void addRowCount(int count) {
        rowCount += count;
    }

    public void addSourceRowReport(String entityKey, CtSourceRowReport rowReport) {
        sourceRowReports.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(rowReport);
    }

    /**
     * Moves the row reports gathered per entity into the two lists the result carries.
     */
    public void copyReportToList() {
        linkEntityRowReports.clear();
        dependEntityRowReports.clear();
        for (Map.Entry<String, List<CtSourceRowReport>> entry : sourceRowReports.entrySet()) {
            String key = entry.getKey();
            boolean link = key != null && (key.equals(linkEntityKey) || key.equals(entryKey) || key.equals(subEntryKey));
            (link ? linkEntityRowReports : dependEntityRowReports).addAll(entry.getValue());
        }
    }

    @JSONField(serialize = false)
    public boolean isFullSuccess() {
        return failMessages.isEmpty() && sourceRowReports.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(billNo == null ? String.valueOf(billId) : billNo);
        for (String message : failMessages) {
            sb.append(": ").append(message);
        }
        for (List<CtSourceRowReport> rows : sourceRowReports.values()) {
            for (CtSourceRowReport row : rows) {
                for (String message : row.getFailMessages()) {
                    sb.append("; ").append(message);
                }
            }
        }
        return sb.toString();
    }
}
