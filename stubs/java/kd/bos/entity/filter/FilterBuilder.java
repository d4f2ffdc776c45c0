// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Turns the filter rows of a condition into a QFilter (buildFilter, getQFilter) and into a formula
 * that FormulaEngine runs on a row plus a readable text (buildFilterScript). Rows are joined by
 * their logic with their brackets; "and" binds before "or".
 */
public class FilterBuilder {

    private final MainEntityType mainType;
    private final FilterCondition filterCondition;
    private TimeService timeService;
    private UserService userService;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType mainType, FilterCondition filterCondition) {
        this.mainType = mainType;
        this.filterCondition = filterCondition;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void buildFilter(boolean ignored) {
        List<SimpleFilterRow> rows = rows();
        if (rows.isEmpty()) {
            qFilter = null;
            return;
        }
        int[] pos = {0};
        List<Object> tokens = tokens(rows);
        qFilter = parseOr(tokens, pos);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** [0] the formula, [1] the readable text; both empty without rows. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            String left = row.getLeftBracket().replace(" ", "");
            String right = row.getRightBracket().replace(" ", "");
            script.append(left).append(rowScript(row)).append(right);
            text.append(left).append(rowText(row)).append(right);
            if (i < rows.size() - 1) {
                String logic = LogicOperate.of(row.getLogic()) == LogicOperate.OR ? " or " : " and ";
                script.append(logic);
                text.append(logic);
            }
        }
        return new String[] {script.toString(), text.toString()};
    }

    private List<SimpleFilterRow> rows() {
        List<SimpleFilterRow> rows = new ArrayList<>();
        if (filterCondition != null && filterCondition.getFilterRow() != null) {
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                if (row != null && row.getFieldName() != null && !row.getFieldName().isEmpty()) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The compared values: the chosen basedata ids when there are any, else the typed values. */
    private static List<Object> values(SimpleFilterRow row) {
        return row.getBaseDataIds().isEmpty() ? row.getValue() : row.getBaseDataIds();
    }

    private static String var(String fieldName) {
        return fieldName.matches("[\\p{L}_$][\\p{L}\\p{N}_$.]*") ? fieldName : "{" + fieldName + "}";
    }

    private static String literal(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return value == null ? "null" : "'" + value.toString().replace("'", "''") + "'";
    }

    private String rowScript(SimpleFilterRow row) {
        CompareType type = CompareType.get(row.getCompareType());
        String f = var(row.getFieldName());
        List<Object> values = values(row);
        Object first = values.isEmpty() ? null : values.get(0);
        switch (type) {
            case IS_NULL:
                return "(" + f + " = null)";
            case IS_NOT_NULL:
                return "(" + f + " != null)";
            case LIKE:
                return "CONTAINS(" + f + ", " + literal(first) + ")";
            case NOT_LIKE:
                return "not CONTAINS(" + f + ", " + literal(first) + ")";
            case LLIKE:
                return "STARTSWITH(" + f + ", " + literal(first) + ")";
            case RLIKE:
                return "ENDSWITH(" + f + ", " + literal(first) + ")";
            case EQUALS:
            case NOT_EQUALS:
            case IN:
            case NOT_IN: {
                boolean negate = type == CompareType.NOT_EQUALS || type == CompareType.NOT_IN;
                if (values.size() <= 1 && (type == CompareType.EQUALS || type == CompareType.NOT_EQUALS)) {
                    return "(" + f + (negate ? " != " : " = ") + literal(first) + ")";
                }
                if (values.isEmpty()) {
                    return negate ? "true" : "false";
                }
                List<String> parts = new ArrayList<>();
                for (Object v : values) {
                    parts.add(f + " = " + literal(v));
                }
                return (negate ? "not (" : "(") + String.join(" or ", parts) + ")";
            }
            default:
                return "(" + f + " " + type.getId() + " " + literal(first) + ")";
        }
    }

    private String rowText(SimpleFilterRow row) {
        CompareType type = CompareType.get(row.getCompareType());
        String caption = caption(row.getFieldName());
        if (type == CompareType.IS_NULL || type == CompareType.IS_NOT_NULL) {
            return caption + " " + type.getCaption();
        }
        List<String> shown = new ArrayList<>();
        for (Object v : values(row)) {
            shown.add(String.valueOf(v));
        }
        return caption + " " + type.getCaption() + " " + String.join(",", shown);
    }

    private String caption(String fieldName) {
        FilterField field = FilterField.create(mainType, fieldName);
        if (field == null) {
            return fieldName;
        }
        String caption = name((IDataEntityProperty) field.getSrcFieldProp(), fieldName);
        if (field.getFieldProp() != field.getSrcFieldProp() && field.getFieldProp() != null) {
            caption += "." + name(field.getFieldProp(), field.getRefPropKey());
        }
        return caption;
    }

    private static String name(IDataEntityProperty prop, String fallback) {
        LocaleString name = prop.getDisplayName();
        String text = name == null ? null : name.getLocaleValue();
        return text == null || text.isEmpty() ? fallback : text;
    }

    // QFilter: tokens are "(", ")", "and", "or" and the rows; and binds before or.

    private static List<Object> tokens(List<SimpleFilterRow> rows) {
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (char c : row.getLeftBracket().toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(row);
            for (char c : row.getRightBracket().toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                tokens.add(LogicOperate.of(row.getLogic()) == LogicOperate.OR ? "or" : "and");
            }
        }
        return tokens;
    }

    private QFilter parseOr(List<Object> tokens, int[] pos) {
        QFilter left = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() && "or".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.or(parseAnd(tokens, pos));
        }
        return left;
    }

    private QFilter parseAnd(List<Object> tokens, int[] pos) {
        QFilter left = parseTerm(tokens, pos);
        while (pos[0] < tokens.size() && "and".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.and(parseTerm(tokens, pos));
        }
        return left;
    }

    private QFilter parseTerm(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            throw new IllegalArgumentException("filter condition ends too early");
        }
        Object token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            QFilter inner = parseOr(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return inner;
        }
        if (!(token instanceof SimpleFilterRow)) {
            throw new IllegalArgumentException("unbalanced brackets in filter condition");
        }
        return rowFilter((SimpleFilterRow) token);
    }

    private static QFilter rowFilter(SimpleFilterRow row) {
        CompareType type = CompareType.get(row.getCompareType());
        String f = row.getFieldName();
        List<Object> values = values(row);
        Object first = values.isEmpty() ? null : values.get(0);
        switch (type) {
            case IS_NULL:
                return new QFilter(f, "is null", null);
            case IS_NOT_NULL:
                return new QFilter(f, "is not null", null);
            case LIKE:
                return new QFilter(f, "like", "%" + first + "%");
            case NOT_LIKE:
                return new QFilter(f, "not like", "%" + first + "%");
            case LLIKE:
                return new QFilter(f, "like", first + "%");
            case RLIKE:
                return new QFilter(f, "like", "%" + first);
            case IN:
                return new QFilter(f, "in", values);
            case NOT_IN:
                return new QFilter(f, "not in", values);
            case EQUALS:
                return values.size() > 1 ? new QFilter(f, "in", values) : new QFilter(f, "=", first);
            case NOT_EQUALS:
                return values.size() > 1 ? new QFilter(f, "not in", values) : new QFilter(f, "!=", first);
            default:
                return new QFilter(f, type.getId(), first);
        }
    }
}
