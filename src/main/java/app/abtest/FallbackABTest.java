/*
 * An ABTest whose variant lookup only logs an error and returns a new, no-argument ABTestVariant.
 */
package app.abtest;

import android.util.Log;

import com.cloud.abtest.ABTest;
import com.cloud.abtest.ABTestVariant;

public class FallbackABTest extends ABTest {

    public FallbackABTest() {
        super(null, null, null);
    }

    @Override
    public ABTestVariant getVariant(long uid) {
        Log.e("ABTest", "ABTest init method not called");
        // The same uid gets an equal-looking empty variant on every call.
        return new ABTestVariant();
    }
}
