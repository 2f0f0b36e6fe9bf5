/*
 * Turns a flat element IO configuration into a FlatConfiguration and makes readers from it.
 * getConfiguration copies every representation setting, converts the byte order text and attaches
 * a parse tree cache built from the schema. It then runs the element builder against the schema so
 * that configuration errors surface before any reader exists. getReader expects the configuration
 * returned by getConfiguration, and it takes the expression interpreter from the execution
 * properties.
 */
package org.talend.transform.io.flat;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.cache.ParseTreeCacheFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.runtime.common.MapConfigurationException;

public class FlatSaxReaderFactory implements SaxReaderFactory {

	protected FlatRepConfig getFlatRepConfig(ElementIOConfig elemIOConfig) {
		return (FlatRepConfig) elemIOConfig.getRepConfig();
	}

	/**
	 * Maps an ElementIOConfig into a FlatConfiguration and checks that the schema can be built with it.
	 * 
	 * @throws MapConfigurationException
	 *             if building the elements from the schema reports errors.
	 */
	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
		// The representation config must be a FlatRepConfig, otherwise the cast throws
		// ClassCastException.
		FlatRepConfig repConfig = (FlatRepConfig) elemIOConfig.getRepConfig();
		FlatConfiguration config = new FlatConfiguration().setEncoding(repConfig.getEncoding())
				.setBinaryEncodeDecimals(repConfig.getBinaryEncodeDecimals())
				.setBinaryPhysicalEncoding(repConfig.getBinaryPhysicalEncoding())
				.setIgnoreAmbiguousInitTerms(repConfig.getIgnoreAmbiguousInitTerms())
				.setNumRowsSkip(repConfig.getNumRowsSkip()).setTruncatable(repConfig.getTruncatable())
				.setNewLineType(repConfig.getNewLineType()).setUserSpecifiedNewLine(repConfig.getUserSpecifiedNewLine())
				.setPositional(repConfig.getPositional()).setPadOccurs(repConfig.getPadOccurs())
				.setTrimInput(repConfig.isTrimInput())
				.setOutputDelimitedHeaderUsePathNames(repConfig.getOutputDelimitedHeaderUsePathNames())
				.setOutputDelimitedHeader(repConfig.getOutputDelimitedHeader())
				.setPadOutputAsDelimited(repConfig.getPadOutputAsDelimited())
				.setOutputDelimiter(repConfig.getOutputDelimiter())
				.setOutputAsDelimited(repConfig.getOutputAsDelimited())
				.setByteOrder(getByteOrder(repConfig.getByteOrder())).setParseTreeCache(createParseTreeCache(schema));

		// The builder adds problems to this list instead of throwing, so every error is gathered
		// in one pass.
		List<FlatElemBuilderError> buildErrors = new ArrayList<>();
		new FlatElemBuilder(config, buildErrors, schema).build();
		String errorMessage = null;

		// All error texts are joined with single spaces into one message. For example, errors "x"
		// and "y" give "x y".
		for (FlatElemBuilderError ebError : buildErrors) {
			errorMessage = errorMessage == null ? String.valueOf(ebError.getErrorText())
					: errorMessage + " " + ebError.getErrorText();
		}

		// Any build error at all rejects the whole configuration.
		if (errorMessage != null) {
			throw new MapConfigurationException(errorMessage);
		}
		return config;
	}

	protected ParseTreeCache createParseTreeCache(Schema schema) {
		ParseTreeCacheFactory factory = new ParseTreeCacheFactory();
		return factory.createCache(schema);
	}

	/**
	 * The match uses ByteOrder.toString, which gives "BIG_ENDIAN" or "LITTLE_ENDIAN". Any other
	 * text, null included, throws IllegalArgumentException.
	 */
	public ByteOrder getByteOrder(String order) {
		if (ByteOrder.BIG_ENDIAN.toString().equals(order))
			return ByteOrder.BIG_ENDIAN;
		if (ByteOrder.LITTLE_ENDIAN.toString().equals(order))
			return ByteOrder.LITTLE_ENDIAN;
		throw new IllegalArgumentException(String.format("'%s' is not a valid byte order", order));
	}

	@Override
	public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
		// The interpreter is looked up under the FlatExprInterpreter interface's class name. A
		// missing entry passes null to the reader.
		return new FlatSaxReader(schema, (FlatConfiguration) config).setXmlNamespace("urn:valtano:rep:flat").setXmlNamespacePrefix("FLAT")
				.setExprInterpreter((FlatExprInterpreter) executionProperties.get(FlatExprInterpreter.class.getName()));
	}
}
