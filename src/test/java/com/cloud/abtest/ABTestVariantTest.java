/*
 * Tests reading typed values from an ABTestVariant whose info is a fixed JSON object. It covers
 * the generic getVariant and the string and boolean readers, including their defaults.
 */
package com.cloud.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cloud.galileo.GalileoVariantKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ABTestVariantTest {

    private final ABTestVariant variant = new ABTestVariant(1, 2, 3,
            new JSONObject("{\"count\":3,\"ratio\":3.5,\"title\":\"hello\",\"on\":true}"));

    public ABTestVariantTest() throws Exception {
    }

    @Test
    public void getVariantConvertsThroughTheStringForm() {
        assertEquals(Integer.valueOf(3), variant.getVariant("count", Integer.class, 7));
        // "ratio" holds 3.5, which does not convert to an Integer, so the default 7 is returned.
        assertEquals(Integer.valueOf(7), variant.getVariant("ratio", Integer.class, 7));
        assertEquals(Integer.valueOf(7), variant.getVariant("missing", Integer.class, 7));
        // A variant built without info also falls back to the default.
        assertEquals(Integer.valueOf(7), new ABTestVariant().getVariant("count", Integer.class, 7));
    }

    @Test
    public void kotlinReadersGiveStringsAndBooleans() {
        assertEquals("hello", GalileoVariantKt.getStringVariant(variant, "title", ""));
        assertEquals("x", GalileoVariantKt.getStringVariant(variant, "missing", "x"));
        assertTrue(GalileoVariantKt.getBooleanVariant(variant, "on", false));
        assertFalse(GalileoVariantKt.getBooleanVariant(variant, "missing", false));
    }
}
