// Stand-in for the host runtime's expression interpreter, with a tiny language of its own.
package org.talend.transform.io.host;

import java.util.HashMap;
import java.util.Map;

import org.talend.transform.io.flat.FlatElemNode;
import org.talend.transform.io.flat.FlatExprInterpreter;

/**
 * An expression is an identifying path, meaning the value last recorded there, or path=text, true
 * when that value equals the text. A util expression path=text records the text at the path.
 */
public class PathExprInterpreter implements FlatExprInterpreter {

    private Map<String, Object> _variableValues = new HashMap<>();

    private String value(String path) {
        return String.valueOf(_variableValues.get(path)).trim();
    }

    @Override
    public int evalLoopCount(FlatElemNode elemNode) {
        return Integer.parseInt(value(elemNode._loopCountExprAsText));
    }

    @Override
    public int evalOffset(FlatElemNode elemNode) {
        return Integer.parseInt(value(elemNode._offsetExprAsText));
    }

    @Override
    public int evalLength(FlatElemNode elemNode) {
        return Integer.parseInt(value(elemNode._lengthExprAsText));
    }

    @Override
    public boolean evalIsPresent(FlatElemNode elemNode) {
        String[] expr = elemNode._isPresentExprAsText.split("=", 2);
        return expr.length == 2 ? value(expr[0]).equals(expr[1]) : Boolean.parseBoolean(value(expr[0]));
    }

    @Override
    public void recordValue(FlatElemNode elemNode, int expr, String value) {
        _variableValues.put(elemNode._identifyingPath, value);
    }

    @Override
    public void evalUtilExpression(FlatElemNode elemNode) {
        String[] expr = elemNode._utilExprAsText.split("=", 2);
        _variableValues.put(expr[0], expr[1]);
    }

    @Override
    public Map<String, Object> getVariableValues() {
        return _variableValues;
    }

    @Override
    public void setVariableValues(Map<String, Object> variableValues) {
        _variableValues = variableValues;
    }
}
