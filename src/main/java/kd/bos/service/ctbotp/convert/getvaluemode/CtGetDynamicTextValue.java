/*
 * Fills a text template by replacing each {name} with the value of the source field named inside
 * the braces, without using the formula engine. compileFormula, run from the parent constructor,
 * stores the template, scans it for variable names and builds one variable mode per name against
 * the source entity. Each getValue overload gathers the variable values into a map keyed by the
 * full variable text. parse then walks the template once, copying plain text, turning a doubled
 * brace into one brace and inserting values. Names with no value stay in the output in braces.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * 安文本模板取值（文本模板的各个变量主要含有字段标识），文本模板为含有{}变量的普通文本
 *
 */
public class CtGetDynamicTextValue extends CtGetFormulaValue {
    /**
     * 构造文本取值函数
     *
     * @param ruleContext 绑定的规则上下文
     * @param dynamicText 动态文本
     */
    public CtGetDynamicTextValue(CtSingleRuleContext ruleContext, String dynamicText) {
        // The parent constructor calls the compileFormula override below. vars is already usable
        // there because the parent's field initializers run before its constructor body.
        super(ruleContext,dynamicText);
    }
    
    /** 
     * 获取数据
     * @see kd.bos.service.ctbotp.convert.getvaluemode.CtGetFormulaValue#getValue(java.util.Map, java.util.Map, kd.bos.dataentity.entity.DynamicObject) 
     */
    @Override
    public String getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Keys are the full variable text, so {customer.name} is stored under "customer.name".
        Map<String, Object> ctx = new HashMap<>(vars.size());
        //获取变量值
        for (ICtVariableMode var : vars) {
            // Each variable reads its own value from the source row using the base data info and
            // field properties. No expression context or batch call is involved here.
            Object value = getSingleFieldValue(baseDataPropInfoMap, fldProperties,sourceRow,var);
            ctx.put(var.getVar(), value);
        }
        //解析公式
        return parse(ctx);
    }

    /** 
     * 从底层得到的动态文本的数据是String类型
     * @see kd.bos.service.ctbotp.convert.getvaluemode.CtGetFormulaValue#getValue(java.util.Map, kd.bos.algo.Row) 
     */
    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        // The result is the String built by parse, although the declared type is Object.
        Map<String, Object> ctx = new HashMap<>(vars.size());
        //获取变量值
        for (ICtVariableMode var : vars) {
            Object value = getSingleFieldValue(fldAlias, row, var);
            ctx.put(var.getVar(), value);
        }
        //解析公式
        return parse(ctx);
    }

    /** 
     * 动态文本需要重写compileFormula
     * 不使用formula引擎，自己解析模板文本格式。
     * @see kd.bos.service.ctbotp.convert.getvaluemode.CtGetFormulaValue#compileFormula(java.lang.String) 
     */
    @Override
    protected void compileFormula(String formula) {
        // The parent's compile step is replaced entirely, so expr and funcs stay unset for
        // templates.
        this.formula = formula;
        //获取模板文本内的变量
        String[] varStrings = extractVariables();
        // Variable names are resolved against the source bill's main entity type.
        BillEntityType mainEntityType = ruleContext.getContext().getSourceMainType();

        //根据变量字符串，获取对应的变量模式
        for (String varString : varStrings){
            // For example, "customer.name" splits into ["customer", "name"], and buildVarMode
            // looks up only the first item.
            String[] keyItems = StringUtils.split(varString, ".");
            ICtVariableMode var = buildVarMode(mainEntityType, varString, keyItems);
            vars.add(var);
        }
    }

    /**
     * 提取模板中存在的变量
     *
     * @return 提取出的变量（仅含字符串名，不包含{}）
     */
    private String[] extractVariables() {
        // Example: "Hi {name}!" yields ["name"].
        List<String> variables = new ArrayList<>();
        int len = formula.length();
        CtToken token = CtToken.TEXT;
        int pos = 0;
        while (pos < len) {
            // The token changes only on a '{' character; for other characters the previous token
            // is carried over.
            token = getCharToken(len, pos, token);
            if (token == CtToken.VARIABLE) {
                int endIndex = formula.indexOf('}', pos + 1);
                // An unclosed brace stops the scan, so any later text adds no variables.
                if (endIndex == -1) {
                    break;
                }
                String variableName = formula.substring(pos + 1, endIndex);
                variables.add(variableName);
                token = CtToken.TEXT;
                // Jumping to the closing brace lets the pos++ below resume right after it.
                pos = endIndex;
            }
            pos++;
        }
        return variables.toArray(new String[variables.size()]);
    }

    private String parse(Map<String, Object> ctx) {
        int len = formula.length();
        // The buffer is sized at one and a half times the template length, as headroom for
        // inserted values.
        StringBuilder sb = new StringBuilder(len + len / 2);
        CtToken token = CtToken.TEXT;

        // Example with name=Ann: "Hi {name}, {{ok" becomes "Hi Ann, {ok".
        for (int pos = 0; pos < len; ++pos) {
            token = getCharToken(len, pos, token);
            switch (token) {
                case ESCAPE:
                    sb.append('{');
                    // The reset is needed because getCharToken carries the old token over plain
                    // characters. Without it, the characters after an escape or variable would be
                    // handled again as escape or variable.
                    token = CtToken.TEXT;
                    // Skips the second brace of the pair, so "{{" prints a single '{'.
                    ++pos;
                    break;
                case VARIABLE:
                    // Returns the index of the closing brace, so the loop's ++pos moves past it. A
                    // return of len+1 ends the loop.
                    pos = appendVarValue(len, pos, sb, ctx);
                    token = CtToken.TEXT;
                    break;
                default:
                    sb.append(formula.charAt(pos));
            }
        }

        return sb.toString();
    }

    private int appendVarValue(int len, int pos, StringBuilder sb, Map<String, Object> ctx) {
        String sValue;
        int endIndex = formula.indexOf('}', pos + 1);
        if (endIndex == -1) {
            // An unclosed brace copies the rest verbatim, so "a{b" stays "a{b", and len+1 ends
            // parse's loop.
            sb.append(formula.substring(pos));
            return len + 1;
        }
        String variableName = formula.substring(pos + 1, endIndex);
        Object vName = ctx.get(variableName);
        // A variable with no value, or a null value, is written back as the original {name}
        // placeholder.
        if (vName != null) {
            sValue = formatValue(vName);
            sb.append(sValue);
        } else {
            sb.append('{').append(variableName).append('}');
        }
        return endIndex;
    }

    private CtToken getCharToken(int len, int pos, CtToken t) {
        CtToken token = t;
        char c = formula.charAt(pos);
        if (c == '{') {
            // A '{' counts as an escape only when another '{' follows. A lone '{' at the very end
            // is treated as a variable start and is later copied verbatim as unclosed.
            boolean condition = pos + 1 < len && formula.charAt(pos + 1) == '{';
            token = condition ? CtToken.ESCAPE : CtToken.VARIABLE;
        }
        return token;
    }

    private String formatValue(Object variableValue) {
        String sValue;
        if (variableValue == null) {
            return "";
        }
        if (variableValue instanceof BigDecimal) {
            // The text comes from BigDecimal.toString, so a value with negative scale such as 1E+3
            // keeps its exponent form.
            BigDecimal dValue = new BigDecimal(variableValue.toString());
            sValue = dValue.toString();
        } else {
            sValue =  variableValue.toString();
        }
        return sValue;
    }

}
