/*
 * Checks that LocalConfig keeps named stores apart from its default store. A value set in the
 * default store survives remove and clear on the named store "user". Removing one key there leaves
 * its other keys in place, and reading from a store never written returns null.
 */
package com.quaretix;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quaretix.mobile.config.LocalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalConfigTest {

    @Test
    public void aNamedStoreKeepsItsOwnValuesApartFromTheDefaultStore() {
        Context context = RuntimeEnvironment.getApplication();
        LocalConfig.setValue(context, "html_version", "1.0.0");
        LocalConfig.setValue(context, "user", "name", "zhang");
        LocalConfig.setValue(context, "user", "token", "t1");
        assertEquals("zhang", LocalConfig.getValue(context, "user", "name"));
        // Same key, different store name: nothing is shared, so the result is null.
        assertEquals(null, LocalConfig.getValue(context, "other", "name"));

        LocalConfig.remove(context, "user", "name");
        assertEquals(null, LocalConfig.getValue(context, "user", "name"));
        assertEquals("t1", LocalConfig.getValue(context, "user", "token"));

        LocalConfig.clear(context, "user");
        assertEquals(null, LocalConfig.getValue(context, "user", "token"));
        // clear on "user" empties that store only; "html_version" in the default store is
        // untouched.
        assertEquals("1.0.0", LocalConfig.getValue(context, "html_version"));
    }
}
