/*
 * Tests static helpers in Extras. These cover money entry by digit, splitting terminal messages of
 * the form terminal#application|comment, number lists, and the last-known-location string. They
 * also cover acquirer messages looked up by response code, centring of display lines, and running
 * SQL scripts that contain trigger blocks. Most cases call pure functions. The location and
 * acquirer tests first run ZoopAPI.initialize, because they read an Android service or stored
 * parameters.
 */
package com.welvetix.zoopandroidsdk.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void aTypedDigitBecomesTheNewLastCent() throws Exception {
        // 1.23 is formatted as shown on screen; a typed digit enters as the new last cent, so 1.23
        // with 5 becomes 12.35.
        String shown = Extras.formatBigDecimalAsMoneyString(new BigDecimal("1.23"));
        assertEquals(new BigDecimal("12.35"), Extras.addDigitToBigDecimal(shown, 5).stripTrailingZeros());
        // A value above 9 is added after the shift rather than appended: 12.30 plus 12 cents gives
        // 12.42.
        assertEquals(new BigDecimal("12.42"), Extras.addDigitToBigDecimal(shown, 12).stripTrailingZeros());
    }

    @Test
    public void terminalMessagesSplitIntoTerminalApplicationAndComment() {
        // The text before # is the terminal part, the text between # and | the application part,
        // and the text after | the comment.
        String full = "INSIRA#Insira o cartao|no leitor";
        assertEquals("INSIRA", Extras.getTerminalMessageFromTerminalAndApplicationZoopMessage(full));
        assertEquals("Insira o cartao", Extras.getApplicationMessageFromTerminalAndApplicationZoopMessage(full));
        assertEquals("no leitor", Extras.getApplicationCommentFromTerminalAndApplicationZoopMessage(full));
        // Without a # there is no terminal part, and an empty text after | counts as no comment.
        assertNull(Extras.getTerminalMessageFromTerminalAndApplicationZoopMessage("no separator"));
        assertEquals("App", Extras.getApplicationMessageFromTerminalAndApplicationZoopMessage("T#App"));
        assertNull(Extras.getApplicationCommentFromTerminalAndApplicationZoopMessage("T#App|"));
        final List<String> shown = new ArrayList<String>();
        ApplicationDisplayListener app = new ApplicationDisplayListener() {
            public void showMessage(String message, TerminalMessageType type) {
                shown.add(message);
            }

            public void showMessage(String message, TerminalMessageType type, String comment) {
                shown.add(message + "|" + comment);
            }
        };
        // A message with a comment goes to the three-argument showMessage and one without to the
        // two-argument form, as the recorded list shows.
        Extras.showFullTerminalMessageInApplication(app, full, TerminalMessageType.WAIT);
        Extras.showFullTerminalMessageInApplication(app, "T#App", TerminalMessageType.WAIT);
        assertEquals("[Insira o cartao|no leitor, App]", shown.toString());
    }

    @Test
    public void numberListsMatchWholeEntries() {
        // Entries are compared as whole numbers, so 5 is not found inside 15.
        assertTrue(Extras.inStringList("15,20", ',', 20));
        assertFalse(Extras.inStringList("15,20", ',', 5));
    }

    @Test
    public void theLocationReadsLatitudeLongitudeAccuracyAltitudeAndTime() throws Exception {
        ZoopAPI.initialize(RuntimeEnvironment.getApplication());
        // The granted permission and the GPS last known fix set below give the method a location
        // to read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        fix.setAccuracy(3);
        fix.setAltitude(4);
        fix.setTime(5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Fields are joined with / as latitude, longitude, accuracy, altitude and time; the float
        // accuracy and the altitude print with .0.
        assertEquals("1.5/2.5/3.0/4.0/5", Extras.getLastBestLocationStringFormatted());
    }

    @Test
    public void acquirerMessagesSplitByResponseCode() throws Exception {
        ZoopAPI.initialize(RuntimeEnvironment.getApplication());
        // The two stored texts are later found through the response codes 05 and 51 alone.
        APIParameters.getInstance().putStringParameter("87822405", "NEGADA#Transacao negada|Saldo insuficiente");
        APIParameters.getInstance().putStringParameter("87822451", "NEGADA#Sem saldo");
        // The customer message is the part before #, the checkout message the part after it, and
        // the explanation the comment after |.
        assertEquals("NEGADA", Extras.getTransactionAcquirer16CharCustomerMessageForResponseCode("05"));
        assertEquals("Transacao negada", Extras.getTransactionAcquirer16CharCheckoutMessageForResponseCode("05"));
        assertEquals("Saldo insuficiente", Extras.getTransactionAcquirerCheckoutExplanationMessage("05"));
        assertEquals("Sem saldo", Extras.getTransactionAcquirer16CharCheckoutMessageForResponseCode("51"));
        // When the stored text has no | comment, the explanation is the whole stored string.
        assertEquals("NEGADA#Sem saldo", Extras.getTransactionAcquirerCheckoutExplanationMessage("51"));
    }

    @Test
    public void displayLinesAreCentredWithTheOddSpaceOnTheRight() {
        // HELLO in 16 columns leaves 11 spaces: 5 on the left and 6 on the right.
        assertEquals("     HELLO      ", Extras.getCenteredString(16, "HELLO"));
        // Each newline-separated line is centred on its own, and the results are joined with no
        // separator. AB gets 7 spaces on each side; CDE gets 6 on the left and 7 on the right.
        assertEquals("       AB       " + "      CDE       ", Extras.formatTerminalMultilineCenteredStrings(16, "AB\nCDE"));
        // Text longer than the width comes back unchanged.
        assertEquals("TOO LONG FOR IT", Extras.getCenteredString(8, "TOO LONG FOR IT"));
    }

    @Test
    public void sqlScriptsKeepBeginEndBlocksWhole() {
        // SQLiteDatabase.create(null) gives an in-memory database, apart from the SDK's own.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The trigger body holds two semicolons of its own. A sum of 44 (4 plus 40) shows that
        // both of its inserts ran when 4 was inserted, so the BEGIN...END block was run as one
        // statement.
        Extras.executeSQLScriptFromString(db, "CREATE TABLE t (v INTEGER); CREATE TABLE c (n INTEGER);"
                + " CREATE TRIGGER tr AFTER INSERT ON t BEGIN INSERT INTO c VALUES (NEW.v); INSERT INTO c VALUES (NEW.v * 10); END;"
                + " INSERT INTO t VALUES (4); not run");
        Cursor cursor = db.rawQuery("SELECT sum(n) FROM c", null);
        cursor.moveToFirst();
        assertEquals(44, cursor.getInt(0));
        cursor.close();
    }
}
