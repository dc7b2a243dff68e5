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

/**
 * The class responsible for manage the transaction between the application and the terminal payment.
 *
 */
public class ZoopTerminalPayment extends ZoopTerminalTransaction {
	protected TerminalPaymentListener terminalPaymentListener=null;

	/**
	 * If result is RESULT_OK_SIGNATURE_ADDED_OK the signature has been added successfully
	 */
	public final static int RESULT_OK_SIGNATURE_ADDED_OK=0;
	/**
	 * If result is RESULT_FAILED_SIGNATURE_NOT_RECOGNIZED the signature was not recognized
	 */
	public final static int RESULT_FAILED_SIGNATURE_NOT_RECOGNIZED=1;

	/**
	 * If result is RESULT_OK_EMAIL_SENT the email was sent successfully
	 */
	public final static int RESULT_OK_EMAIL_SENT=0;
	/**
	 * If result is RESULT_FAILED_EMAIL_UNEXISTENT the email does not exist
	 */
	public final static int RESULT_FAILED_EMAIL_UNEXISTENT=1;
	
	/**
	 * If result is RESULT_OK_SMS_SENT the SMS was sent successfully
	 */
	public final static int RESULT_OK_SMS_SENT=0;
	/**
	 * If result is RESULT_FAILED_SMS_ERROR the SMS was not sent due to an error, will be necessary to call again this method to send the SMS
	 */
	public final static int RESULT_FAILED_SMS_ERROR=1;
	/**
	 * If result is RESULT_FAILED_INVALID_PHONE_NUMBER the phone number is invalid
	 */
	public final static int RESULT_FAILED_INVALID_PHONE_NUMBER=2;

	/**
	 * The card verification code could not be read.
	 */
	public final static String CVC_NOT_READABLE = "-1";
	/**
	 * The card verification code is not available.
	 */
	public final static String CVC_NOT_AVAILABLE = "-2";

	/**
	 * Used to charge (credit or debit).
	 */
	public static int CHARGE_TYPE_ANY_CHARGE=99;
	/**
	 * Used to charge credit.
	 */
	public static int CHARGE_TYPE_CREDIT=0;
	/**
	 * Used to charge debit.
	 */
	public static int CHARGE_TYPE_DEBIT=1;
	/**
	 * Used to charge credit with installments.
	 */
	public static int CHARGE_TYPE_CREDIT_WITH_INSTALLMENTS=2;
	/**
	 * Every charge overwrites these, and paymentGatewayCharge reads them through its arguments.
	 */
	public static String sMarketplaceId = null;
	public static String sPublishableKey = null;
	public static String sSellerId = null;
	private IOConnection serialPort = null;
	private volatile Boolean connectBluetooth;
	/**
	 * Static, so it holds the last CHR command built by any instance.
	 */
	private static byte[] chargeRetry;
	/**
	 *
	 * @param valueToCharge The value which will be charged.
	 * @param paymentOption The option of payment (credit or debit).
	 *                      Use constants such as {@link ZoopTerminalPayment#CHARGE_TYPE_ANY_CHARGE CHARGE_TYPE_ANY_CHARGE} or
	 *                      {@link ZoopTerminalPayment#CHARGE_TYPE_CREDIT CHARGE_TYPE_CREDIT} or
	 *                      {@link ZoopTerminalPayment#CHARGE_TYPE_DEBIT CHARGE_TYPE_DEBIT} or
	 *                      {@link ZoopTerminalPayment#CHARGE_TYPE_CREDIT_WITH_INSTALLMENTS CHARGE_TYPE_CREDIT_WITH_INSTALLMENTS}
	 * @param iNumberOfInstallments The number of installments we want to split the payment.
	 * @param marketplaceId MD5 of your URL prefix
	 * @param sellerId MD5 of your e-mail
	 * @param publishableKey Access key
	 * @throws Exception
	 */
	public void charge(BigDecimal valueToCharge, int paymentOption,
					   int iNumberOfInstallments, String marketplaceId,
					   String sellerId, String publishableKey) throws Exception {
		// Passing null metadata writes flag 0 and length 00000 into the command.
		charge(valueToCharge, paymentOption, iNumberOfInstallments, marketplaceId, sellerId, publishableKey, null);

	}

	/**
	 *
	 * @param valueToCharge The value which will be charged.
	 * @param paymentOption The option of payment (credit or debit).
	 *                      Use constants such as {@link ZoopTerminalPayment#CHARGE_TYPE_ANY_CHARGE CHARGE_TYPE_ANY_CHARGE} or
	 *                      {@link ZoopTerminalPayment#CHARGE_TYPE_CREDIT CHARGE_TYPE_CREDIT} or
	 *                      {@link ZoopTerminalPayment#CHARGE_TYPE_DEBIT CHARGE_TYPE_DEBIT} or
	 *                      {@link ZoopTerminalPayment#CHARGE_TYPE_CREDIT_WITH_INSTALLMENTS CHARGE_TYPE_CREDIT_WITH_INSTALLMENTS}
	 * @param iNumberOfInstallments The number of installments we want to split the payment.
	 * @param marketplaceId MD5 of your URL prefix.
	 * @param sellerId MD5 of your e-mail.
	 * @param publishableKey Access key.
	 * @param joMetadado {@link JSONObject} containing metadata of the transaction.
	 * @throws Exception
	 */
	public void charge(final BigDecimal valueToCharge, final int paymentOption,
					   final int iNumberOfInstallments, final String marketplaceId,
					   final String sellerId, final String publishableKey,
					   final JSONObject joMetadado) throws Exception {

		// The work runs on a new thread and charge returns at once. Results reach the caller only
		// through listeners. Exceptions are logged, shown and passed to paymentFailed, never thrown.
		Thread thread = new Thread() {
			public void run() {
				try {
					try {
						ZoopAPI.check();
					} catch (Exception e) {
						ZLog.error("check failed. Return...", e);
						return;
					}
					ZLog.t("method charge called. Value " + valueToCharge
							+ " paymentOption" + paymentOption);
					// On a device without Bluetooth the adapter is null, and the resulting
					// exception lands in the outer catch.
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					Boolean enableBluetooth = mBluetoothAdapter.isEnabled();
					// Stays false until conn.connect() returns. requestAbortCharge passes it to
					// abort.
					connectBluetooth = false;
					if (enableBluetooth) {
						serialPort = openSerialPort();
					} else {
						ZoopBluetoothErrorLastResortHandler zoopBluetoothErrorLastResortHandler = new ZoopBluetoothErrorLastResortHandler();
						zoopBluetoothErrorLastResortHandler.waitReconnectBluetooth(mBluetoothAdapter);
						serialPort = openSerialPort();
					}

					JSONObject terminalSelected = TerminalListManager.getCurrentSelectedZoopTerminal();

					if (terminalSelected == null) {
						String connectionFailed = "{error:{i18n_checkout_message_explanation:\"Nenhum terminal configurado\",message:\"Configure sua maquininha e tente novamente\"}}";
						try {
							terminalPaymentListener.paymentFailed(new JSONObject(connectionFailed));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return;
					}

						if (null == serialPort) {
							String connectionFailed = "{error:{i18n_checkout_message_explanation:\"Tente Novamente\",message:\"Erro ao conectar o terminal\"}}";
							try {
								terminalPaymentListener.paymentFailed(new JSONObject(connectionFailed));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return;
						}


					TerminalProtocolChannel tpc = openTerminalProtocolChannel(serialPort);


					sMarketplaceId = marketplaceId;
					sSellerId = sellerId;
					sPublishableKey = publishableKey;

					String keyMpos = "";

					// The key check runs once per terminal name and seller. The flag is stored
					// after GTK is sent below.
					if (!APIParameters.getInstance().getBooleanParameter("skeyMpos_"+ TerminalListManager.getCurrentSelectedZoopTerminal().getString("name") + "_" + sellerId, false)) {
						keyMpos = tpc.checkKeyMpos();
					}

					conn = new Connection(tpc, serialPort);// creates a
					// connection with
					// listen and send
					conn.getMessageHandler().setTerminalPaymentListener(terminalPaymentListener);
					conn.setApplicationDisplayListener(applicationDisplayListener);
					conn.getMessageHandler().setExtraCardInformationListener(extraCardInformationListener);
					conn.connect();
					connectBluetooth = true;
					applicationDisplayListener.showMessage("Terminal conectado. Aguarde...", TerminalMessageType.WAIT_INITIALIZING);
					ZLog.t("sending data to server");
					// Converts to cents: 12.34 becomes 1234. intValue drops anything finer, so
					// 12.345 also becomes 1234.
					int iValueToCharge = valueToCharge.multiply(new BigDecimal(100)).intValue();
					byte[] chargeMessage;
					if (joMetadado == null) {
						chargeMessage = paymentGatewayCharge(iValueToCharge, paymentOption,
								iNumberOfInstallments, sMarketplaceId, sSellerId, sPublishableKey, null).getBytes();
					} else {
						chargeMessage = paymentGatewayCharge(iValueToCharge, paymentOption,
								iNumberOfInstallments, sMarketplaceId, sSellerId, sPublishableKey, joMetadado).getBytes();
					}
					// Byte 6 follows the prefix and the three-digit length, where the "V" sits. It
					// is overwritten with flag 8 before the command is stored and sent.
					chargeMessage[6] = 8;
					setChargeRetry(chargeMessage);
					if (!APIParameters.getInstance().getBooleanParameter("skeyMpos_"+ TerminalListManager.getCurrentSelectedZoopTerminal().getString("name") + "_" + sellerId, false)) {

						// The length counts the flag byte plus the key. A 10-character key gives
						// "GTK011V" followed by the key.
						String sDUKPT = "GTK" + String.format("%03d", keyMpos.length() + 1) + "V" + keyMpos;

						byte[] bDUKPT = sDUKPT.getBytes();
						bDUKPT[6] = 1; //set autoconfirm flag
						conn.sendData(ByteString.of(bDUKPT));
						APIParameters.getInstance().putBooleanParameter("skeyMpos_"+ TerminalListManager.getCurrentSelectedZoopTerminal().getString("name")+ "_" + sellerId, true);
						// Connects again after the key is sent, before the charge command goes
						// out.
						conn.connect();
					}
					conn.sendData(ByteString.of(chargeMessage));
				} catch (Exception e) {
					applicationDisplayListener.showMessage("Não foi possível conectar. Por favor tente novamente", TerminalMessageType.WAIT_INITIALIZING);
					ZLog.error("Exception on charge", e);
					String connectionFailed = "{error:{i18n_checkout_message_explanation:\"Tente Novamente\",message:\"Não foi possível conectar\"}}";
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
	 * CHR body: type, 2-digit installments, 12-digit cents, the three ids, the terminal name
	 * padded to 20, a 15-digit timestamp, then a metadata flag, 5-digit length and JSON. Unlike
	 * GTK, the 3-digit length excludes "V". Both lengths count the bytes sent.
	 */
	public String paymentGatewayCharge(int iChargeAmount, int iPaymentType,
			int iNumberOfInstallments, String sMarketplaceId, String sSellerId,
			String sPublishableKey, JSONObject joMetadata) {
		StringBuilder sbCommand = new StringBuilder();
		// Format widths are minimums. CHARGE_TYPE_ANY_CHARGE (99) produces two characters.
		sbCommand.append(String.format("%01d", iPaymentType));
		sbCommand.append(String.format("%02d", iNumberOfInstallments));
		sbCommand.append(String.format("%012d", iChargeAmount));
		sbCommand.append(sMarketplaceId);
		sbCommand.append(sSellerId);
		sbCommand.append(sPublishableKey);
		// Reached from charge only after the selected terminal was found non-null.
		if(!TerminalListManager.getCurrentSelectedZoopTerminal().isNull("name")) {
			try {
				String terminalName = TerminalListManager.getCurrentSelectedZoopTerminal().getString("name");
				// Left-pads to 20 characters and does not cut longer names.
				sbCommand.append(String.format("%20s", terminalName));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		long timestamp = System.currentTimeMillis();  
		sbCommand.append(String.format("%015d", timestamp));

		if(joMetadata!= null) {
			sbCommand.append(1);
			sbCommand.append(String.format("%05d", joMetadata.toString().getBytes().length));
			String metadado = joMetadata.toString();
			sbCommand.append(metadado);
		} else {
			sbCommand.append(0);
			sbCommand.append(String.format("%05d", 0));
		}


		
		String sCommandString = "CHR"
				+ String.format("%03d", sbCommand.toString().getBytes().length) + "V"
				+ sbCommand.toString();
		
		return sCommandString;
		
	}

	/**
	 * Resquest the abortion of the charge request.
	 * @throws Exception
	 */
	public void requestAbortCharge() throws  Exception {
		// paymentAborted fires after abort returns, whatever stage the charge thread reached.
		abort(connectBluetooth, conn);
		terminalPaymentListener.paymentAborted();
	}

	/**
	 * Set the listener for responses from terminal.
	 * @param pTerminalPaymentListener
	 * @throws Exception
	 */
	public void setTerminalPaymentListener(
			TerminalPaymentListener pTerminalPaymentListener) throws Exception {
		// The listener can be set only after initialization, because check throws otherwise.
		ZoopAPI.check();
		terminalPaymentListener=pTerminalPaymentListener;
	}
	
	/**
	 * Get the minimum charge value accepted.
	 * @return The minimum value for charges.
	 */
	public BigDecimal getMinimumChargeValue() {
		// Returns 1 when no stored value exists. The maximum below defaults to 10000.
		return APIParameters.getInstance().getBigDecimalParameter("Minimum charge amount", new BigDecimal(1));
	}
	
	/**
	 * Get the maximum charge value accepted.
	 * @return The maximum value for charges.
	 */
	public BigDecimal getMaximumChargeValue() {
		return APIParameters.getInstance().getBigDecimalParameter("Maximum charge amount", new BigDecimal(10000));
	}

	public static  byte[] getChargeRetry() {
		return chargeRetry;
	}

	public void setChargeRetry(byte[] chargeRetry) {
		ZoopTerminalPayment.chargeRetry = chargeRetry;
	}
}
