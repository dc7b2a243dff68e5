/*
 * Tests APIParameters, the named-value store the SDK reads and writes, after a real ZoopAPI
 * initialization, with a local PaymentGatewayStandIn whose address goes into Extras.sReplacingURL.
 * It covers defaults written at initialization, the gateway settings sync that applies only
 * entries newer than the recorded last update, and the split between set-scoped and global names.
 * It also covers timestamp-guarded writes, typed getters with fallbacks, prefix lookup of names,
 * and behaviour without a database. Every test uses the same instance, so tearDown stops the
 * gateway and clears any set id a test chose.
 */
package com.welvetix.zoopandroidsdk.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.ZoopTerminalPayment;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class APIParametersTest {

    private final APIParameters parameters = APIParameters.getInstance();
    private final PaymentGatewayStandIn gateway = new PaymentGatewayStandIn();

    @Before
    public void setUp() throws Exception {
        ZoopAPI.initialize(RuntimeEnvironment.getApplication());
        // updateAPIParameters in the settings test reaches the gateway through this replacing URL.
        Extras.getInstance().sReplacingURL = gateway.start();
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop();
        // Clearing the set id puts later tests back in the global scope that
        // setAndGlobalParametersMeetWithoutASetId leaves.
        parameters.resetSetId(null);
    }

    @Test
    public void defaultsAreStoredOncePerBuild() {
        assertEquals("(PAX|MPOS|D1[0-9]0)-.*", parameters.getStringParameter("AS.regexTerminalsAccepted"));
        // After initialize has stored the defaults, no full initialization is pending.
        assertFalse(parameters.checkIfAPIParametersFullInitializationIsNeeded());
        parameters.putStringParameter("AS.regexTerminalsAccepted", "changed");
        // Running the initialization again keeps the changed value, so the defaults are not
        // rewritten on each call.
        parameters.processAPIParametersInitialization(null);
        assertEquals("changed", parameters.getStringParameter("AS.regexTerminalsAccepted"));
    }

    @Test
    public void settingsNewerThanTheLastUpdateComeFromTheGateway() {
        ZoopTerminalPayment payment = new ZoopTerminalPayment();
        // Before any sync, the payment limits fall back to 1 and 10000.
        assertEquals(new BigDecimal(1), payment.getMinimumChargeValue());
        assertEquals(new BigDecimal(10000), payment.getMaximumChargeValue());
        parameters.putStringParameter("marketplaceId", "mkt1");
        parameters.putStringParameter("sellerId", "seller1");
        parameters.putStringParameter("publishableKey", "pk");
        // Each setting carries its own update time; the newest one, 1700000100, becomes
        // api_settings_last_update after the sync.
        gateway.putSetting("Minimum charge amount", "5", 1700000000L);
        gateway.putSetting("Maximum charge amount", "500", 1700000100L);
        parameters.updateAPIParameters(null);
        assertEquals(new BigDecimal(5), payment.getMinimumChargeValue());
        assertEquals(new BigDecimal(500), payment.getMaximumChargeValue());
        assertEquals(1700000100L, parameters.getLongParameter("api_settings_last_update", 0L));
        // This local value survives the next sync because the gateway's maximum entry, timed
        // 1700000100, is not newer than the recorded last update.
        parameters.putStringParameter("Maximum charge amount", "600");
        // Only this entry is newer than 1700000100, so the sync sets the minimum to 7 and moves
        // the last update to 1700000200.
        gateway.putSetting("Minimum charge amount", "7", 1700000200L);
        parameters.updateAPIParameters(null);
        assertEquals(new BigDecimal(7), payment.getMinimumChargeValue());
        assertEquals(new BigDecimal(600), payment.getMaximumChargeValue());
        assertEquals(1700000200L, parameters.getLongParameter("api_settings_last_update", 0L));
    }

    @Test
    public void setAndGlobalParametersMeetWithoutASetId() {
        // With set id store1, the plain put and get use the set scope and the global ones a
        // separate scope, so the name a holds two values at once.
        parameters.resetSetId("store1");
        parameters.putStringParameter("a", "set");
        parameters.putGlobalStringParameter("a", "global");
        assertEquals("set", parameters.getStringParameter("a"));
        assertEquals("global", parameters.getGlobalStringParameter("a"));
        // Without a set id, the plain getter sees the global value, and once that is deleted the
        // name reads as null.
        parameters.resetSetId(null);
        assertEquals("global", parameters.getStringParameter("a"));
        parameters.deleteGlobalParameter("a");
        assertNull(parameters.getStringParameter("a"));
    }

    @Test
    public void aTimestampedValueIsReplacedOnlyByANewerOne() {
        // With the last argument true, an older timestamp (2019 after 2020) is ignored and a newer
        // one (2021) replaces the value. With it false, even the 2000 write replaces v2.
        parameters.updateOrInsertParameterWithTimestamp("k", "v1", "2020-01-01T00:00:00+0000", false, true);
        parameters.updateOrInsertParameterWithTimestamp("k", "v0", "2019-01-01T00:00:00+0000", false, true);
        assertEquals("v1", parameters.getStringParameter("k"));
        parameters.updateOrInsertParameterWithTimestamp("k", "v2", "2021-01-01T00:00:00+0000", false, true);
        assertEquals("v2", parameters.getStringParameter("k"));
        parameters.updateOrInsertParameterWithTimestamp("k", "v3", "2000-01-01T00:00:00+0000", false, false);
        assertEquals("v3", parameters.getStringParameter("k"));
    }

    @Test
    public void absentValuesGiveDefaultsAndNamesAreFoundByPrefix() {
        // Absent values give the supplied default; the overloads without a default give null.
        assertEquals(7, parameters.getIntParameter(999, 7));
        assertNull(parameters.getLongParameter("none"));
        assertEquals(new BigDecimal(3), parameters.getBigDecimalParameter("none", new BigDecimal(3)));
        // ZTL#b is stored before ZTL#a, and ZTLX lacks the #. The result holds only the two ZTL#
        // names, a before b.
        parameters.putGlobalStringParameter("ZTL#b", "2");
        parameters.putGlobalStringParameter("ZTL#a", "1");
        parameters.putGlobalStringParameter("ZTLX", "3");
        assertArrayEquals(new String[] { "ZTL#a", "ZTL#b" }, parameters.getParameterNamesByString("ZTL#", true));
    }

    @Test
    public void withoutADatabaseGettersGiveDefaultsAndPutsDoNothing() {
        // Initializing ZoopCommons with null leaves no database. The put is dropped, and the
        // getters return the default true and null, even for a value that initialize had stored.
        ZoopCommons.initialize(null);
        parameters.putBooleanParameter("flag", false);
        assertTrue(parameters.getBooleanParameter("flag", true));
        assertNull(parameters.getStringParameter("AS.regexTerminalsAccepted"));
    }
}
