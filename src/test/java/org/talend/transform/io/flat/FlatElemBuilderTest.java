/*
 * Checks that building a configuration from an Avro schema validates the element tree, and that
 * the stop lists traced for the sample orders schema show how initiators and terminators are
 * derived. The first test goes through the reader factory's getConfiguration, and the second
 * builds the node tree directly with FlatElemBuilder and an empty error list.
 */
package org.talend.transform.io.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.apache.avro.Schema;
import org.junit.Test;
import org.talend.transform.runtime.common.MapConfigurationException;

public class FlatElemBuilderTest {

    /**
     * Field c is a union of two records that both start with X. The choice's initiator list
     * therefore gets two equal stops for different elements, and the stop list builder reports
     * these as ambiguous.
     */
    static final Schema AMBIGUOUS = FlatTests.schema("""
            {"type": "record", "name": "R", "fields": [{"name": "c", "type": [
              {"type": "record", "name": "A", "initiator": "X", "fields": [{"name": "a", "type": "string"}]},
              {"type": "record", "name": "B", "initiator": "X", "fields": [{"name": "b", "type": "string"}]}]}]}""");

    @Test
    public void getConfigurationChecksTheSchema() throws Exception {
        FlatSaxReaderFactory factory = FlatTests.factory(FlatTests.provider().getReaderFactoryClassName());
        assertTrue(factory.getConfiguration(FlatTests.settings(), FlatTests.orders()) instanceof FlatConfiguration);
        assertEquals("Elements /R/c/A and /R/c/B cannot be told apart by 'X'.", assertThrows(MapConfigurationException.class,
                () -> factory.getConfiguration(FlatTests.settings(), AMBIGUOUS)).getMessage());
        // With ignoreAmbiguousInitTerms set, the duplicate stop is dropped without an error, so
        // the same schema is accepted.
        assertTrue(factory.getConfiguration(FlatTests.settings("ignoreAmbiguousInitTerms=true"), AMBIGUOUS) instanceof FlatConfiguration);
        assertThrows(IllegalArgumentException.class,
                () -> factory.getConfiguration(FlatTests.settings("byteOrder=MIDDLE"), FlatTests.orders()));
        // Each error found is kept, and they are joined into one message: here one for the map
        // field and one for the string maxSize given as text.
        assertEquals("Element /R/m: a map is not flat data. Element /R/s: the property maxSize must be of type Integer.",
                assertThrows(MapConfigurationException.class, () -> factory.getConfiguration(FlatTests.settings(), FlatTests.schema("""
                        {"type": "record", "name": "R", "fields": [{"name": "m", "type": {"type": "map", "values": "string"}},
                          {"name": "s", "type": "string", "maxSize": "3"}]}"""))).getMessage());
    }

    @Test
    public void tracesEveryNodeWithItsStops() throws Exception {
        FlatConfiguration config = new FlatConfiguration().setNewLineType("LF");
        FlatElemNode root = new FlatElemBuilder(config, new ArrayList<>(), FlatTests.orders()).build();
        String trace = root.getRecordStopLists();
        // The root has no terminator and no parent, so its terminator list is end of file. It has
        // no initiator and is neither a choice nor a sequence, so its initiator list is any.
        assertTrue(trace, trace.startsWith("/Orders\n  terminator stops: [{end of file --> /Orders}]\n  initiator stops: [{any --> /Orders}]\n"));
        assertTrue(trace, trace.contains("/Orders/order\n  terminator stops: [{'\\n' (1) --> /Orders/order}]\n"));
        // qty has no terminator and no sibling after it, so its stops are copied from item's
        // terminator list and retyped as parent delegate. Each stop still names the element it
        // belongs to.
        assertTrue(trace, trace.contains("/Orders/order/item/qty\n  terminator stops: [{'I:' (2), parent delegate --> /Orders/order/item}, "
                + "{';C' (2), parent delegate --> /Orders/order/pay/Card}, {';K' (2), parent delegate --> /Orders/order/pay/Cash}]\n"));
        // pay is a choice, so its initiators gather those of Card and Cash.
        assertTrue(trace, trace.contains("/Orders/order/pay\n  terminator stops: [{'\\n' (1), parent delegate --> /Orders/order}]\n"
                + "  initiator stops: [{';C' (2) --> /Orders/order/pay/Card}, {';K' (2) --> /Orders/order/pay/Cash}]\n"));
    }
}
