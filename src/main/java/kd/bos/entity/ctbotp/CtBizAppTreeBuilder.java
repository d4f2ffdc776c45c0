/*
 * Loads every application of the basedata entity that bos_entityobject.bizappid refers to and
 * builds a two-level tree: one node per business cloud under the root, each application under its
 * cloud, or directly under the root when it has no cloud. The tree is returned and also kept in
 * rootNode.
 */
package kd.bos.entity.ctbotp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import lombok.Getter;
import lombok.Setter;

/**
 * Builds the tree of business clouds and their applications, from the application basedata that
 * business objects ("bos_entityobject".bizappid) refer to.
 */
@Getter
@Setter
public class CtBizAppTreeBuilder {
    private static final String ENTITY_OBJECT = "bos_entityobject";

    private TreeNode rootNode;
    private boolean runtime;

    public TreeNode buildTree() {
        TreeNode root = new TreeNode("", "rootNode", "");
        // The application entity is read from metadata rather than fixed; the cast fails if
        // bizappid is not a basedata property.
        BasedataProp appProp = (BasedataProp) EntityMetadataCache.getDataEntityType(ENTITY_OBJECT).findProperty("bizappid");
        String appEntity = appProp.getBaseEntityId();
        // An empty filter array loads all applications.
        DynamicObject[] apps = BusinessDataServiceHelper.load(appEntity, "id,number,name,bizcloud", new QFilter[0]);
        Map<Object, TreeNode> clouds = new LinkedHashMap<>();
        for (DynamicObject app : apps) {
            DynamicObject cloud = (DynamicObject) app.get("bizcloud");
            TreeNode parent = root;
            if (cloud != null) {
                // Each cloud node is made once, at its first application, so root children keep
                // order of first appearance; apps A (cloud 1), B (none), C (cloud 1) give root
                // children cloud 1 then B, with A and C under cloud 1.
                parent = clouds.computeIfAbsent(cloud.getPkValue(), id -> {
                    TreeNode node = new TreeNode(root.getId(), String.valueOf(id), cloud.getString("name"));
                    root.addChild(node);
                    return node;
                });
            }
            parent.addChild(new TreeNode(parent.getId(), String.valueOf(app.getPkValue()), app.getString("name")));
        }
        this.rootNode = root;
        return root;
    }
}
