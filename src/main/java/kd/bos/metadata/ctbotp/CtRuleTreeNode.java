package kd.bos.metadata.ctbotp;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.ctbotp.CtConvertRuleElement;
import lombok.Getter;
import lombok.Setter;

/**
 * A node of the rule tree the designer posts to /ctbotp/syncRule. A node carries a rule in
 * "data" (the rule as a JSON object or as JSON text); its children carry more rules.
 */
@Getter
@Setter
public class CtRuleTreeNode {
    public static final String DEV_TYPE_DEFAULT = "0";

    private String id;
    private String name;
    /** Development type of the rule: "2" = extension of another rule. */
    private String devType;
    private Object data;
    private List<CtRuleTreeNode> children = new ArrayList<>();

    /** This node and all nodes below it that carry a rule, parents first. */
    public List<CtRuleTreeNode> mergeAllChildren() {
        List<CtRuleTreeNode> nodes = new ArrayList<>();
        collect(this, nodes);
        return nodes;
    }

    private static void collect(CtRuleTreeNode node, List<CtRuleTreeNode> nodes) {
        if (node.data != null) {
            nodes.add(node);
        }
        if (node.children != null) {
            for (CtRuleTreeNode child : node.children) {
                collect(child, nodes);
            }
        }
    }

    /**
     * The rule of this node. The node's id names the rule when the rule has none; a node without
     * a development type takes the root's.
     */
    public CtConvertRuleMetadata deserialize(CtRuleTreeNode root) {
        String json = data instanceof String ? (String) data : JSON.toJSONString(data);
        CtConvertRuleElement rule = JSON.parseObject(json, CtConvertRuleElement.class);
        if (StringUtils.isBlank(rule.getId())) {
            rule.setId(id);
        }
        if (StringUtils.isBlank(id)) {
            id = rule.getId();
        }
        if (StringUtils.isBlank(devType)) {
            devType = root != null && StringUtils.isNotBlank(root.devType) ? root.devType : DEV_TYPE_DEFAULT;
        }
        return new CtConvertRuleMetadata(rule.getId(), devType, rule);
    }
}
