// Stand-in for the host runtime: the service a representation plug-in registers.
package org.talend.transform.io;

/**
 * Names a representation and the classes of its reader and writer factories.
 */
public interface RepSaxFactoryProvider {

    String getRepName();

    String getReaderFactoryClassName();

    String getWriterFactoryClassName();
}
