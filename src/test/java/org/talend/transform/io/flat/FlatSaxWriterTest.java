/*
 * Writes events, given as XML strings, through the flat writer and compares the bytes with the
 * expected output. Several cases first read input with the flat reader and feed those events back,
 * so reader and writer must agree under the same settings. Other cases cover delimited output with
 * a header, a header that can't be built, positional padding, and binary numbers in both byte
 * orders.
 */
package org.talend.transform.io.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.apache.avro.Schema;
import org.junit.Test;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxWriterException;

public class FlatSaxWriterTest {

    @Test
    public void writesTheReadFileBack() throws Exception {
        String file = new String(Files.readAllBytes(new File("example/orders.txt").toPath()));
        // This is the same schema with item marked not visible; the round trip must still give the
        // file back.
        Schema hiddenItems = FlatTests.schema(Files.readString(new File("example/orders.avsc").toPath())
                .replace("\"name\": \"item\",", "\"name\": \"item\", \"visible\": false,"));
        for (Schema schema : new Schema[] { FlatTests.orders(), hiddenItems }) {
            String events = FlatTests.read(schema, file, "numRowsSkip=1", "newLineType=LF");
            // Reading skipped the header line with numRowsSkip=1, so the output is compared with
            // the file after its first newline.
            assertEquals(file.substring(file.indexOf('\n') + 1), new String(FlatTests.write(schema, events, "newLineType=LF")));
        }
    }

    @Test
    public void writesDelimitedRowsWithAHeader() throws Exception {
        Schema schema = FlatTests.schema("""
                {"type": "record", "name": "Contacts", "fields": [{"name": "person", "type": {"type": "array", "items":
                  {"type": "record", "name": "Person", "fields": [{"name": "name", "type": "string", "maxSize": 4},
                    {"name": "phone", "type": {"type": "array", "minOccurs": 2, "maxOccurs": 2, "items":
                      {"type": "record", "name": "Phone", "fields": [{"name": "num", "type": "string"}]}}}]}}}]}""");
        String events = "<Contacts><person><name>Ann</name><phone><num>1</num></phone><phone><num>2</num></phone></person>"
                + "<person><name>Bob</name><phone><num>3</num></phone></person></Contacts>";
        String[] settings = { "outputAsDelimited=true", "outputDelimiter=;", "outputDelimitedHeader=true", "newLineType=LF",
                "padOccurs=true", "padOutputAsDelimited=true" };
        // The header uses the leaf names, and name is padded to maxSize 4. padOccurs gives Bob's
        // missing second phone an empty field, which leaves the trailing semicolon.
        assertEquals("name;num;num\nAnn ;1;2\nBob ;3;\n", new String(FlatTests.write(schema, events, settings)));
        // This replaces padOccurs: the header names now carry the path and occurrence, and without
        // padding Bob's row ends after 3.
        settings[4] = "outputDelimitedHeaderUsePathNames=true";
        assertEquals("name;phone_1_num;phone_2_num\nAnn ;1;2\nBob ;3\n", new String(FlatTests.write(schema, events, settings)));
    }

    @Test
    public void refusesTheHeaderOfAnUnboundedArray() {
        Schema schema = FlatTests.schema("""
                {"type": "record", "name": "R", "fields": [{"name": "row", "type": {"type": "array", "items":
                  {"type": "record", "name": "Row", "fields": [{"name": "v", "type": {"type": "array", "items": "string"}}]}}}]}""");
        // v has no maxOccurs, so no header can say how many columns it takes.
        assertEquals("Error 818: No header can be written for the unbounded array /Row/v.", assertThrows(SaxWriterException.class,
                () -> FlatTests.write(schema, "<R><row><v>1</v></row></R>", "outputAsDelimited=true", "outputDelimitedHeader=true"))
                .getMessage());
    }

    @Test
    public void padsPositionalValuesToTheirColumnsAndSizes() throws Exception {
        // Ann is padded to 6 chars, one space reaches column 8, and 42 is padded to maxSize 3.
        // Bobby gets one pad char and 7 gets two, and each row ends with CRLF.
        assertEquals("Ann    42 \r\nBobby  7  \r\n", new String(FlatTests.write(FlatSaxReaderTest.PEOPLE,
                "<People><person><name>Ann</name><age>42</age></person><person><name>Bobby</name><age>7</age></person></People>",
                "positional=true", "newLineType=CRLF")));
    }

    @Test
    public void readsAndWritesBinaryNumbersInBothByteOrders() throws Exception {
        Schema schema = FlatTests.schema("""
                {"type": "record", "name": "Amounts", "fields": [
                  {"name": "small", "type": "int", "maxSize": 2, "dataFormat": "binary"},
                  {"name": "large", "type": "long", "maxSize": 4, "dataFormat": "binary"},
                  {"name": "price", "type": "string", "maxSize": 4, "decimalPositions": 2}]}""");
        for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
            // The ten bytes are a 2-byte short for small, a 4-byte int for large, and a 4-byte int
            // 12345 that decimalPositions 2 reads as 123.45.
            byte[] file = ByteBuffer.allocate(10).order(order).putShort((short) -2).putInt(70000).putInt(12345).array();
            // byteOrder takes the ByteOrder name, BIG_ENDIAN or LITTLE_ENDIAN; the builder test
            // shows that an unknown name such as MIDDLE is refused.
            String[] settings = { "binaryPhysicalEncoding=true", "binaryEncodeDecimals=true", "byteOrder=" + order };
            String events = FlatTests.read(schema, new ObjectSource(file), settings);
            assertEquals("<Amounts><small>-2</small><large>70000</large><price>123.45</price></Amounts>", events);
            // Writing the events back must rebuild the same ten bytes in each order.
            assertArrayEquals(file, FlatTests.write(schema, events, settings));
        }
    }
}
