/*
 * Holds an ordered list of child nodes. reset empties the list before the base reset runs, and
 * draw runs the base draw first, then each child's draw in list order. resetTree walks down
 * through nested containers.
 */
package unnamed;

import java.util.ArrayList;

public class ContainerNode extends BaseNode {
    public ArrayList<BaseNode> children = new ArrayList<BaseNode>();

    @Override
    public void reset() {
        this.children.clear();
        super.reset();
    }

    @Override
    public final void draw(Painter pt) {
        super.draw(pt);

        // The size is read once before the loop, so the loop runs over the children present when
        // drawing starts.
        int len = this.children.size();

        for (int i = 0; i < len; i++) {
            BaseNode node = this.children.get(i);
            node.draw(pt);
        }
    }

    public void resetTree() {
        if (this.children == null) {
            return;
        }

        int childNum = this.children.size();
        for (int i = 0; i < childNum; i++) {
            BaseNode n = this.children.get(i);

            // Only children that are containers themselves are recursed into; plain nodes are
            // passed over.
            if (n instanceof ContainerNode) {
                ContainerNode cn = (ContainerNode) n;
                cn.resetTree();
            }
        }
    }
}
