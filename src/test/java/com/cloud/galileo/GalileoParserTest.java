/*
 * Tests GalileoParser on a string of target variables. Null, blank or non-array input gives null.
 * Entries are keyed by layer id.
 */
package com.cloud.galileo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalileoParserTest {

    @Test
    public void blankOrBadJsonGivesNull() {
        assertNull(GalileoParser.INSTANCE.parser(null));
        assertNull(GalileoParser.INSTANCE.parser("  "));
        // A single object instead of an array yields null.
        assertNull(GalileoParser.INSTANCE.parser("{\"layer_id\":1}"));
    }

    @Test
    public void repeatedLayerKeepsTheLaterEntry() {
        // Both entries use layer 5, so the map keeps one entry, the later one with id 20 and info
        // k "b".
        GalileoAbData data = GalileoParser.INSTANCE.parser(
                "[{\"exp_id\":1,\"layer_id\":5,\"id\":10,\"info\":{\"k\":\"a\"}},"
                        + "{\"exp_id\":2,\"layer_id\":5,\"id\":20,\"info\":{\"k\":\"b\"}}]");
        Map<Long, GalileoAbData.TargetVars> layers = data.getData().getTargetVarsMap();
        assertEquals(1, layers.size());
        assertEquals(20, layers.get(5L).getId());
        assertEquals("b", layers.get(5L).getInfo().optString("k"));
    }
}
