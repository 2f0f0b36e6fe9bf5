package org.talend.transform.io.flat;

import java.io.IOException;
import java.util.Stack;

import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Deal with nested elements that can produce multiple levels of events.
 * 
 * Events should be of the form:
 * 
 * start a
 * start b
 * end b
 * start c
 * end c
 * start d
 * end d
 * end a
 */
public class SaxMultiLevelDelegate {
    
    private static final Logger _log = LoggerFactory.getLogger(SaxMultiLevelDelegate.class);
    
    protected final SaxMultiLevelEvents _events;
    /**
     * Holds the elements that were started but not yet ended. The top is the innermost open
     * element.
     */
    protected final Stack<FlatElemNode> _stack;
    
    public SaxMultiLevelDelegate(SaxMultiLevelEvents events) {
        _events = events;
        _stack = new Stack<FlatElemNode>();
    }
    
    public boolean isStackEmpty() {
        if (_stack.size() == 0) return true;
        return false;
    }
    
    public Stack<FlatElemNode> getStack() {
        return _stack;
    }
    
    /**
     * Starts every visible element from the open one down to the target, outermost first. A target
     * that is not below the open element is ended instead.
     */
    public void startAndPush(FlatElemNode targetElem) throws IOException, SAXException {
        FlatElemNode currentElem = null;
        if (_stack.size() > 0) {
            currentElem = _stack.peek();
        }
        
        if (_log.isDebugEnabled()) _log.debug("startAndPush: current: " + currentElem + " target: " + targetElem);
        
        // On an empty stack, every element of the visible path from the root is started.
        if ((currentElem == null) || (currentElem.isAncestorOf(targetElem))) {
            
            TreePath path = targetElem.getVisibleTreePathToRoot();
            int pathLen = path.getPathCount();
            int i = 0;
            
            if (currentElem != null) {
                // Skips path entries that are already open, up to and including the current
                // element.
                for (; i < pathLen; i++) {
                    if (path.getPathComponent(i) == currentElem) {
                        // No need to start anything when we are already here
                        i++;
                        break;
                    }
                }
            }
            
            for (; i < pathLen; i++) {
                currentElem = (FlatElemNode)path.getPathComponent(i);
                _stack.push(currentElem);
                _events.doStartElem(currentElem);
            }
        }
        else {
            endAndPop(targetElem);
        }
        
    }

    
    /**
     * Requires a non-empty stack, since peek on an empty Stack throws EmptyStackException.
     */
    public void endAndPop(FlatElemNode targetElem) throws SAXException, IOException {
        
        FlatElemNode currentElem = _stack.peek();
        
        if (_log.isDebugEnabled()) _log.debug("endAndPop: current: " + currentElem + " target: " + targetElem);
        
        // The open element is nested inside the target, so everything down to and including the
        // target is ended.
        if (targetElem.isAncestorOf(currentElem)) {
            TreePath currentPath = currentElem.getVisibleTreePathToRoot();
            endAndPop(currentPath, targetElem);
        }
        else if (currentElem.isAncestorOf(targetElem)) {
            // There is nothing to "end" if we are farther away from the target than where we already are
            return;
        }
        else {
            FlatElemNode sharedAnc = currentElem.getSharedAncestor(targetElem);
            
            TreePath currentPath = currentElem.getTreePathToRoot();
            int currentPathLen = currentPath.getPathCount();
            TreePath targetPath = targetElem.getTreePathToRoot();
            int targetPathLen = targetPath.getPathCount();
            
            // There is no easy way to get a "child of sharedAnc" from the TreePath,
            // so we compute the child used to get to sharedAnc.
            FlatElemNode currentSharedAncChild = null;
            for (int i = 0; i < currentPathLen; i++) {
                if (currentPath.getPathComponent(i) == sharedAnc) {
                    // found shared ancestor, next element is the child
                    // of the shared ancestor which was used to get here.
                    currentSharedAncChild = (FlatElemNode)currentPath.getPathComponent(i + 1);
                    break;
                }
            }
            FlatElemNode targetSharedAncChild = null;
            for (int i = 0; i < targetPathLen; i++) {
                if (targetPath.getPathComponent(i) == sharedAnc) {
                    targetSharedAncChild = (FlatElemNode)targetPath.getPathComponent(i + 1);
                    break;
                }
            }
            
            // Figure out if we should end at the sharedAnc, or at
            // the child of the current path.
            
            FlatElemNode nodeToEnd = null;
            // Compares sibling order under the shared ancestor. A target on a later child closes
            // only the current branch; otherwise the shared ancestor itself is ended.
            if (sharedAnc.getIndex(targetSharedAncChild) > sharedAnc.getIndex(currentSharedAncChild)) {
                // We reached the Anc at some child of sharedAnc
                // then "found" the target on another child.
                // So end at sharedAnc's child.
                nodeToEnd = currentSharedAncChild;
            }
            else {
                // We could have been nested in the sharedAnc directly,just end
                // the sharedAnc in that case.
                nodeToEnd = sharedAnc;
            }
            
            // If it is hidden, continue traversing up until we find
            // a visible parent
            while (!nodeToEnd.isVisible()) {
                nodeToEnd = nodeToEnd.getParent();
            }
            
            // The visible path is used because only visible nodes are ever pushed, and nodeToEnd
            // was lifted to a visible node to match.
            currentPath = currentElem.getVisibleTreePathToRoot();
            endAndPop(currentPath, nodeToEnd);
            
        }
    }
    
    /**
     * Pops once per visible element, from the deepest upward, and stops after ending targetElem.
     * The stack and the path must stay in step.
     */
    protected void endAndPop(TreePath path, FlatElemNode targetElem) throws SAXException, IOException {
        int i = path.getPathCount() - 1;
        while (true) {
            // Go for the deepest content first
            FlatElemNode currentElem = (FlatElemNode)path.getPathComponent(i);
            // The pop comes before the end event, so handlers see the stack without the element
            // being ended.
            _stack.pop();
            _events.doEndElem(currentElem);
            if (currentElem == targetElem) {
                return;
            }
            i--;
        }
    }

}
