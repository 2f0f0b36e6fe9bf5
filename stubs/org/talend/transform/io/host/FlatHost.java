// Stand-in for the host runtime: the part of the host that loads the Flat plug-in and runs it.
package org.talend.transform.io.host;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.io.flat.FlatExprInterpreter;
import org.xml.sax.XMLReader;

/**
 * read SCHEMA.avsc INPUT [key=value...] prints the reader's events as XML; write SCHEMA.avsc
 * INPUT.xml [key=value...] feeds the XML to the writer and prints the flat file.
 */
public class FlatHost {

    public static void main(String[] args) throws Exception {
        Schema schema = new Schema.Parser().parse(new File(args[1]));
        Properties settings = new Properties();
        for (int i = 3; i < args.length; i++)
            settings.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        RepSaxFactoryProvider provider = ServiceLoader.load(RepSaxFactoryProvider.class).stream()
                .map(ServiceLoader.Provider::get).filter(p -> "Flat".equals(p.getRepName())).findFirst().orElseThrow();
        ElementIOConfig ioConfig = new ElementIOConfig(new FlatRepConfig(settings));
        if ("read".equals(args[0])) {
            SaxReaderFactory factory = (SaxReaderFactory) Class.forName(provider.getReaderFactoryClassName())
                    .getDeclaredConstructor().newInstance();
            RepConfiguration config = factory.getConfiguration(ioConfig, schema);
            TransformerHandler out = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            out.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            out.setResult(new StreamResult(System.out));
            var reader = factory.getReader(config, schema,
                    Map.of(FlatExprInterpreter.class.getName(), new PathExprInterpreter()));
            reader.setContentHandler(out);
            reader.parse(new StreamSource(new File(args[2])));
            System.out.println();
        } else {
            SaxWriterFactory factory = (SaxWriterFactory) Class.forName(provider.getWriterFactoryClassName())
                    .getDeclaredConstructor().newInstance();
            RepConfiguration config = factory.getConfiguration(ioConfig, schema);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XMLReader parser = parserFactory.newSAXParser().getXMLReader();
            parser.setContentHandler(factory.getWriter(config, schema, new StreamResult(System.out), Map.of()));
            parser.parse(new File(args[2]).toURI().toString());
        }
    }
}
