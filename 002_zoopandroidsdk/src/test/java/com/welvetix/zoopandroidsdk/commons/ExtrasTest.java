package com.welvetix.zoopandroidsdk.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvetix.zoopandroidsdk.ZoopAPI;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void aTypedDigitBecomesTheNewLastCent() throws Exception {
        String shown = Extras.formatBigDecimalAsMoneyString(new BigDecimal("1.23"));
        assertEquals(new BigDecimal("12.35"), Extras.addDigitToBigDecimal(shown, 5).stripTrailingZeros());
        assertEquals(new BigDecimal("12.42"), Extras.addDigitToBigDecimal(shown, 12).stripTrailingZeros());
    }

    @Test
    public void terminalMessagesSplitIntoTerminalApplicationAndComment() {
        String full = "INSIRA#Insira o cartao|no leitor";
        assertEquals("INSIRA", Extras.getTerminalMessageFromTerminalAndApplicationZoopMessage(full));
        assertEquals("Insira o cartao", Extras.getApplicationMessageFromTerminalAndApplicationZoopMessage(full));
        assertEquals("no leitor", Extras.getApplicationCommentFromTerminalAndApplicationZoopMessage(full));
        assertNull(Extras.getTerminalMessageFromTerminalAndApplicationZoopMessage("no separator"));
        assertEquals("App", Extras.getApplicationMessageFromTerminalAndApplicationZoopMessage("T#App"));
        assertNull(Extras.getApplicationCommentFromTerminalAndApplicationZoopMessage("T#App|"));
    }

    @Test
    public void acquirerMessagesSplitByResponseCode() throws Exception {
        ZoopAPI.initialize(RuntimeEnvironment.getApplication());
        APIParameters.getInstance().putStringParameter("87822405", "NEGADA#Transacao negada|Saldo insuficiente");
        APIParameters.getInstance().putStringParameter("87822451", "NEGADA#Sem saldo");
        assertEquals("NEGADA", Extras.getTransactionAcquirer16CharCustomerMessageForResponseCode("05"));
        assertEquals("Transacao negada", Extras.getTransactionAcquirer16CharCheckoutMessageForResponseCode("05"));
        assertEquals("Saldo insuficiente", Extras.getTransactionAcquirerCheckoutExplanationMessage("05"));
        assertEquals("Sem saldo", Extras.getTransactionAcquirer16CharCheckoutMessageForResponseCode("51"));
        assertEquals("NEGADA#Sem saldo", Extras.getTransactionAcquirerCheckoutExplanationMessage("51"));
    }

    @Test
    public void displayLinesAreCentredWithTheOddSpaceOnTheRight() {
        assertEquals("     HELLO      ", Extras.getCenteredString(16, "HELLO"));
        assertEquals("       AB       " + "      CDE       ", Extras.formatTerminalMultilineCenteredStrings(16, "AB\nCDE"));
        assertEquals("TOO LONG FOR IT", Extras.getCenteredString(8, "TOO LONG FOR IT"));
    }

    @Test
    public void sqlScriptsKeepBeginEndBlocksWhole() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Extras.executeSQLScriptFromString(db, "CREATE TABLE t (v INTEGER); CREATE TABLE c (n INTEGER);"
                + " CREATE TRIGGER tr AFTER INSERT ON t BEGIN INSERT INTO c VALUES (NEW.v); INSERT INTO c VALUES (NEW.v * 10); END;"
                + " INSERT INTO t VALUES (4); not run");
        Cursor cursor = db.rawQuery("SELECT sum(n) FROM c", null);
        cursor.moveToFirst();
        assertEquals(44, cursor.getInt(0));
        cursor.close();
    }
}
