package org.talend.transform.io.flat;

import java.util.List;

/**
 * Builds the stop lists of an element tree: first what may start each element, bottom-up, then
 * what ends its content, top-down.
 */
public class StopListBuilder {

    private final List<FlatElemBuilderError> _errors;

    private final boolean _ignoreAmbiguousInitTerms;

    /**
     * Replaces '\n' in the stop strings.
     */
    private final String _newLine;

    public StopListBuilder(FlatConfiguration config, List<FlatElemBuilderError> errors) {
        _errors = errors;
        _ignoreAmbiguousInitTerms = config.isIgnoreAmbiguousInitTerms();
        _newLine = config.getNewLineOrDefault();
    }

    /**
     * Builds the initiator and terminator stop lists of every node below root.
     */
    public void build(FlatElemNode root) {
        buildInitiators(root);
        buildTerminators(root);
    }

    /**
     * The node's initiator, or its expression, or what may start its first children, or any.
     */
    private void buildInitiators(FlatElemNode node) {
        for (int i = 0; i < node.getChildCount(); i++)
            buildInitiators(node.getChildAt(i));
        StopList list = new StopList(node);
        boolean any = false;
        if (node.hasIsPresentExpr()) {
            add(list, node, node._isPresentExprAsText, null, StopElem.SE_EXPR);
        } else if (node._initiator != null) {
            add(list, node, node._initiator.replace("\n", _newLine), node._initiator, StopElem.SE_ELEM_SPECIFIED);
        } else if (node._groupType == FlatElemNode.GROUP_CHOICE || node._groupType == FlatElemNode.GROUP_SEQUENCE) {
            for (int i = 0; i < node.getChildCount() && !any; i++) {
                FlatElemNode child = node.getChildAt(i);
                any = child._stopListInitiator.hasAny();
                addAll(list, child._stopListInitiator, -1);
                if (node._groupType == FlatElemNode.GROUP_SEQUENCE && child._occurMinTimes > 0)
                    break;
            }
        } else {
            any = true;
        }
        if (any) {
            list = new StopList(node);
            add(list, node, null, null, StopElem.SE_ANY);
        }
        node._stopListInitiator = list;
    }

    /**
     * The node's terminator, else what may follow it.
     */
    private void buildTerminators(FlatElemNode node) {
        if (node._terminator != null) {
            node._stopListTerminator = new StopList(node);
            add(node._stopListTerminator, node, node._terminator.replace("\n", _newLine), node._terminator,
                    StopElem.SE_ELEM_SPECIFIED);
        } else {
            node._stopListTerminator = following(node);
        }
        for (int i = 0; i < node.getChildCount(); i++)
            buildTerminators(node.getChildAt(i));
    }

    /**
     * What may follow the node: its own initiator when it repeats, the next siblings' initiators up
     * to a mandatory one, then the parent's stops as SE_PARENT_DELEGATE, and SE_EOF after the root.
     */
    public StopList following(FlatElemNode node) {
        StopList list = new StopList(node);
        if (node._occurMaxTimes != 1 && !node._stopListInitiator.hasAny())
            addAll(list, node._stopListInitiator, -1);
        FlatElemNode parent = node.getParent();
        if (parent == null) {
            add(list, node, null, null, StopElem.SE_EOF);
            return list;
        }
        if (parent._groupType == FlatElemNode.GROUP_SEQUENCE) {
            for (int i = parent.getIndex(node) + 1; i < parent.getChildCount(); i++) {
                FlatElemNode sibling = parent.getChildAt(i);
                boolean any = sibling._stopListInitiator.hasAny();
                if (!any)
                    addAll(list, sibling._stopListInitiator, -1);
                if (sibling._occurMinTimes > 0) {
                    if (!any)
                        return list;
                    break;
                }
            }
        }
        addAll(list, parent._stopListTerminator, StopElem.SE_PARENT_DELEGATE);
        return list;
    }

    private void add(StopList list, FlatElemNode delimElem, String stopString, String origStopString, int type) {
        StopElem se = new StopElem(list, delimElem, stopString, origStopString, type);
        se._minCount = -1;
        se._maxCount = -1;
        add(list, se);
    }

    /**
     * Copies the stops of from, as the given type unless it is -1 or the stop is an expression or the
     * end of file.
     */
    private void addAll(StopList list, StopList from, int type) {
        for (StopElem se : from._stopElems) {
            StopElem copy = se.copyTo(list);
            if (type != -1 && se._type != StopElem.SE_EXPR && se._type != StopElem.SE_EOF)
                copy._type = type;
            add(list, copy);
        }
    }

    /**
     * Adds the stop unless the list holds one like it; one like it for another element is ambiguous.
     */
    private void add(StopList list, StopElem se) {
        for (StopElem other : list._stopElems) {
            if (other.stopContentEqualsNoCounts(se)) {
                if (other._delimElem != se._delimElem && !_ignoreAmbiguousInitTerms)
                    _errors.add(new FlatElemBuilderError(Messages.getMessage("FlatElemBuilder.AmbiguousStop",
                            other._delimElem, se._delimElem, StopListPrintUtils.escapeForPrint(String.valueOf(se._stopString)))));
                return;
            }
        }
        se._stopStringCompareLength = se._stopString == null ? 0 : se._stopString.length();
        list._stopElems.add(se);
    }

    /**
     * Prints the node and every node below it with their terminator and initiator stops.
     */
    public static void traceStopListsString(StringBuffer sb, FlatElemNode node) {
        sb.append(Messages.getMessage("StopListBuilder.Trace", node, node._stopListTerminator, node._stopListInitiator));
        for (int i = 0; i < node.getChildCount(); i++)
            traceStopListsString(sb, node.getChildAt(i));
    }
}
