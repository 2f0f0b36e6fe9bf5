/*
 * Reads flat text and binary input through the flat reader and compares the resulting events,
 * returned as an XML string, with expected strings. The cases cover delimited and positional
 * layouts, each kind of source the reader accepts or refuses, errors with their offsets and
 * element paths, and loop counts and presence decided by expressions. PEOPLE is shared with the
 * writer test, which writes positional rows with it.
 */
package org.talend.transform.io.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.junit.Test;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.xml.sax.SAXException;

public class FlatSaxReaderTest {

    /**
     * These are the expected events for example/orders.txt, which the writer test also reads and
     * must write back unchanged.
     */
    static final String ORDERS = "<Orders><order><id>1</id><customer>Ann</customer><item><sku>A1</sku><qty>2</qty></item>"
            + "<item><sku>B7</sku><qty>1</qty></item><pay><Card><number>4111</number></Card></pay></order>"
            + "<order><id>2</id><customer>Bob|Co</customer><item><sku>C3</sku><qty>5</qty></item>"
            + "<pay><Cash><amount>12.50</amount></Cash></pay></order></Orders>";

    /**
     * Person rows end with a newline; name takes at most 6 chars, and age starts at column 8 with
     * 2 to 3 chars.
     */
    static final Schema PEOPLE = FlatTests.schema("""
            {"type": "record", "name": "People", "fields": [{"name": "person", "type": {"type": "array", "items":
              {"type": "record", "name": "Person", "terminator": "\\n", "fields": [
                {"name": "name", "type": "string", "maxSize": 6},
                {"name": "age", "type": "string", "column": 8, "maxSize": 3, "minSize": 2}]}}}]}""");

    @Test
    public void providerIsFoundUnderFlatAndMakesBothFactories() throws Exception {
        assertTrue(FlatTests.factory(FlatTests.provider().getReaderFactoryClassName()) instanceof SaxReaderFactory);
        assertTrue(FlatTests.factory(FlatTests.provider().getWriterFactoryClassName()) instanceof SaxWriterFactory);
    }

    @Test
    public void readsDelimitedFile() throws Exception {
        String input = new String(Files.readAllBytes(new File("example/orders.txt").toPath()));
        assertEquals(ORDERS, FlatTests.read(FlatTests.orders(), input, "numRowsSkip=1", "newLineType=LF"));
    }

    @Test
    public void readsPositionalFileTruncatedAndTrimmed() throws Exception {
        // In "Ann    042", name takes 6 chars with its padding kept, the space at offset 6 is
        // passed to reach column 8, and age reads 042 up to the CRLF.
        assertEquals("<People><person><name>Ann   </name><age>042</age></person></People>",
                FlatTests.read(PEOPLE, "Ann    042\r\n", "positional=true", "newLineType=CRLF"));
        // With trimInput the padding is dropped, so Ann and Bo come out bare and the space after 7
        // goes. Both rows end before age reaches its maxSize of 3, with truncatable set.
        assertEquals("<People><person><name>Ann</name><age>42</age></person><person><name>Bo</name><age>7</age></person></People>",
                FlatTests.read(PEOPLE, "Ann    42\nBo     7 \n", "positional=true", "newLineType=LF", "truncatable=true", "trimInput=true"));
    }

    @Test
    public void readsEverySourceKind() throws Exception {
        Schema schema = FlatTests.schema("""
                {"type": "record", "name": "R", "fields": [{"name": "v", "type": "string"}]}""");
        byte[] bytes = "d\u00e9j\u00e0".getBytes(StandardCharsets.UTF_8);
        String expected = "<R><v>d\u00e9j\u00e0</v></R>";
        File file = File.createTempFile("flat", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        // The same UTF-8 bytes come in as a stream, a file URI, a Reader, an InputStream, a byte
        // array and a ByteBuffer. Only the Reader needs no encoding setting.
        assertEquals(expected, FlatTests.read(schema, new StreamSource(new ByteArrayInputStream(bytes)), "encoding=UTF-8"));
        assertEquals(expected, FlatTests.read(schema, new StreamSource(file.toURI().toString()), "encoding=UTF-8"));
        assertEquals(expected, FlatTests.read(schema, new ObjectSource(new StringReader("d\u00e9j\u00e0"))));
        assertEquals(expected, FlatTests.read(schema, new ObjectSource(new ByteArrayInputStream(bytes)), "encoding=UTF-8"));
        assertEquals(expected, FlatTests.read(schema, new ObjectSource(bytes), "encoding=UTF-8"));
        assertEquals(expected, FlatTests.read(schema, new ObjectSource(ByteBuffer.wrap(bytes)), "encoding=UTF-8"));
        byte[] padded = ("|" + "d\u00e9j\u00e0" + "|").getBytes(StandardCharsets.UTF_8);
        // The view starts at position 1 and has the length of the text, so neither bar is read;
        // the view is also read-only.
        assertEquals(expected, FlatTests.read(schema, new ObjectSource(ByteBuffer.wrap(padded, 1, bytes.length).asReadOnlyBuffer()), "encoding=UTF-8"));
        // binaryPhysicalEncoding turns each byte into one char, so the two UTF-8 bytes of each
        // accented letter show as two chars.
        assertEquals("<R><v>d\u00c3\u00a9j\u00c3\u00a0</v></R>", FlatTests.read(schema, new ObjectSource(bytes), "binaryPhysicalEncoding=true"));
        // A DOMSource is refused with the UnsupportedSource message naming its class, and an
        // ObjectSource holding an Integer is refused as well.
        assertEquals(Messages.getMessage("FlatSaxReader.UnsupportedSource", DOMSource.class.getName()),
                assertThrows(SAXException.class, () -> FlatTests.read(schema, new DOMSource())).getMessage());
        assertThrows(SAXException.class, () -> FlatTests.read(schema, new ObjectSource(42)));
    }

    @Test
    public void reportsErrorsWithOffsetAndPath() throws Exception {
        Schema orders = FlatTests.orders();
        Schema record = FlatTests.schema("""
                {"type": "record", "name": "R", "initiator": "R:", "fields": [{"name": "v", "type": "string", "terminator": ";"}]}""");
        // "X:1;" fails at offset 0, where the root initiator R: is expected.
        assertError(801, "/R", 0, record, "X:1;");
        // The error for customer is raised at offset 9, the end of the nine-char input.
        assertError(802, "/Orders/order/customer", 9, orders, "1|Ann;C1\n");
        // At offset 6, ;X matches neither pay initiator, ;C or ;K, so pay fails there.
        assertError(803, "/Orders/order/pay", 6, orders, "1|Ann|;X1\n");
        // age starts at offset 7 and finds only 4, then meets the newline at offset 8, one char
        // short of minSize 2.
        assertError(804, "/People/person/age", 8, PEOPLE, "Ann    4\n", "positional=true", "truncatable=true");
        // After "R:1;" the root is complete, and the leftover "more" at offset 4 is not the end of
        // file that its terminator list expects.
        assertError(805, "/R", 4, record, "R:1;more");
    }

    /**
     * Checks the error number, the path and the offset, and that the message begins with the
     * offset in decimal, followed by its 0x form.
     */
    private static void assertError(int errorNum, String path, long offset, Schema schema, String input, String... settings) {
        FlatSaxReaderException e = assertThrows(FlatSaxReaderException.class, () -> FlatTests.read(schema, input, settings));
        assertEquals(errorNum, e.getErrorNum());
        assertEquals(path, e.getIdentifyingPath());
        assertEquals(offset, e.getOffset());
        assertTrue(e.getMessage(), e.getMessage().startsWith("Offset " + offset + " (0x"));
    }

    @Test
    public void readsLoopCountAndPresenceByExpression() throws Exception {
        Schema schema = FlatTests.schema("""
                {"type": "record", "name": "Msgs", "fields": [{"name": "msg", "type": {"type": "array", "items":
                  {"type": "record", "name": "Msg", "terminator": "\\n", "fields": [
                    {"name": "type", "type": "string", "maxSize": 1},
                    {"name": "count", "type": "string", "maxSize": 1},
                    {"name": "item", "type": {"type": "array", "items": "string"}, "maxSize": 2, "loopCountExpr": "/Msgs/msg/count"},
                    {"name": "extra", "type": ["null", {"type": "record", "name": "Extra", "fields": [
                      {"name": "code", "type": "string", "maxSize": 3}]}], "isPresentExpr": "/Msgs/msg/type=X"}]}}}]}""");
        // In "X2aabbZZZ", count 2 reads two items of maxSize 2, and type X makes Extra present
        // with ZZZ. In "N3ccddee", count 3 reads three items and Extra is absent.
        assertEquals("<Msgs><msg><type>X</type><count>2</count><item>aa</item><item>bb</item><extra><code>ZZZ</code></extra></msg>"
                + "<msg><type>N</type><count>3</count><item>cc</item><item>dd</item><item>ee</item></msg></Msgs>",
                FlatTests.read(schema, "X2aabbZZZ\nN3ccddee\n", "positional=true", "newLineType=LF"));
    }
}
