// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.UDFunction;

/**
 * Parses and runs formulas. Syntax: numbers, 'text' or "text", true/false/null, field references
 * (dotted names such as {@code entryentity.qty}, or any text in braces such as {@code {org.name}}),
 * + - * / % and & (text join), = == != <> < <= > >=, and/or/not (also && || !), brackets and
 * function calls NAME(a, b). Built-in functions: IF, CONTAINS, STARTSWITH, ENDSWITH; the
 * UDFunctions passed in are found by name first.
 */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Expr parseFormula(String formula) {
        Parser p = new Parser(formula);
        Expr expr = p.parseOr();
        p.skipSpace();
        if (p.pos < p.text.length()) {
            throw p.error("unexpected '" + p.text.charAt(p.pos) + "'");
        }
        return expr;
    }

    /** The field references of a formula, in order of first use. */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        collectVars(parseFormula(formula), names);
        return names.toArray(new String[0]);
    }

    private static void collectVars(Expr expr, Set<String> names) {
        if (expr instanceof Expr.Var) {
            names.add(((Expr.Var) expr).getName());
        } else if (expr instanceof Expr.Op) {
            Expr.Op op = (Expr.Op) expr;
            if (op.getLeft() != null) {
                collectVars(op.getLeft(), names);
            }
            collectVars(op.getRight(), names);
        } else if (expr instanceof FunCall) {
            for (Expr param : ((FunCall) expr).getParams()) {
                collectVars(param, names);
            }
        }
    }

    /** Runs a parsed formula; vars maps each field reference to its value. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> vars, UDFunction[] funcs) {
        return eval(expr, vars, funcs);
    }

    private static Object eval(Expr expr, Map<String, Object> vars, UDFunction[] funcs) {
        if (expr instanceof Expr.Literal) {
            return ((Expr.Literal) expr).getValue();
        }
        if (expr instanceof Expr.Var) {
            return vars == null ? null : plain(vars.get(((Expr.Var) expr).getName()));
        }
        if (expr instanceof FunCall) {
            return call((FunCall) expr, vars, funcs);
        }
        Expr.Op node = (Expr.Op) expr;
        String op = node.getOp();
        if ("and".equals(op)) {
            return bool(eval(node.getLeft(), vars, funcs)) && bool(eval(node.getRight(), vars, funcs));
        }
        if ("or".equals(op)) {
            return bool(eval(node.getLeft(), vars, funcs)) || bool(eval(node.getRight(), vars, funcs));
        }
        Object right = eval(node.getRight(), vars, funcs);
        if (node.getLeft() == null) {
            if ("not".equals(op)) {
                return !bool(right);
            }
            BigDecimal n = number(right);
            return "-".equals(op) ? n.negate() : n;
        }
        Object left = eval(node.getLeft(), vars, funcs);
        switch (op) {
            case "=":
                return equalValues(left, right);
            case "!=":
                return !equalValues(left, right);
            case "<":
                return compare(left, right) < 0;
            case "<=":
                return compare(left, right) <= 0;
            case ">":
                return compare(left, right) > 0;
            case ">=":
                return compare(left, right) >= 0;
            case "&":
                return text(left) + text(right);
            case "+":
                if ((left instanceof String && !isNumeric(left)) || (right instanceof String && !isNumeric(right))) {
                    return text(left) + text(right);
                }
                return number(left).add(number(right));
            case "-":
                return number(left).subtract(number(right));
            case "*":
                return number(left).multiply(number(right));
            case "/":
                return number(left).divide(number(right), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            case "%":
                return number(left).remainder(number(right));
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private static Object call(FunCall call, Map<String, Object> vars, UDFunction[] funcs) {
        String name = call.getName();
        List<Expr> params = call.getParams();
        if (funcs != null) {
            for (UDFunction func : funcs) {
                if (func != null && name.equalsIgnoreCase(func.getName())) {
                    Object[] args = new Object[params.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = eval(params.get(i), vars, funcs);
                    }
                    return func.call(args);
                }
            }
        }
        String upper = name.toUpperCase(Locale.ROOT);
        if ("IF".equals(upper)) {
            if (params.size() < 2) {
                throw new IllegalArgumentException("IF needs a condition and a value");
            }
            if (bool(eval(params.get(0), vars, funcs))) {
                return eval(params.get(1), vars, funcs);
            }
            return params.size() > 2 ? eval(params.get(2), vars, funcs) : Boolean.FALSE;
        }
        if (params.size() == 2 && ("CONTAINS".equals(upper) || "STARTSWITH".equals(upper) || "ENDSWITH".equals(upper))) {
            Object value = eval(params.get(0), vars, funcs);
            String part = text(eval(params.get(1), vars, funcs));
            if (value == null) {
                return Boolean.FALSE;
            }
            String s = text(value);
            return "CONTAINS".equals(upper) ? s.contains(part) : "STARTSWITH".equals(upper) ? s.startsWith(part) : s.endsWith(part);
        }
        throw new IllegalArgumentException("unknown function " + name);
    }

    /** Values as the formula sees them: a referenced object is its primary key, a localised text its text. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static boolean bool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(plain(v));
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private static BigDecimal number(Object v) {
        v = plain(v);
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + v);
        }
    }

    private static boolean equalValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        boolean aEmpty = a == null || "".equals(a);
        boolean bEmpty = b == null || "".equals(b);
        if (aEmpty || bEmpty) {
            return aEmpty && bEmpty;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da == null || db == null) {
                return da == null ? (db == null ? 0 : -1) : 1;
            }
            return da.compareTo(db);
        }
        boolean aNum = a instanceof Number;
        boolean bNum = b instanceof Number;
        if ((aNum || bNum) && (a == null || aNum || isNumeric(a)) && (b == null || bNum || isNumeric(b))) {
            return number(a).compareTo(number(b));
        }
        return text(a).compareTo(text(b));
    }

    private static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Recursive descent parser. */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text == null ? "" : text;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos + " in: " + text);
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String token) {
            skipSpace();
            if (!text.startsWith(token, pos)) {
                return false;
            }
            pos += token.length();
            return true;
        }

        /** A keyword (and, or, not) not followed by a name character. */
        boolean eatWord(String word) {
            skipSpace();
            int end = pos + word.length();
            if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(word)
                    && (end == text.length() || !isNameChar(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        Expr parseOr() {
            Expr left = parseAnd();
            while (eat("||") || eatWord("or")) {
                left = new Expr.Op("or", left, parseAnd());
            }
            return left;
        }

        Expr parseAnd() {
            Expr left = parseNot();
            while (eat("&&") || eatWord("and")) {
                left = new Expr.Op("and", left, parseNot());
            }
            return left;
        }

        Expr parseNot() {
            skipSpace();
            if (eatWord("not") || (text.startsWith("!", pos) && !text.startsWith("!=", pos) && eat("!"))) {
                return new Expr.Op("not", null, parseNot());
            }
            return parseCompare();
        }

        Expr parseCompare() {
            Expr left = parseAdd();
            String[][] ops = {{"==", "="}, {"!=", "!="}, {"<>", "!="}, {"<=", "<="}, {">=", ">="}, {"=", "="}, {"<", "<"}, {">", ">"}};
            for (String[] op : ops) {
                if (eat(op[0])) {
                    return new Expr.Op(op[1], left, parseAdd());
                }
            }
            return left;
        }

        Expr parseAdd() {
            Expr left = parseMul();
            while (true) {
                skipSpace();
                if (text.startsWith("&&", pos)) {
                    return left;
                }
                String op = eat("+") ? "+" : eat("-") ? "-" : eat("&") ? "&" : null;
                if (op == null) {
                    return left;
                }
                left = new Expr.Op(op, left, parseMul());
            }
        }

        Expr parseMul() {
            Expr left = parseUnary();
            while (true) {
                String op = eat("*") ? "*" : eat("/") ? "/" : eat("%") ? "%" : null;
                if (op == null) {
                    return left;
                }
                left = new Expr.Op(op, left, parseUnary());
            }
        }

        Expr parseUnary() {
            if (eat("-")) {
                return new Expr.Op("-", null, parseUnary());
            }
            if (eat("+")) {
                return parseUnary();
            }
            return parsePrimary();
        }

        Expr parsePrimary() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Expr inner = parseOr();
                if (!eat(")")) {
                    throw error("')' expected");
                }
                return inner;
            }
            if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw error("unclosed text");
                    }
                    char ch = text.charAt(pos++);
                    if (ch == c) {
                        if (pos < text.length() && text.charAt(pos) == c) {
                            sb.append(c);
                            pos++;
                            continue;
                        }
                        return new Expr.Literal(sb.toString());
                    }
                    sb.append(ch);
                }
            }
            if (c == '{') {
                int end = text.indexOf('}', pos);
                if (end < 0) {
                    throw error("'}' expected");
                }
                String name = text.substring(pos + 1, end).trim();
                pos = end + 1;
                return new Expr.Var(name);
            }
            if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new Expr.Literal(new BigDecimal(text.substring(start, pos)));
            }
            if (isNameChar(c) && !Character.isDigit(c)) {
                int start = pos;
                while (pos < text.length() && (isNameChar(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (eat("(")) {
                    List<Expr> params = new ArrayList<>();
                    if (!eat(")")) {
                        do {
                            params.add(parseOr());
                        } while (eat(","));
                        if (!eat(")")) {
                            throw error("')' expected");
                        }
                    }
                    return new FunCall(name, params);
                }
                switch (name.toLowerCase(Locale.ROOT)) {
                    case "true":
                        return new Expr.Literal(Boolean.TRUE);
                    case "false":
                        return new Expr.Literal(Boolean.FALSE);
                    case "null":
                        return new Expr.Literal(null);
                    default:
                        return new Expr.Var(name);
                }
            }
            throw error("unexpected '" + c + "'");
        }

        private static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }
    }
}
