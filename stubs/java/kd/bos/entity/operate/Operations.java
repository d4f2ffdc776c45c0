// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The operations of an entity, as its metadata lists them ("key", "type", ...). */
public class Operations {

    private final List<Map<String, Object>> operations;

    public Operations(List<Map<String, Object>> operations) {
        this.operations = operations == null ? new ArrayList<>() : operations;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    /** The operation map of that key, or null. */
    public Map<String, Object> getOperation(String key) {
        for (Map<String, Object> op : operations) {
            if (key != null && key.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }

    public String getSave() {
        return keyOfType("save");
    }

    public String getSubmit() {
        return keyOfType("submit");
    }

    public String getAudit() {
        return keyOfType("audit");
    }

    public String getDelete() {
        return keyOfType("delete");
    }

    /** Key of the first operation of that type, or null. */
    private String keyOfType(String type) {
        for (Map<String, Object> op : operations) {
            if (type.equals(op.get("type"))) {
                Object key = op.get("key");
                return key == null ? null : key.toString();
            }
        }
        return null;
    }
}
