// Stand-in for the host runtime: marks a representation's own configuration.
package org.talend.transform.io;

/**
 * The configuration a factory maps from an ElementIOConfig.
 */
public interface RepConfiguration {
}
