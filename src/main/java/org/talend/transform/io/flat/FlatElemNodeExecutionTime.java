package org.talend.transform.io.flat;

/**
 * Loop counters and sizes of an element that are altered during processing.
 *
 */
public class FlatElemNodeExecutionTime {

    /**
     * This is the current loop count for the element.
     */
    int _currentLoopCount;

    /**
     * This is the current size of the element.
     */
    int _currentSize;

    /**
     * Overrides the loop count; -1 means no override.
     */
    int _overrideLoopCount = -1;
}
