package org.talend.transform.io.flat;

import java.util.Map;

/**
 * Evaluates the expressions of a FlatElemNode during reading. Every call may fail with
 * FlatSaxReaderException, which carries the reader offset.
 */
public interface FlatExprInterpreter {
    
	/**
     * Evaluate the loop count expression for the element.
     */
    int evalLoopCount(FlatElemNode elemNode) throws FlatSaxReaderException;

    /**
     * Evaluate the offset expression for the element.
     */
    int evalOffset(FlatElemNode elemNode) throws FlatSaxReaderException;

    /**
     * Evaluate the length expression for the element.
     */
    int evalLength(FlatElemNode elemNode) throws FlatSaxReaderException;

    /**
     * Evaluate whether the element is present.
     */
    boolean evalIsPresent(FlatElemNode elemNode) throws FlatSaxReaderException;

    /**
     * Record a value for the element.
     */
    void recordValue(FlatElemNode elemNode, int expr, String value) throws FlatSaxReaderException;

    /**
     * Evaluate the util expression for the element.
     */
    void evalUtilExpression(FlatElemNode elemNode) throws FlatSaxReaderException;

    Map<String, Object> getVariableValues();

    void setVariableValues(Map<String, Object> variableValues);
}
