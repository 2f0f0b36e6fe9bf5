/*
 * Test helpers that drive the Flat plug-in end to end: read turns flat text into a string of
 * element tags and text, and write turns such a string back into the bytes of a flat file. Both
 * look up the provider, make the factory from its class name, build a configuration from key=value
 * settings and the schema, then get a reader or writer from that configuration. Each call builds
 * all of this anew, so no state is carried from one call to the next.
 */
package org.talend.transform.io.flat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.io.host.PathExprInterpreter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs the plug-in as the host does: the provider found by ServiceLoader, the factories made from
 * the class names it gives. Events are written as plain XML of local names, e.g. "<a><b>1</b></a>".
 */
final class FlatTests {

    /**
     * Takes the first registered provider whose getRepName is "Flat"; if none is registered,
     * orElseThrow throws NoSuchElementException.
     */
    static RepSaxFactoryProvider provider() {
        return ServiceLoader.load(RepSaxFactoryProvider.class).stream().map(ServiceLoader.Provider::get)
                .filter(p -> "Flat".equals(p.getRepName())).findFirst().orElseThrow();
    }

    /**
     * The cast is unchecked, so a class of the wrong type fails with ClassCastException where the
     * caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    static <T> T factory(String className) throws Exception {
        return (T) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    static Schema schema(String json) {
        return new Schema.Parser().parse(json);
    }

    /**
     * The path is resolved against the working directory, so tests must run from the project root.
     */
    static Schema orders() throws Exception {
        return new Schema.Parser().parse(new File("example/orders.avsc"));
    }

    /**
     * Each argument is split at its first '=' only, so "outputDelimiter=a=b" sets outputDelimiter
     * to "a=b" and "x=" sets x to the empty string. An argument without '=' throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    static ElementIOConfig settings(String... keyValues) {
        Properties props = new Properties();
        for (String keyValue : keyValues)
            props.setProperty(keyValue.split("=", 2)[0], keyValue.split("=", 2)[1]);
        return new ElementIOConfig(new FlatRepConfig(props));
    }

    static String read(Schema schema, String input, String... settings) throws Exception {
        return read(schema, new StreamSource(new StringReader(input)), settings);
    }

    static String read(Schema schema, Source input, String... settings) throws Exception {
        SaxReaderFactory factory = factory(provider().getReaderFactoryClassName());
        // A fresh PathExprInterpreter is passed under the FlatExprInterpreter class name for each
        // read, so values it records do not leak between tests.
        SaxReader reader = factory.getReader(factory.getConfiguration(settings(settings), schema), schema,
                Map.of(FlatExprInterpreter.class.getName(), new PathExprInterpreter()));
        StringBuilder events = new StringBuilder();
        // Only element starts, element ends and character data are recorded. Attributes,
        // namespaces and ignorable whitespace are dropped, and text is appended exactly as
        // delivered, split across calls or not.
        reader.setContentHandler(new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                events.append('<').append(localName).append('>');
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                events.append("</").append(localName).append('>');
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                events.append(ch, start, length);
            }
        });
        reader.parse(input);
        return events.toString();
    }

    /**
     * Parses the events string as XML and feeds it to the writer, returning the bytes the writer
     * produced.
     */
    static byte[] write(Schema schema, String events, String... settings) throws Exception {
        SaxWriterFactory factory = factory(provider().getWriterFactoryClassName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Without namespace awareness the parser may pass an empty localName, and the writer would
        // then see elements with no usable name.
        parserFactory.setNamespaceAware(true);
        XMLReader parser = parserFactory.newSAXParser().getXMLReader();
        // The writer gets an empty execution-property map, so unlike read no expression
        // interpreter is supplied.
        parser.setContentHandler(factory.getWriter(factory.getConfiguration(settings(settings), schema), schema,
                new StreamResult(out), Map.of()));
        parser.parse(new InputSource(new StringReader(events)));
        return out.toByteArray();
    }
}
