package org.talend.transform.io.flat;

/**
 * A problem found while building the elements from a schema.
 */
public class FlatElemBuilderError {

    private final String _errorText;

    public FlatElemBuilderError(String errorText) {
        _errorText = errorText;
    }

    public String getErrorText() {
        return _errorText;
    }
}
