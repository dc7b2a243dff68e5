/*
 * Starts a card charge on the selected payment terminal and reports failures to the payment
 * listener. Every public charge overload ends in the eight-argument one. That overload runs on a
 * background thread: it runs the API check, opens the serial port through the superclass, and
 * builds a protocol channel and a Connection. It then sends an optional key message, followed by
 * the charge message built by paymentGatewayCharge. The marketplace, seller and key values are
 * kept both in static fields and in the shared parameter store, where the superclass's signature
 * upload reads them back. The latest charge message is kept for retry, and requestAbortCharge
 * passes the connectBluetooth flag that charge sets to abort, which picks its teardown path from
 * it.
 */
package com.welvetix.zoopandroidsdk;

import android.bluetooth.BluetoothAdapter;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.devices.ZoopBluetoothErrorLastResortHandler;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.TerminalPaymentListener;

import java.math.BigDecimal;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoopTerminalPayment extends ZoopTerminalTransaction {

    /**
     * Must be set through setTerminalPaymentListener before charge or requestAbortCharge, since
     * their failure and abort paths call it directly.
     */
    protected TerminalPaymentListener terminalPaymentListener = null;

    /**
     * Result codes are grouped by operation, so the same number means different things per group:
     * 0 is success for signature, email and SMS alike.
     */
    public static final int RESULT_OK_SIGNATURE_ADDED_OK = 0;
    public static final int RESULT_FAILED_SIGNATURE_NOT_RECOGNIZED = 1;

    public static final int RESULT_OK_EMAIL_SENT = 0;
    public static final int RESULT_FAILED_EMAIL_UNEXISTENT = 1;

    public static final int RESULT_OK_SMS_SENT = 0;
    public static final int RESULT_FAILED_SMS_ERROR = 1;
    public static final int RESULT_FAILED_INVALID_PHONE_NUMBER = 2;

    public static final String CVC_NOT_READABLE = "-1";
    public static final String CVC_NOT_AVAILABLE = "-2";

    /**
     * Values for the paymentOption argument of charge. paymentGatewayCharge writes the value as a
     * plain decimal field, so 0, 1 and 2 take one character and 99 takes two.
     */
    public static int CHARGE_TYPE_ANY_CHARGE = 99;
    public static int CHARGE_TYPE_CREDIT = 0;
    public static int CHARGE_TYPE_DEBIT = 1;
    public static int CHARGE_TYPE_CREDIT_WITH_INSTALLMENTS = 2;

    /**
     * Overwritten by each charge and shared by every instance, so they hold the ids of the most
     * recent charge.
     */
    public static String sMarketplaceId = null;
    public static String sPublishableKey = null;
    public static String sSellerId = null;

    /**
     * Static, so getChargeRetry returns the charge message of the latest charge from any instance.
     */
    private static byte[] chargeRetry;
    /**
     * Hides the static serialPort of the superclass; openSerialPort also stores into that static
     * field, which is the one closeSerialPort closes.
     */
    private IOConnection serialPort = null;
    /**
     * Null before any charge, false while connecting and true once conn.connect has returned;
     * requestAbortCharge passes it to abort to choose the teardown path. Volatile because the
     * charge thread writes it and the abort caller reads it.
     */
    private volatile Boolean connectBluetooth;

    /**
     * Overloads pass null for whichever of metadata and reference id they lack.
     */
    public void charge(BigDecimal valueToCharge, int paymentOption, int iNumberOfInstallments, String marketplaceId, String sellerId, String publishableKey) throws Exception {
        charge(valueToCharge, paymentOption, iNumberOfInstallments, marketplaceId, sellerId, publishableKey, null, null);
    }

    public void charge(BigDecimal valueToCharge, int paymentOption, int iNumberOfInstallments, String marketplaceId, String sellerId, String publishableKey, String referenceId) throws Exception {
        charge(valueToCharge, paymentOption, iNumberOfInstallments, marketplaceId, sellerId, publishableKey, null, referenceId);
    }

    public void charge(BigDecimal valueToCharge, int paymentOption, int iNumberOfInstallments, String marketplaceId, String sellerId, String publishableKey, JSONObject joMetadado) throws Exception {
        charge(valueToCharge, paymentOption, iNumberOfInstallments, marketplaceId, sellerId, publishableKey, joMetadado, null);
    }

    /**
     * Begin a new charge.
     *
     * @param valueToCharge            -charge value.
     * @param paymentOption            - payment option (credit, debit or credit with installment)
     * @param iNumberOfInstallments    - number of installment transactions values
     * @param marketplaceId
     * @param sellerId
     * @param publishableKey
     * @param joMetadado               - metadata information
     * @param referenceId              - charge reference id
     */
    public void charge(final BigDecimal valueToCharge, final int paymentOption, final int iNumberOfInstallments, final String marketplaceId,
                       final String sellerId, final String publishableKey, final JSONObject joMetadado, final String referenceId) throws Exception {
        // All the work runs on a new thread, so this returns before connecting. Failures are never
        // thrown to the caller; they are logged and passed to paymentFailed, once the check passed.
        System.out.println("Entrou no charge");
        Thread thread = new Thread() {
            public void run() {
                try {
                    try {
                        // A failed check ends the thread without calling paymentFailed, so the
                        // listener hears nothing.
                        ZoopAPI.check();
                    } catch (Exception e) {
                        ZLog.error("check failed. Return...", e);
                        return;
                    }
                    ZLog.t("method charge called. Value " + paymentOption + " paymentOption" + paymentOption);
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Bluetooth state is checked whatever the terminal's communication type. When
                    // it is off, waitReconnectBluetooth runs first, and the port is opened in both
                    // cases.
                    final Boolean enableBluetooth = mBluetoothAdapter.isEnabled();
                    connectBluetooth = false;

                    if(enableBluetooth) {
                        serialPort = openSerialPort();
                    } else {
                        ZoopBluetoothErrorLastResortHandler ebelh = new ZoopBluetoothErrorLastResortHandler();
                        ebelh.waitReconnectBluetooth(mBluetoothAdapter);
                        serialPort = openSerialPort();
                    }

                    // This check comes after openSerialPort, which returns null when no terminal
                    // is selected, so a missing terminal reports the setup message rather than the
                    // connection error.
                    JSONObject terminalSelected = TerminalListManager.getCurrentSelectedZoopTerminal();
                    if(terminalSelected == null) {
                        String connectionFailed = "{error:{i18n_checkout_message_explanation:" + '"' + "Nenhum terminal configurado" + '"' + ",message:" + '"' + "Configure sua maquininha e tente novamente" + '"' + "}}";
                        try {
                            terminalPaymentListener.paymentFailed(new JSONObject(connectionFailed));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else {
                        if(null == serialPort)
                        {
                            String connectionFailed = "{error:{i18n_checkout_message_explanation:" + '"' + "Tente Novamente" + '"' + ",message:" + '"' + "Erro ao conectar o terminal" + '"' + "}}";
                            try {
                                terminalPaymentListener.paymentFailed(new JSONObject(connectionFailed));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }

                    TerminalProtocolChannel tpc = openTerminalProtocolChannel(serialPort);
                    sMarketplaceId = marketplaceId;
                    sSellerId = sellerId;
                    sPublishableKey = publishableKey;
                    APIParameters.getInstance().putStringParameter("marketplaceId", marketplaceId);
                    APIParameters.getInstance().putStringParameter("sellerId", sellerId);
                    APIParameters.getInstance().putStringParameter("publishableKey", publishableKey);
                    String keyMpos = "";
                    // The key is read from the terminal only when the store holds no true flag
                    // under the selected terminal's name; otherwise keyMpos stays empty and is
                    // never sent.
                    if (!APIParameters.getInstance().getBooleanParameter(TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"), false)) {
                        keyMpos = tpc.checkKeyMpos();
                    }
                    // Stored in the inherited conn field, which the card-data methods and
                    // requestAbortCharge use after this point.
                    conn = new Connection(tpc, serialPort);
                    // set terminal payment listeners
                    conn.getMessageHandler().setTerminalPaymentListener(terminalPaymentListener);
                    conn.setApplicationDisplayListener(applicationDisplayListener);
                    conn.getMessageHandler().setExtraCardInformationListener(extraCardInformationListener);

                    conn.connect();
                    connectBluetooth = true;
                    applicationDisplayListener.showMessage("Terminal conectado. Aguarde...", TerminalMessageType.WAIT_INITIALIZING);

                    ZLog.t("sending data to server");
                    // Converts to cents and drops any fraction beyond them: 10.50 gives 1050 and
                    // 12.345 gives 1234.
                    int iValueToCharge = valueToCharge.multiply(new BigDecimal(100)).intValue();
                    byte[] chargeMessage;
                    System.out.println("Vai ler metadado");

                    if (joMetadado == null) {
                        System.out.println("Metadado nulo");
                        chargeMessage = paymentGatewayCharge(iValueToCharge, paymentOption, iNumberOfInstallments, sMarketplaceId, sSellerId, sPublishableKey, null, referenceId).getBytes();
                    } else {
                        System.out.println("Metadado existe");
                        chargeMessage = paymentGatewayCharge(iValueToCharge, paymentOption, iNumberOfInstallments, sMarketplaceId, sSellerId, sPublishableKey, joMetadado, referenceId).getBytes();
                    }
                    // the 'V' marker after the command header is replaced by the command variant
                    chargeMessage[6] = 0x08;
                    if (referenceId != null) {
                        chargeMessage[6] = 0x09;
                    }

                    // Stored before anything is sent, so the retry copy exists even if the sends
                    // below throw.
                    setChargeRetry(chargeMessage);

                    // The flag written below makes later charges on the same terminal name skip
                    // this key message.
                    if (!APIParameters.getInstance().getBooleanParameter((TerminalListManager.getCurrentSelectedZoopTerminal().getString("name")), false)) {
                        // The three-digit length counts only keyMpos, not the seller and
                        // marketplace ids appended after it; a 16-character key gives "GTK016"
                        // before the marker at index 6, which becomes 0x02 below.
                        String sDUKPT = "GTK" + String.format("%03d", keyMpos.length()) + "V" + keyMpos + sellerId + marketplaceId;
                        byte[] bDUKPT = sDUKPT.getBytes();
                        bDUKPT[6] = 0x02;
                        conn.sendData(ByteString.of(bDUKPT));
                        // The flag is written right after the key goes out, so a later failure in
                        // this charge does not make the next charge send the key again.
                        APIParameters.getInstance().putBooleanParameter(TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"), true);

                        conn.connect();
                    }
                    conn.sendData(ByteString.of(chargeMessage));

                } catch (Exception e) {
                    // Any exception after the check lands here and is reported as a connection
                    // failure. This includes a device with no Bluetooth adapter, where
                    // getDefaultAdapter returns null, and a JSON error reading the terminal name.
                    applicationDisplayListener.showMessage("Não foi possível conectar. Por favor tente novamente", TerminalMessageType.WAIT_INITIALIZING);
                    ZLog.error("Exception on charge", e);
                    String connectionFailed = "{error:{i18n_checkout_message_explanation:" + '"' + "Tente Novamente" + '"' + ",message:" + '"' + "Não foi possível conectar" + '"' + "}}";
                    try {
                        terminalPaymentListener.paymentFailed(new JSONObject(connectionFailed));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        };
        thread.start();

    }

    /**
     * Builds the charge command as text from fixed-width numeric fields, the ids, the terminal
     * name, a timestamp, an optional reference id and a metadata block, then puts the "CHR" header
     * in front.
     */
    public String paymentGatewayCharge(int iChargeAmount, int iPaymentType, int iNumberOfInstallments, String sMarketplaceId, String sSellerId, String sPublishableKey, JSONObject joMetadata, String referenceId) {
        System.out.println("Criando mensagem charge");
        StringBuilder sbCommand = new StringBuilder();

        // Payment type 1, 3 installments and 1050 cents give "1", "03" and "000000001050"; the
        // three ids follow with no separators or padding.
        sbCommand.append(String.format("%01d", iPaymentType));
        sbCommand.append(String.format("%02d", iNumberOfInstallments));
        sbCommand.append(String.format("%012d", iChargeAmount));
        sbCommand.append(sMarketplaceId);
        sbCommand.append(sSellerId);
        sbCommand.append(sPublishableKey);

        // The name is right-aligned in 20 characters with leading spaces and is not cut when
        // longer; a null name adds no field at all.
        if(!TerminalListManager.getCurrentSelectedZoopTerminal().isNull("name")){
            try {
                final String terminalName = TerminalListManager.getCurrentSelectedZoopTerminal().getString("name");
                sbCommand.append(String.format("%20s", terminalName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Milliseconds since the epoch, zero-padded to 15 digits, so a current 13-digit value
        // gains two leading zeros.
        long timestamp = System.currentTimeMillis();
        sbCommand.append(String.format("%015d", timestamp));

        // The reference id is right-aligned in 50 characters and left out when null; charge marks
        // this case with a different byte at index 6.
        if (referenceId != null) {
            sbCommand.append(String.format("%50s", referenceId));
        }

        System.out.println("Vai incluir metadado");
        if (joMetadata != null) {
            System.out.println("[Mensagem] Metadado existe");
            // Flag '1', then the JSON length in bytes as sent, e.g. "{}" gives "100002{}".
            sbCommand.append(1);
            System.out.println("[Mensagem] Metadado to string");
            sbCommand.append(String.format("%05d", joMetadata.toString().getBytes().length));
            System.out.println("[Mensagem] Append string");
            System.out.println(joMetadata.toString());
            String metadado = joMetadata.toString();
            System.out.println("[Mensagem] Append mensagem");
            sbCommand.append(metadado);
        } else {
            // Without metadata the tail is "000000": flag 0 and a zero length.
            sbCommand.append(0);
            sbCommand.append(String.format("%05d", 0));
        }

        // The header is "CHR", the body length in bytes in three digits and 'V' at index 6, e.g. a
        // 140-byte body gives "CHR140V". A body over 999 bytes gets a four-digit length.
        String sCommandString = "CHR" + String.format("%03d", sbCommand.toString().getBytes().length) + "V" + sbCommand.toString();
        return sCommandString;
    }

    /**
     * abort returns before its thread has closed anything, so paymentAborted is reported while the
     * teardown may still be running.
     */
    public void requestAbortCharge() throws Exception {
        abort(connectBluetooth, conn);
        terminalPaymentListener.paymentAborted();
    }

    public void setTerminalPaymentListener(TerminalPaymentListener pTerminalPaymentListener) throws Exception {
        ZoopAPI.check();
        this.terminalPaymentListener = pTerminalPaymentListener;
    }

    /**
     * Both limits read the shared parameter store. The second argument is the fallback: 1 here and
     * 10000 for the maximum.
     */
    public BigDecimal getMinimumChargeValue() {
        return APIParameters.getInstance().getBigDecimalParameter("Minimum charge amount", new BigDecimal(1));
    }

    public BigDecimal getMaximumChargeValue() {
        return APIParameters.getInstance().getBigDecimalParameter("Maximum charge amount", new BigDecimal(10000));
    }

    public static byte[] getChargeRetry() {
        return chargeRetry;
    }

    /**
     * An instance method that writes the static field, so every instance shares the value.
     */
    public void setChargeRetry(byte[] chargeRetry) {
        ZoopTerminalPayment.chargeRetry = chargeRetry;
    }
}
