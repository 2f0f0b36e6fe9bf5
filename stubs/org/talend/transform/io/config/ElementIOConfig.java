// Stand-in for the host runtime: the settings of one input or output.
package org.talend.transform.io.config;

/**
 * Holds the representation's own settings.
 */
public class ElementIOConfig {

    private final Object _repConfig;

    public ElementIOConfig(Object repConfig) {
        _repConfig = repConfig;
    }

    public Object getRepConfig() {
        return _repConfig;
    }
}
