// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.tree;

/** A node of a tree: its parent's id, its id and its text. */
public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }
}
