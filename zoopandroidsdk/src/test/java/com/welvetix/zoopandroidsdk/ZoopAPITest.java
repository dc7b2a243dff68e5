/*
 * Tests ZoopAPI start-up under Robolectric. check() must fail until initialize() has run.
 * basicInitialize() must keep the first client id it stores and write a single device log row,
 * however often it is called. Both tests read back through the process-wide APIParameters and
 * ZoopAPIDBOpenHelper instances, so what one call writes is what the next call sees.
 */
package com.welvetix.zoopandroidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;


import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ZoopAPIDBOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoopAPITest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkPassesOnlyAfterInitialize() throws Exception {
        // The flag is static and may still be true from an earlier test in the same run, so it is
        // forced off before check() is called.
        ZoopAPI.initialized = false;
        try {
            ZoopAPI.check();
            fail("check() before initialize must throw");
        } catch (Exception expected) {
            assertEquals("ZoopAPI not properly initialized", expected.getMessage());
        }
        ZoopAPI.initialize(app);
        ZoopAPI.check();
        assertTrue(ZoopAPI.getVersion().contains("_b75_"));
    }

    @Test
    public void basicInitializeKeepsTheFirstClientIdAndLogsTheDeviceOnce() throws Exception {
        ZoopAPI.basicInitialize(app, (byte) 3);
        Long clientId = APIParameters.getInstance().getLongParameter("clientId");
        assertNotNull(clientId);
        // The byte passed to basicInitialize sits in the top byte of the 64-bit id; shifting right
        // by 56 leaves only that byte, here 3.
        assertEquals(3L, clientId >> 56);
        // A second call with 5 must not replace the id, so the stored value still carries 3 in its
        // top byte.
        ZoopAPI.basicInitialize(app, (byte) 5);
        assertEquals(clientId, APIParameters.getInstance().getLongParameter("clientId"));
        // This counts the log rows with this code; a count of 1 after two initialize calls shows
        // the row is written only once.
        Cursor c = ZoopAPIDBOpenHelper.getInstance().getDB().rawQuery("SELECT count(*) FROM log WHERE code = ?", new String[] { "677350" });
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
