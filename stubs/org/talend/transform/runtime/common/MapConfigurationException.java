// Stand-in for the host runtime: a configuration that can't be mapped.
package org.talend.transform.runtime.common;

/**
 * Unchecked; the message says what is wrong.
 */
public class MapConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MapConfigurationException(String message) {
        super(message);
    }
}
