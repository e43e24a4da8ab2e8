/*
 * Checks that ABTest.init ignores settings with an invalid field. After such calls no manager
 * exists, and ABTest.instance hands back a FallbackABTest whose variants are null. The JS bridge
 * then gives "{}".
 */
package com.cloud.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.abtest.ABTestManager;
import app.abtest.FallbackABTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ABTestInitTest {

    @Test
    public void illegalSettingCreatesNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // Each setting breaks exactly one field: appid 0, an empty app key, or server 0.
        ABTest.init(app, new ABTestSetting.Builder().setAppid(0).setAbServer(1).setAppKey("key").build(), null);
        ABTest.init(app, new ABTestSetting.Builder().setAppid(7).setAbServer(1).setAppKey("").build(), null);
        ABTest.init(app, new ABTestSetting.Builder().setAppid(7).setAbServer(0).setAppKey("key").build(), null);

        assertNull(ABTestManager.instance);
        ABTest ab = ABTest.instance(app);
        assertTrue(ab instanceof FallbackABTest);
        assertNull(ab.getVariant(1).getVariants());
        assertEquals("{}", new ABTestJsInterface(app).getVariants(1));
    }
}
