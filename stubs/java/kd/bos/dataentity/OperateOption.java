// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named string variables handed to an operation. */
public class OperateOption {

    private Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        String value = variables.get(name);
        if (value == null && !variables.containsKey(name)) {
            throw new IllegalArgumentException("Operate option variable not found: " + name);
        }
        return value;
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables == null ? new HashMap<>() : variables;
    }
}
