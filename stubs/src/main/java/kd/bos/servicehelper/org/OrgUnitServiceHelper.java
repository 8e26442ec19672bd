// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.org.model.OrgTreeParam;

/** Organisation trees, read from the stored organisations (entity bos_org, parent in "parent"). */
public class OrgUnitServiceHelper {

    /** The root organisation (one without a parent, the lowest id first), or null when none is stored. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObject root = null;
        for (DynamicObject org : Store.loadAll("bos_org")) {
            Object parent = org.getDataStorage().get("parent");
            boolean noParent = parent == null || "0".equals(String.valueOf(parent instanceof DynamicObject
                    ? ((DynamicObject) parent).getPkValue() : parent));
            if (noParent && root == null) {
                root = org;
            }
        }
        return root == null ? null : new TreeNode("", String.valueOf(root.getPkValue()), root.getString("name"));
    }
}
