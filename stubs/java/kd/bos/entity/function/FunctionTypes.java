// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Function groups (names) and function types (prototypes) offered to formulas. The common set holds
 * the multi-select basedata functions MulBasedataIsNull(f), MulBasedataNotNull(f),
 * MulBasedataInclude(f, 'n1,n2', ...) and MulBasedataNotInclude(f, ...): f is the field's
 * collection; an item matches a listed value by its basedata number or primary key.
 */
public class FunctionTypes {

    private List<String> functionGroups = new ArrayList<>();
    private List<BOSUDFunction> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        types.functionGroups.add("MulBasedata");
        for (String name : new String[] {"MulBasedataIsNull", "MulBasedataNotNull", "MulBasedataInclude", "MulBasedataNotInclude"}) {
            types.functionTypes.add(new MulBasedataFunc(name));
        }
        return types;
    }

    public List<String> getFunctionGroups() {
        return functionGroups;
    }

    public void setFunctionGroups(List<String> functionGroups) {
        this.functionGroups = functionGroups;
    }

    public List<BOSUDFunction> getFunctionTypes() {
        return functionTypes;
    }

    public void setFunctionTypes(List<BOSUDFunction> functionTypes) {
        this.functionTypes = functionTypes;
    }

    private static final class MulBasedataFunc extends BOSUDFunction {
        private final String name;

        MulBasedataFunc(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object call(Object... params) {
            Collection<?> items = params.length > 0 && params[0] instanceof Collection ? (Collection<?>) params[0] : null;
            boolean empty = items == null || items.isEmpty();
            if (name.endsWith("IsNull")) {
                return empty;
            }
            if (name.endsWith("NotNull")) {
                return !empty;
            }
            Set<String> wanted = new HashSet<>();
            for (int i = 1; i < params.length; i++) {
                if (params[i] != null) {
                    for (String s : params[i].toString().split(",")) {
                        wanted.add(s.trim());
                    }
                }
            }
            boolean found = false;
            if (!empty) {
                for (Object item : items) {
                    Object bd = item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperties().containsKey("fbasedataid")
                            ? ((DynamicObject) item).get("fbasedataid") : item;
                    if (bd instanceof DynamicObject) {
                        DynamicObject obj = (DynamicObject) bd;
                        Object number = obj.getDataEntityType().getProperties().containsKey("number") ? obj.get("number") : null;
                        found = wanted.contains(String.valueOf(number)) || wanted.contains(String.valueOf(obj.getPkValue()));
                    } else {
                        found = wanted.contains(String.valueOf(bd));
                    }
                    if (found) {
                        break;
                    }
                }
            }
            return name.endsWith("NotInclude") != found;
        }
    }
}
