package hit.db2compression;

/**
 * Node of the binary search tree used by LzCompressor.
 */
class TreeNode {
  int left;    // left child
  int right;   // right child
  int parent;  // parent

  public TreeNode() {
    super();
    left=0;
    parent=0;
  }
}
