package hit.db2compression;

import hit.db2util.BitBuffer;

import java.io.ByteArrayOutputStream;

/**
 * LZSS style compressor working on bit streams.
 * Each symbol is preceded by a one bit flag: a literal byte or a back reference
 * (offset/length) into the sliding window. An offset of zero marks the end of input.
 * Matching strings are searched with a binary tree.
 */
public class LzCompressor extends Compressor {
  private byte[]      window    = null;    // sliding dictionary window
  private TreeNode[]  nodes     = null;    // binary tree nodes used in search process

  private int         offsetBits;          // number of bits used to store offset of a symbol
  private int         lengthBits;          // number of bits used to stored length of a symbol

  private int         windowSize;          // size of dictionary window
  private int         maxLengthCode;       // number of values that can be stored in lengthBits bits
  private int         literalThreshold;    // if the string length is not greater than the threshold, use literal symbol
  private int         maxMatchLength;      // maximum length of matching symbol
  private int         root;                // index of root node

  public LzCompressor() {
    this(12, 4);
  }

  /**
   * @param offsetBits the number of bits to store symbol offsets
   * @param lengthBits the number of bits to store match lengths
   */
  public LzCompressor(int offsetBits, int lengthBits) {
    this.offsetBits=offsetBits;
    this.lengthBits=lengthBits;

    this.windowSize=1<<this.offsetBits;
    this.maxLengthCode=1<<this.lengthBits;
    this.literalThreshold=(1 + offsetBits + lengthBits)/9;
    this.maxMatchLength=this.maxLengthCode+this.literalThreshold;
    this.root=windowSize;
  }

  /**
  * Finds the longest match for the string starting at position pos in the window
  * and inserts pos into the tree.
  * @param pos position of string in the window to find a match for
  * @param matchLoc receives the window position of the best match found
  * @return length of best match found, at most maxMatchLength
  */
  private final int findMatch(int pos, int[] matchLoc) {
    if (pos==0)    //position 0 is the null node
      return 0;

    int current   = nodes[root].right;   //start at the root's child
    int bestLen   = 0;
    int bestIdx   = 0;
    int i         = 0;

    int l         = 0;
    int diff      = 0;

    while (true) {
      //compare at most maxMatchLength bytes
      for (l=0,i=0; l<maxMatchLength; ++l, ++i) {
        diff=window[wrapIndex(pos+i)] - window[wrapIndex(current+i)];
        if (diff != 0)
          break;
      }

      //find better match
      if (l>=bestLen) {
        bestIdx=current;
        bestLen=l;
        matchLoc[0] = bestIdx;

        if (bestLen>=maxMatchLength) {
          //replace the fully matched node with pos in the tree
          transplantNode(current, pos);
          break;
        }
      }

      int old = current;
      current = (diff>=0) ? nodes[current].right : nodes[current].left;

      if (current==0) {
        if (diff>= 0)
          nodes[old].right=pos;
        else
          nodes[old].left=pos;
        nodes[pos].parent=old;
        nodes[pos].right=0;
        nodes[pos].left=0;
        break;
      }
    }

    return bestLen;
  }

  /**
   * Compress a block.
   * @param input uncompressed data
   * @param offset position in input where uncompressed data starts
   * @param length length of uncompressed data
   * @return a byte array containing the compressed version of the input data
   */
  public synchronized byte[] compress(byte[] input, int offset, int length) {
    //clear sliding window
    clearWindow();

    //current position in input stream
    int inputPos=offset;
    int inputEnd=offset+length;

    //load initial input characters
    int currentPos = 1;
    int lookAheadLength = Math.min(maxMatchLength, length);

    //copy initial char block into string buffer
    for (int i=0; i<lookAheadLength; ++i) {
      window[currentPos+i] = input[inputPos++];
    }

    //reset the binary tree with the current position
    resetTree(currentPos);

    //encode symbols until all input has been processed
    BitBuffer out = new BitBuffer();
    int count = 0;
    int[] matchLoc = new int[1];

    while (lookAheadLength>0) {
      //try to match current symbol
      if (count>lookAheadLength)
        count=lookAheadLength;

      int encoded = 0;
      if (count<=literalThreshold) {
        //write a '1' to indicate literal symbol
        out.writeBits(1,1);

        //write literal symbol
        out.writeBits(8, (int)window[currentPos]);

        ++encoded;  //1 character encoded
      }
      else {
        //<count> bytes encoded
        encoded=count;

        //write a '0' to indicate string length/offset data
        out.writeBits(1,0);

        //write offset data
        out.writeBits(offsetBits, matchLoc[0]);

        //write length data
        out.writeBits(lengthBits, count-1-literalThreshold);
      }

      //process the next encoded chars
      for (int l=0; l<encoded; ++l) {
        //delete substring(string[currentPos + maxMatchLength])
        removeNode( wrapIndex(currentPos+maxMatchLength) );

        int pos = wrapIndex(currentPos + maxMatchLength);

        //read current char from input stream
        if (inputPos<inputEnd)
          window[pos] = input[inputPos++];
        else
          --lookAheadLength;

        //do we have any chars left to process
        if (lookAheadLength>0)
          count=findMatch(wrapIndex((currentPos+1)), matchLoc);

        //advance to next position
        currentPos=wrapIndex(currentPos+1);
      }
    }

    //add the end-of-file marker, a back reference with offset 0
    out.writeBits(1,0);
    out.writeBits(offsetBits,0);

    return out.toByteArray();
  }

  /**
   * Replaces node dst in its parent with src and detaches dst.
   */
  private final void moveNode(int dst, int src) {
    TreeNode p = nodes[dst];
    nodes[src].parent=p.parent;

    if (nodes[p.parent].right==dst)
      nodes[p.parent].right=src;
    else
      nodes[p.parent].left=src;

    p.parent=0;
  }

  /**
   * Removes a node from the tree
   * @param current node to remove
   */
  private final void removeNode(int current) {
    //remove current node
    if (nodes[current].parent == 0) {
      return;             // not in tree
    }
    else if (nodes[current].right==0) {
      moveNode(current, nodes[current].left);
    }
    else if ( nodes[current].left==0 ) {
      moveNode(current, nodes[current].right);
    }
    else {
      //find 'rightmost' item on left subtree
      int predecessor = findPredecessor(current);

      //remove predecessor from the tree
      removeNode(predecessor);

      //transplant this node to current's place
      transplantNode(current, predecessor);
    }
  }

  /**
   * Decompress a block.
   * @param input compressed data
   * @param offset position in input where compressed data starts
   * @param length length of compressed data
   * @return a byte array containing the uncompressed version of the input data
   */
  public synchronized byte[] decompress(byte[] input, int offset, int length) {
    clearWindow();

    int currentPos=1;
    BitBuffer in = new BitBuffer(input, offset, length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    while (true) {
      //if first bit is 1 then 1 literal byte follows, otherwise string/length data follows
      if (in.readBits(1)!=0) {
        //read literal symbol
        int ch = in.readBits(8);
        window[currentPos]=(byte)ch;
        out.write(ch);  //decompressed char
        currentPos=wrapIndex(currentPos+1);
      }
      else {
        //read string sequence data
        int copyPos = in.readBits(offsetBits);

        if (copyPos==0) //end of file marker reached
          break;

        //read string length data
        int l = in.readBits(lengthBits)+literalThreshold;

        //copy l+1 bytes from <copyPos> to <currentPos>
        int ch = 0;
        for (int i=0; i<= l; ++i) {
          ch=window[wrapIndex(copyPos+i)];
          window[currentPos]=(byte)ch;
          out.write(ch);  //decompressed char
          currentPos=wrapIndex(currentPos+1);
        }
      }
    }

    return out.toByteArray();
  }

  /**
   * In the case where a node exists in the left subtree nodes[current],
   * find the 'rightmost' child node.
   * @param current node to find predecessor for
   * @return rightmost child node
   */
  private final int findPredecessor(int current) {
    //traverse the tree until rightmost child is found
    int rightMost = nodes[current].left;
    while (nodes[rightMost].right!=0)
      rightMost=nodes[rightMost].right;

    return rightMost;
  }

  /**
   * Clear the tree and insert pos as the root's only child.
   */
  private final void resetTree(int pos) {
    if (nodes==null) {
      //create internal tree structure
      nodes = new TreeNode[windowSize+1];
      for (int i=0; i<nodes.length; ++i)
        nodes[i]=new TreeNode();
    }
    else {
      //clear internal tree structure
      for (int i=0; i<nodes.length; ++i) {
        TreeNode n=nodes[i];
        n.right=0;
        n.left=0;
        n.parent=0;
      }
    }

    nodes[root].right=pos;
    nodes[pos].parent=root;
  }

  /**
   * Clear sliding window.
   */
  private final void clearWindow() {
    if (window==null)
      window = new byte[windowSize];

    for(int i=0; i<window.length; ++i)
      window[i]=0;
  }

  /**
   * Restart indexing from start of array.
   * @param idx index into sliding window array
   * @return index into sliding window array
   */
   private final int wrapIndex(int idx) {
      return (idx & (windowSize-1));
   }

  /**
   * Puts replacement in current's place in the tree and detaches current.
   */
  private final void transplantNode(int current, int replacement) {
    TreeNode currentNode = nodes[current];
    TreeNode newNode = nodes[replacement];

    //set new node's state, copy from existing node
    int parent = currentNode.parent;
    if (nodes[parent].left==current)
      nodes[parent].left=replacement;
    else
      nodes[parent].right=replacement;

    newNode.parent=currentNode.parent;
    newNode.left=currentNode.left;
    newNode.right=currentNode.right;

    nodes[newNode.left].parent=replacement;
    nodes[newNode.right].parent=replacement;
    currentNode.parent=0;
  }
}
