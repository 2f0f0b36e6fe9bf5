package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.tree.TreePath;

/**
 * A node in the tree of flat-format elements. Children append themselves to their parent when
 * constructed, so child order and the ordinals in identifying paths follow creation order.
 */
public class FlatElemNode {

    /**
     * The unique id among all nodes.
     */
    public final int _id;

    /**
     * This is the same as the {@code name} attribute of the element.
     */
    public final String _name;

    /**
     * This is the local part of the {@code name}.
     */
    public String _elemLocalName;

    /**
     * This the location of the element within the file. e.g. /Interchange/MessageA/Note[3]/Qualifier This uniquely
     * identifies any element within the file. This can be quite long for deeply nested elements.
     * <p>
     * where the square bracket portion is for repeating occurrences of the element, and 1 based and represents the
     * ordinal upon which the element is found.
     * 
     */
    public final String _identifyingPath;

    /**
     * Avro location for the element.
     */
    public final String _avroLoc;

    /**
     * The parent tree node - null only for the root node.
     */
    private FlatElemNode _parent;

    /**
     * Child list.
     */
    public List<FlatElemNode> _children;

    /**
     * Structure name for the element.
     */
    public final String _structName;

    /**
     * -1 is unbounded.
     */
    public int _minSize = -1;

    /**
     * -1 is unbounded.
     */
    public int _maxSize = -1;

    /**
     * Minimum number of times this element occurs in its container.
     */
    public int _occurMinTimes = 1;

    /**
     * Maximum number of times this element occurs in its container.
     */
    public int _occurMaxTimes = 1;

    /**
     * This indicates that this element should be become visible in the tree.
     */
    public boolean _isVisible = true;

    public boolean _canIterNotRoot;

    /**
     * This element represents a container.
     */
    public boolean _groupContainer;

    /**
     * One of the GROUP_ constants.
     */
    public int _groupType;
    public static final int GROUP_NONE = 0;
    public static final int GROUP_SEQUENCE = 1;
    public static final int GROUP_CHOICE = 2;
    public static final int GROUP_ALL = 3;
    public static final int GROUP_MAP = 6;

    boolean _rowElem;

    /**
     * Element information - only valid for a basic element
     */
    int _dataType;

    int _dataFormat;

    /**
     * For numeric types, this is the number of decimals
     */
    public int _decimalPositions;

    /**
     * This is the string that marks the beginning of the element.
     */
    public String _initiator;

    /**
     * Indicates that the initiator should be included in the returned element.
     */
    public boolean _includeInitiator;

    /**
     * This is the initiator before it was escaped
     */
    public String _origInitiator;

    /**
     * This is the string that marks the end of the element.
     */
    public String _terminator;

    /**
     * Indicates that the terminator should be included in the returned element.
     */
    public boolean _includeTerminator;

    /**
     * The release character to use
     */
    public String _release;

    /**
     * This is the terminator before it was escaped
     */
    public String _origTerminator;

    /**
     * This is the starting column for the element.
     */
    public int _column;

    /**
     * This is the starting position for an element.
     */
    public int _startOffset;

    public boolean _mayTerminateEarly;

    /**
     * This element is part of a structure where there is an invisible type. Such elements are left out of the tree
     * path.
     */
    public boolean _hasInvisibleType;

    /**
     * This indicates the namespace it came from
     */
    public String _namespaceUri;

    /**
     * This indicates the QNAME for an element.
     */
    public String _qName;

    boolean _readNestedOtherRep;

    /**
     * Expressions as text.
     */
    public String _isPresentExprAsText;
    public String _loopCountExprAsText;
    public String _offsetExprAsText;
    public String _lengthExprAsText;
    public String _utilExprAsText;

    public boolean _isOperand;

    public StopList _stopListTerminator;
    public StopList _stopListInitiator;

    /**
     * This indicates whether an element participates in an output operation, or is simply for expression processing.
     */
    boolean _reportElem = true;

    /**
     * This is a printed string to make debugging easier
     */
    public final String _elemString;

    /**
     * Callers compute the path before the node exists. The name must be non-null because its local
     * part is taken here.
     */
    private FlatElemNode(int id, String name, String avroLoc, FlatElemNode parent, String identifyingPath,
            String structName) {
        _id = id;
        _name = name;
	    _elemLocalName = getLocalPart(_name);
        _avroLoc = avroLoc;
        _parent = parent;
        _identifyingPath = identifyingPath;
        _elemString = _identifyingPath;
        _structName = structName;
    }

    /**
     * Root node: id 0, no parent, and a path of "/" plus the name, e.g. "/Interchange". It is not
     * added to any child list.
     */
    public FlatElemNode(String structName, String name, String avroLoc) {
        this(0, name, avroLoc, null, "/" + name, structName);
    }

    /**
     * The parent must be non-null, and the struct name is taken from it. The path is computed
     * inside this(...) before the node is appended, so the sibling count leaves this node out. The
     * child list is created on the first child.
     */
    public FlatElemNode(int id, String name, FlatElemNode parent, String avroLoc) {
        this(id, name, avroLoc, parent, getIdentifyingPath(name, parent), parent._structName);
        if (_parent._children == null) {
            _parent._children = new ArrayList<>();
        }
        _parent._children.add(this);
    }

    /**
     * Counts siblings that already hold the same name, adjacent or not. The first keeps the bare
     * name and later ones get a 1-based ordinal. With parent /A already holding two Note children,
     * the next Note is /A/Note[3].
     */
    private static String getIdentifyingPath(String name, FlatElemNode parent) {
        int i = 0;
        if (parent._children != null) {
            for (FlatElemNode child : parent._children) {
                if (child._name.equals(name)) {
                    i++;
                }
            }
        }
        return parent._identifyingPath + "/" + name + (i > 0 ? "[" + (i + 1) + "]" : "");
    }
    
	/**
	 * Takes the text after the first colon, e.g. "ns:Item" gives "Item". A name without a colon is
	 * returned unchanged.
	 */
	private String getLocalPart(String name) {
		int pos = name.indexOf(':');
		return pos > -1 ? name.substring(pos + 1) : name;
	}

    /**
     * Returns -1 both when there are no children and when aChild is not among them.
     */
    public int getIndex(FlatElemNode aChild) {
        if (_children == null)
            return -1;
        return _children.indexOf(aChild);
    }

    public FlatElemNode getParent() {
        return _parent;
    }

    /**
     * Replaces only the back-reference. Neither the old nor the new parent's _children list
     * changes.
     */
    public void setParent(FlatElemNode parent) {
        _parent = parent;
    }

    public int getChildCount() {
        return _children == null ? 0 : _children.size();
    }

    /**
     * Null when no child was ever added. Otherwise an out-of-range index throws from the list.
     */
    public FlatElemNode getChildAt(int i) {
        return _children == null ? null : _children.get(i);
    }

    public Object getName() {
        return _name;
    }

    public boolean isVisible() {
        return _isVisible;
    }

    public boolean hasIsPresentExpr() {
        if (_isPresentExprAsText != null)
            return true;
        return false;
    }

    public boolean hasLoopCountExpr() {
        if (_loopCountExprAsText != null)
            return true;
        return false;
    }

    public TreePath getVisibleTreePathToRoot() {
        return getTreePathToAncestor(null, el -> {
            return el.isVisible();
        });
    }

    public TreePath getTreePathToRoot() {
        return getTreePathToAncestor(null, el -> {
            return true;
        });
    }

    /**
     * Walks up from this node until it reaches ancestor, exclusive, or the root, inclusive, and
     * collects the nodes that pass filter. If ancestor is not above this node, the walk stops at
     * the root. If ancestor is this node, the filter is not applied.
     */
    protected TreePath getTreePathToAncestor(FlatElemNode ancestor, Predicate<FlatElemNode> filter) {
        if (ancestor == this)
            return new TreePath(this);

        List<FlatElemNode> paths = new ArrayList<FlatElemNode>();
        FlatElemNode lookup = this;
        for (; lookup != ancestor; lookup = lookup.getParent()) {
            if (filter.test(lookup))
                paths.add(lookup);
            if (lookup.isRoot())
                break;
        }

        // Nodes were collected child-first, so the list is read backwards to put the topmost node
        // first. Nodes with _hasInvisibleType are dropped, and the result is null if none remain.
        TreePath treePath = null;
        int len = paths.size();
        for (int i = len - 1; i >= 0; i--) {
            FlatElemNode node = paths.get(i);
            if (!node._hasInvisibleType) {
                if (treePath == null)
                    treePath = new TreePath(node);
                else
                    treePath = treePath.pathByAddingChild(node);
            }
        }
        return treePath;
    }

    /**
     * Test if this is a root element.
     *
     */
    private boolean isRoot() {
        if (_parent == null)
            return true;
        return false;
    }

    /**
     * This is based on the assumption that id's are assigned sequentially.
     */
    public boolean follows(FlatElemNode other) {
        // Equal ids give false.
        if (_id > other._id)
            return true;
        return false;
    }

    /**
     * Continue up the parent tree from other until you find an ancestor that is the same as this, or you reach NULL.
     * 
     */
    public boolean isAncestorOf(FlatElemNode other) {
        for (FlatElemNode lookup = other;  lookup != null; lookup = lookup.getParent()) {
            if (lookup == this)
                return true;
        }
        return false;
    }

    /**
     * Look for the nearest common ancestor of other and this; otherwise null.
     */
    public FlatElemNode getSharedAncestor(FlatElemNode other) {
        // isAncestorOf counts a node as its own ancestor. So other itself is returned when it lies
        // on this node's parent chain, and this is returned when other is this. The cost grows
        // with the product of the two depths.
        for (FlatElemNode lookup = other; lookup != null; lookup = lookup.getParent()) {
            if (lookup.isAncestorOf(this))
                return lookup;
        }
        return null;
    }

    @Override
    public String toString() {
        return _elemString;
    }

    public String getRecordStopLists() {
        StringBuffer sb = new StringBuffer();
        StopListBuilder.traceStopListsString(sb, this);
        return sb.toString();
    }
}
