/*
 * Registers the "Flat" representation under that name and gives its reader and writer factories as
 * class-name strings.
 */
package org.talend.transform.io.flat;

import org.talend.transform.io.RepSaxFactoryProvider;

public class FlatSaxFactoryProvider implements RepSaxFactoryProvider {

	@Override
	public String getRepName() {
		return "Flat";
	}

	@Override
	public String getReaderFactoryClassName() {
		return FlatSaxReaderFactory.class.getName();
	}

	@Override
	public String getWriterFactoryClassName() {
		return FlatSaxWriterFactory.class.getName();
	}
}
