package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import lombok.Getter;
import lombok.Setter;

/**
 * A condition of a rule: grid filter rows plus a free expression, with a readable description.
 */
@Getter
@Setter
public class CtCRCondition {
    private FilterCondition filterCondition;
    private String expression;
    private LocaleString description = new LocaleString();
    private boolean enabled = true;

    /** Takes a LocaleString, a plain text or a map of language to text. */
    public void setDescription(Object description) {
        this.description = toLocaleString(description);
    }

    /**
     * The whole condition as one formula: the grid filter script and the expression joined by "and".
     * Blank when the condition is empty.
     */
    public String buildFullFormula(BillEntityType entityType) {
        List<String> exps = new ArrayList<>(2);
        if (filterCondition != null && filterCondition.getFilterRow() != null && !filterCondition.getFilterRow().isEmpty()) {
            FilterBuilder builder = new FilterBuilder(entityType, filterCondition);
            builder.buildFilter(false);
            String script = builder.buildFilterScript()[0];
            if (StringUtils.isNotBlank(script)) {
                exps.add(script);
            }
        }
        if (StringUtils.isNotBlank(expression)) {
            exps.add(expression);
        }
        if (exps.size() > 1) {
            return "(" + String.join(") and (", exps) + ")";
        }
        return exps.isEmpty() ? "" : exps.get(0);
    }

    /** A LocaleString from a LocaleString, a plain text, a JSON text or a map of language to text. */
    public static LocaleString toLocaleString(Object value) {
        if (value == null) {
            return new LocaleString();
        }
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        if (value instanceof Map) {
            LocaleString text = new LocaleString();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
            return text;
        }
        String text = String.valueOf(value);
        if (text.startsWith("{")) {
            return toLocaleString(JSONObject.parseObject(text));
        }
        return new LocaleString(text);
    }
}
