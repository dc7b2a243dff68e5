package com.welvetix.zoopandroidsdk.commons;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Log;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Classe utilizada para agregar rotinas adicionais, auxiliares e úteis para tarefas como: formatação de
 * números, datas, etc.
 */
public class Extras {

	private DecimalFormat currencyDecimalFormatter;

	private DecimalFormat numberDecimalFormatter;

	private static Extras instance = null;

	public String sReplacingURL = null;

	private static String sZoopPaymentsReplacementURL = null;

	/**
	 * Both formatters use the default locale when the singleton is first built. Later locale
	 * changes are not picked up. Both always show exactly two fraction digits.
	 */
	@SuppressLint("NewApi")
	private Extras() {

		currencyDecimalFormatter = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
		currencyDecimalFormatter.setGroupingUsed(true);
		currencyDecimalFormatter.setDecimalSeparatorAlwaysShown(true);
		// parse returns BigDecimal only because of this flag, and addDigitToBigDecimal casts on
		// that.
		currencyDecimalFormatter.setParseBigDecimal(true);
		currencyDecimalFormatter.setMinimumFractionDigits(2);
		currencyDecimalFormatter.setMaximumFractionDigits(2);

		// If setting the rounding mode fails, the failure is logged and the formatter keeps its
		// default mode.
		try {
			currencyDecimalFormatter.setRoundingMode(RoundingMode.HALF_DOWN);
		} catch (Exception exc) {
			ZLog.exception(677314, exc);
		}

		sCurrencySymbol = currencyDecimalFormatter.getDecimalFormatSymbols().getCurrencySymbol();

		numberDecimalFormatter = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
		numberDecimalFormatter.setGroupingUsed(true);
		numberDecimalFormatter.setDecimalSeparatorAlwaysShown(true);
		numberDecimalFormatter.setParseBigDecimal(true);
		numberDecimalFormatter.setMinimumFractionDigits(2);
		numberDecimalFormatter.setMaximumFractionDigits(2);

		try {
			numberDecimalFormatter.setRoundingMode(RoundingMode.HALF_DOWN);
		} catch (Exception exc) {
			ZLog.exception(677315, exc);
		}
	}

	public static String getISOExtendedFormattedDateForUTCTime(long lUTCTime) {
		Date date = new Date(lUTCTime);
		return getISOExtendedFormattedDateForDate(date);
	}

	public static String getISOExtendedFormattedDateForDate(Date date) {
		// Uses the default time zone and locale. Milliseconds follow a colon, not a dot.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		String dateFormatted = formatter.format(date);
		return dateFormatted;
	}

	public static String getFormattedDateForUTCTimestamp(long timestamp) {
		// Uses the device time zone. Day and month are not zero-padded, and MONTH is zero-based,
		// hence the +1.
		Calendar utcDate = Calendar.getInstance(TimeZone.getDefault());
		utcDate.setTimeInMillis(timestamp);
		return utcDate.get(Calendar.DAY_OF_MONTH) + "/" + (utcDate.get(Calendar.MONTH) + 1) + "/" + utcDate.get(Calendar.YEAR);
	}

	public static String getFormattedDate(Date date, String sDateFormat) {
		return DateFormat.format(sDateFormat, date).toString();
	}

	public static Extras getInstance() {

		if (null == instance) {
			instance = new Extras();
		}

		return instance;
	}

	public static String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try (buffreader) {
			// Every line, the last included, gets '\n', whatever line endings the resource has. An
			// IOException mid-read discards the text read so far and returns null.
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	/**
	 * Dado um valor int converte ele para a "base" especificada e completa com "0" o lado esquerdo para completar
	 * a "length" desejada.
	 * 
	 * @param number
	 *            - Valor a ser convertido para string.
	 * @param radix
	 *            - Base do resultado.
	 * @param length
	 *            - Comprimento final do valor.
	 * @return String formatada.
	 */
	public static String rPadZero(int number, int radix, int length) {
		String string = Integer.toString(number, radix);
		// Zeros go on the left. For number 10, radix 16, length 4: "a" replaces the last place of
		// "0000", giving "000a". A converted string longer than length makes the start index
		// negative and throws.
		return new StringBuilder().append(String.format("%0" + length + "d", 0)).replace(length - string.length(), length, string).toString();
	}

	/**
	 * A string already at or over the total length is returned unchanged.
	 */
	public static String rPadCharToTotalLength(String s, char c, int totalStringLength) {
		int sLength = s.length();
		for (int i = sLength; i < totalStringLength; i++) {
			s = s + c;
		}
		return s;
	}

	public static String lPadCharToTotalLength(String s, char c, int totalStringLength) {
		int sLength = s.length();
		String sTemp = "";
		for (int i = sLength; i < totalStringLength; i++) {
			sTemp = sTemp + c;
		}
		sTemp = sTemp + s;
		return sTemp;
	}

	/**
	 * A zero or negative count returns s unchanged.
	 */
	public static String rPadNChars(String s, char c, int numberOfCharsToAdd) {
		for (int i = 0; i < numberOfCharsToAdd; i++) {
			s = s + c;
		}
		return s;
	}

	public static String lPadNChars(String s, char c, int numberOfCharsToAdd) {
		String sTemp = "";
		for (int i = 0; i < numberOfCharsToAdd; i++) {
			sTemp = sTemp + c;
		}
		sTemp = sTemp + s;
		return sTemp;
	}

	public static StringBuffer createLongStringFromVectorOfStrings(Vector<String> v) {
		StringBuffer sb = null;
		Iterator<String> vInterator = v.iterator();

		sb = new StringBuffer();

		while (vInterator.hasNext()) {
			// Elements are joined with no separator. An empty vector gives an empty buffer.
			sb.append(vInterator.next());
		}
		return sb;
	}

	public static StringBuffer createLongStringFromVectorOfStringsToDebug(Vector<String> v) {
		StringBuffer sb = null;
		String s = null;
		Iterator<String> vInterator = v.iterator();

		sb = new StringBuffer();
		int sumOfStrings = 0;
		while (vInterator.hasNext()) {
			s = vInterator.next();
			sumOfStrings = sumOfStrings + s.length();
			// Each element gives "SIZE: n - text" on its own line. The total is appended without a
			// trailing newline. A null element throws.
			sb.append("SIZE: ").append(Integer.toString(s.length())).append(" - ").append(s).append("\n");

		}

		sb.append("TOTAL SIZE=" + sumOfStrings);
		return sb;
	}

	/**
	 * Turns a locale currency string into cents-style typed entry: the current value shifts one
	 * decimal place left and the digit becomes the new last cent. In pt_BR, "R$ 1,23" parses to
	 * 1.23, moves right to 1230, adding 5 gives 1235, and moving left two places gives 12.35. A
	 * value above 9 carries into higher places, so 12 gives 12.42. A string the currency formatter
	 * cannot parse is logged and the exception is rethrown.
	 */
	public static BigDecimal addDigitToBigDecimal(String sCurrentValue, int intDigitValue) throws Exception {
		try {

			BigDecimal newValue = null;
			BigDecimal customValue = null;

			// Converte o valor estimado para um BigDecimal de acordo com o
			// Locale preferencial do Android.
			customValue = (BigDecimal) Extras.getInstance().currencyDecimalFormatter.parse(sCurrentValue);

			// Move o ponto decimal tres casas para a direita.
			newValue = customValue.movePointRight(3);

			// Adiciona o valor do digito ao BigDecimal.
			newValue = newValue.add(new BigDecimal(Integer.toString(intDigitValue)));

			// Move a virgula duas casas para a esquerda.
			newValue = newValue.movePointLeft(2);

			return newValue;

		} catch (Exception exception) {

			// ----------------- TRACE: 677510
			ZLog.exception(677510, exception);
			throw exception;

		}
	}

	/**
	 * Recebe um BigDecimal e o formata como String de acordo com as regras locais. Ex. pt_BR -> 1,00 | en_US -> 1.00
	 * 
	 * @param value
	 * @return Numero convertido para String de acordo com as regras do local.
	 */
	public String formatBigDecimalAsLocalString(BigDecimal value) {
		String sFormattedValue = null;

		// Grouping is on and the separator is always shown, so 1234.5 gives "1.234,50" in pt_BR.
		sFormattedValue = this.numberDecimalFormatter.format(value);

		return sFormattedValue;
	}

	public static String formatBigDecimalAsMoneyString(BigDecimal value) {
		return Extras.getInstance().currencyDecimalFormatter.format(value);
	}

	/**
	 * "R$" must be removed before "$", or a bare "R" would be left. The BigDecimal constructor
	 * accepts only plain digits with '.' as the separator. Grouping, spaces or a locale comma such
	 * as "1,23" make it fail, and that failure is logged and gives null.
	 */
	public BigDecimal getBigDecimalFromMoneyString(String sMoneyValue) {
		try {
			sMoneyValue = sMoneyValue.replace("R$", "");
			sMoneyValue = sMoneyValue.replace("$", "");

			// Convert the String to a BigDecimal value.
			return new BigDecimal(sMoneyValue);
		} catch (Exception e) {
			// -------------------- TRACE: 677231
			ZLog.exception(677231, e);
			return null;
		}
	}

	private String sCurrencySymbol;

	/**
	 * Convert a INTEGER value into a padded String. Example: integerNumber = 4 numberLength = 20 Result =
	 * "00000000000000000004"
	 * 
	 * @param number
	 * @param numberLength
	 * @return
	 */
	public static String leftPadZerosInteger(int number, int numberLength) {
		// Shorter numbers get leading zeros. Longer ones are never cut. A negative number keeps
		// its sign ahead of the zeros, so -4 with width 5 gives "-0004".
		return String.format("%0" + numberLength + "d", number);
	}

	public static String getAdjustedFixedWidthTextForNewWidth(String sText, int iDesiredWidth) {
		return null;
	}

	/**
	 * getString returns the text "null" for a JSON null, which is why the name is compared with
	 * that literal. A missing key or object is logged and falls through to the same parameter used
	 * for an unnamed cardholder.
	 */
	public static String getReceiptCardholderName(JSONObject joTransactionResponse) {
		if (null != joTransactionResponse) {
			try {
				String sCardholderName = joTransactionResponse.getJSONObject("payment_method").getString("holder_name");
				if ( 0 != sCardholderName.compareTo("null") ) {
					return sCardholderName;
				} else {
					return APIParameters.getInstance().getStringParameter("unidentified_cardholder_name");
				}
			} catch (Exception e) {
				ZLog.exception(300026, e);
			}
		}
		
		return APIParameters.getInstance().getStringParameter("unidentified_cardholder_name");
	}

	/**
	 * Statements are split at ';' and run one by one. A statement whose "BEGIN" comes before its
	 * first ';' runs up to the first ';' after the next "END", so trigger bodies stay whole.
	 * Matching is case-sensitive. Text after the last ';' is never executed.
	 */
	public static void executeSQLScriptFromString(SQLiteDatabase db, String sqlScript) {
		int currentOffset = 0;
		int beginTagPosition = 0;
		int commandSeparatorPosition = 0;

		do {
			beginTagPosition = sqlScript.indexOf("BEGIN", currentOffset);

			commandSeparatorPosition = sqlScript.indexOf(";", currentOffset);

			if ( (-1 != beginTagPosition) || (-1 != commandSeparatorPosition) ) {
				// Detect if a command contains an instruction BEGIN...END
				// block.
				if ( (beginTagPosition < commandSeparatorPosition) && (-1 != beginTagPosition) ) {
					// A BEGIN...END block locate the next command delimiter
					// starting from the END position.
					commandSeparatorPosition = sqlScript.indexOf(";", sqlScript.indexOf("END", currentOffset));
				} else {
					// The command does not have a BEGIN...END block. Just get
					// the next ";" position for the command.
					commandSeparatorPosition = sqlScript.indexOf(";", currentOffset);
				}

				String sql = sqlScript.substring(currentOffset, commandSeparatorPosition);

				try {
					// A failing statement is only logged, and the following statements still run.
					db.execSQL(sql);
				} catch (Exception e) {
					Log.w("executeSQLScriptFromStr", "EXCEPTION SQL", e);
				}
				currentOffset = commandSeparatorPosition + 1;
			}
		} while ( (-1 != beginTagPosition) || (-1 != commandSeparatorPosition) );
	}

	/**
	 * Returns the newer of the GPS and network fixes. A missing fix counts as time 0. A tie,
	 * including both fixes missing, returns the network fix, which may then be null. A missing
	 * permission surfaces as SecurityException.
	 */
	public static Location getLastBestLocation() throws SecurityException, Exception {
		Context applicationContext = ZoopAPI.getApplicationContext();
		if (null != applicationContext) {
			LocationManager mLocationManager = (LocationManager) applicationContext
					.getSystemService(Context.LOCATION_SERVICE);
			Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			long GPSLocationTime = 0;
			if (null != locationGPS) {
				GPSLocationTime = locationGPS.getTime();
			}

			long NetLocationTime = 0;
			if (null != locationNet) {
				NetLocationTime = locationNet.getTime();
			}

			if (0 < (GPSLocationTime - NetLocationTime)) {
				return locationGPS;
			} else {
				return locationNet;
			}
		} else {
			return null;
		}
	}

	public static String getLastBestLocationStringFormatted() throws SecurityException, Exception {
		Location currentLocation = getLastBestLocation();
		// A location with no accuracy or altitude leaves that field empty. With no location at
		// all, "(LocNA)" is returned.
		if (null != currentLocation) {
			StringBuffer sb = new StringBuffer();
			sb.append(currentLocation.getLatitude());
			sb.append('/');
			sb.append(currentLocation.getLongitude());
			sb.append('/');
			if (currentLocation.hasAccuracy()) {
				sb.append(currentLocation.getAccuracy());
			}
			sb.append('/');
			if (currentLocation.hasAltitude()) {
				sb.append(currentLocation.getAltitude());
			}
			sb.append('/');
			sb.append(currentLocation.getTime());
			return sb.toString();
		} else {
			return "(LocNA)";
		}
	}

	public static Date getDateFromFullZoopAPITimestampString(String sTimestamp) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz");
		Date parsedData = dateFormat.parse(sTimestamp);
		return parsedData;
	}

	public static String getDateString(Date date) {
		java.text.DateFormat s = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
		String formatedDate = s.format(date);
		return formatedDate;
	}

	public static String generate16CharProgressLineWithPercentage(int currentStep, int totalSteps) {
		int lineSizeInChars = 16;
		char[] progressBarChars = new char[lineSizeInChars];

		int currentPercentage = (100 / totalSteps) * currentStep;
		int currentProgressBarChars = (lineSizeInChars / totalSteps) * currentStep;
		String sCurrentPercentage = Integer.toString(currentPercentage) + "%";

		for (int i = 0; i < currentProgressBarChars; i++) {
			progressBarChars[i] = '=';
		}
		int centerPositionStart = (lineSizeInChars / 2) - (sCurrentPercentage.length() / 2);

		// Copy the current percentage string to the middle of the progress bar.
		System.arraycopy(sCurrentPercentage.toCharArray(), 0, progressBarChars, centerPositionStart, sCurrentPercentage.length());

		return "";
	}

	public static String getURL(String sURLId) {

		String sURL = APIParameters.getInstance().getStringParameter(sURLId);

		return URLReplacer.replaceBaseURL(sURL);
	}

	public static String getURL(int iURLResource) {
		String sURL = APIParameters.getInstance().getStringParameter(iURLResource);

		return URLReplacer.replaceBaseURL(sURL);
	}

	/**
	 * <pre>
	 *     Maps a Transaction Acquirer Response code to the checkout page message
	 * shown on the payment terminal.
	 * 	The message is read from the API parameter named "878224" followed by the
	 * response code, coded like so:
	 * 		[customer message]#[checkout page message]|[checkout explanation message]
	 * 	The "|[checkout explanation message]" part is optional.
	 * </pre>
	 * 
	 * @param responseCode - response code returned by transaction acquirer.
	 * @return The checkout page message associated with the specified transaction response code.
	 */
	public static String getTransactionAcquirer16CharCheckoutMessageForResponseCode(String responseCode) {
		// int + String concatenates, so code "05" reads parameter "87822405". The result runs from
		// after '#' to '|' or the end. With no '#', indexOf gives -1, so it starts at 0.
		String sComposedMessage = APIParameters.getInstance().getStringParameter(878224 + responseCode);

		// Check if there is a explanation inside the checkout message.
		int endOfMessage = sComposedMessage.indexOf('|');
		if (-1 != endOfMessage) {
			return sComposedMessage.substring(sComposedMessage.indexOf("#") + 1, endOfMessage);
		} else {
			return sComposedMessage.substring(sComposedMessage.indexOf("#") + 1);
		}
	}

	/**
	 * <pre>
	 *     Maps a Transaction Acquirer Response code to the message shown to the
	 * cardholder on the payment terminal.
	 * 	The message is read from the API parameter named "878224" followed by the
	 * response code, coded like so:
	 * 		[customer message]#[checkout page message]|[checkout explanation message]
	 * </pre>
	 * 
	 * @param responseCode - response code returned by transaction acquirer.
	 * @return A string containing the customer message associated with the specified transaction response code.
	 */
	public static String getTransactionAcquirer16CharCustomerMessageForResponseCode(String responseCode) {
		// With no '#' the end index is -1 and substring throws. Nothing here catches it.
		String sComposedMessage = APIParameters.getInstance().getStringParameter(878224 + responseCode);
		return sComposedMessage.substring(0, sComposedMessage.indexOf("#"));
	}

	/**
	 * Get the transaction explanation message for response code.
	 * This function retrieves the API Parameter string named "878224" followed by the response code
	 * and extracts from this string the portion after the "|" delimiter.
	 * 
	 * @param responseCode Acquirer response code.
	 * @return Acquirer Transaction explanation message.
	 */
	public static String getTransactionAcquirerCheckoutExplanationMessage(String responseCode) {
		String sComposedMessage = APIParameters.getInstance().getStringParameter(878224 + responseCode);
		// With no '|' the index is -1 + 1 = 0, so the whole composed string is returned.
		return sComposedMessage.substring(sComposedMessage.indexOf('|') + 1);
	}

	/**
	 * <pre>
	 * Return a JSONObject representing the Zoop Bluetooth Terminal, with the
	 * attributes "name", "uri" (btspp://[address]), "communication", "persistent",
	 * "dateTimeDetected" and "manufacturer".
	 * </pre>
	 * 
	 * @param psBluetoothName
	 * @param psBluetoothAddress
	 * @param psDateTimeSelected
	 * @return A JSONObject with the attributes listed above.
	 * @throws Exception
	 */
	public static JSONObject getZoopTerminalJSONObjectForBluetoothPinpad(String psBluetoothName, String psBluetoothAddress,
			String psDateTimeSelected) throws Exception {

		// Bluetooth entries are always persistent, and the manufacturer is fixed whatever the
		// device name. getMACAddressFromURI reads the address back from "uri".
		JSONObject joZoopTerminal = new JSONObject();

		joZoopTerminal.put("name", psBluetoothName);

		// The Bluetooth Address will be placed on the "uri" attribute of the
		// JSON Object.
		joZoopTerminal.put("uri", "btspp://" + psBluetoothAddress);

		joZoopTerminal.put("communication", "Bluetooth");
		joZoopTerminal.put("persistent", true);
		joZoopTerminal.put("dateTimeDetected", psDateTimeSelected);

		// Set the manufacturer for this Bluetooth device.
		joZoopTerminal.put("manufacturer", "PAX");

		return joZoopTerminal;
	}

	public static JSONObject getZoopTerminalJSONObjectForUSBPinpad(String sUSBVendorName, String sUSBProductName,
			int piVendorId, int piProductId, String psDateTimeSelected) throws Exception {

		JSONObject joZoopTerminal = new JSONObject();

		joZoopTerminal.put("name", sUSBVendorName + " " + sUSBProductName);

		// zusb://<vID>:<pID> with Vendor ID and Product ID.
		joZoopTerminal.put("uri", "zusb://" + piVendorId + ":" + piProductId);

		joZoopTerminal.put("communication", "USB");
		joZoopTerminal.put("persistent", false);
		joZoopTerminal.put("dateTimeDetected", psDateTimeSelected);

		// Set the Vendor Name as the manufacturer for this USB Device.
		joZoopTerminal.put("manufacturer", sUSBVendorName);

		return joZoopTerminal;
	}

	/**
	 * Locate the attached USB device matching the vendor ID and product ID in the "uri"
	 * (zusb://[vendorId]:[productId]) of the specified Zoop USB pinpad.
	 * 
	 * @param context
	 * @param usbManager
	 * @param joZoopUSBPinpad
	 * @return The matching USB device, or null if none is found.
	 */
	public static UsbDevice getZoopUSBTerminals(Context context, UsbManager usbManager, JSONObject joZoopUSBPinpad) {

		try {
			String sURI = joZoopUSBPinpad.getString("uri");

			// Get the separator between vendorID and productID.
			int iCollonSeparator = sURI.indexOf(":", 8);

			// Get the vendorID and the productID as integers.
			int iSelectedVendorId = Integer.parseInt(sURI.substring(7, iCollonSeparator));
			int iEndOfProductId = sURI.indexOf('/', iCollonSeparator + 1);
			if (-1 == iEndOfProductId) {
				iEndOfProductId = sURI.length();
			}
			String sProductId = sURI.substring(iCollonSeparator + 1, iEndOfProductId);
			int iSelectedProductId = Integer.parseInt(sProductId);

			HashMap<String, UsbDevice> deviceList = null;

			// Start searching for USB devices.
			deviceList = usbManager.getDeviceList();

			// This iterator will be used to enumerate the list of devices...
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice usbDeviceFromList = null;
			UsbDevice usbDeviceFound = null;

			// Returns the first device with both IDs equal. With two identical devices attached,
			// the choice follows the map's iteration order.
			while (deviceIterator.hasNext()) {
				usbDeviceFromList = deviceIterator.next();

				if ( (iSelectedVendorId == usbDeviceFromList.getVendorId())
						&& (iSelectedProductId == usbDeviceFromList.getProductId()) ) {
					usbDeviceFound = usbDeviceFromList;
					break;
				}
			}

			return usbDeviceFound;
		} catch (Exception exc) {
			// ----------------------- TRACE 677598
			ZLog.exception(677598, exc);
		}

		return null;
	}

	/**
	 * Return a JSONObject representing the Zoop Bluetooth Terminal for the specified Bluetooth device.
	 * 
	 * @param pbtDevice
	 * @param psDateTimeDiscovered
	 * @return A JSONObject as built by getZoopTerminalJSONObjectForBluetoothPinpad.
	 * @throws Exception
	 */
	public static JSONObject getZoopTerminalJSONObjectFromBluetoothDevice(BluetoothDevice pbtDevice, String psDateTimeDiscovered)
			throws Exception {
		// getName returns null when the name is unavailable. JSONObject.put with a null value
		// leaves "name" out of the object.
		return getZoopTerminalJSONObjectForBluetoothPinpad(pbtDevice.getName(), pbtDevice.getAddress(), psDateTimeDiscovered);
	}

	public static String getMACAddressFromURI(String psZoopTerminalURI) {

		String sMACAddressFromURI = null;

		// Notice that the URI can be a MAC Address (XX:XX:XX:XX:XX:XX) without
		// the protocol (btspp://)
		// or it can have the protocol, which uses two slashes (//) to
		// separate the MAC Address.
		int iIndexOfSeparator = psZoopTerminalURI.indexOf("//");

		if (-1 == iIndexOfSeparator) {
			// Not preceded by the protocol...
			sMACAddressFromURI = psZoopTerminalURI;
		} else {
			// Address preceded by the protocol.
			sMACAddressFromURI = psZoopTerminalURI.substring(iIndexOfSeparator + 2);
		}

		return sMACAddressFromURI;
	}

	/**
	 * Return the string for the matching Terminal Manufacturer registered in the APIParameters by String parameters
	 * starting with ZTM:. 
	 * ex. ZTM:PAX=MPOS*
	 * 
	 * @param psZoopTerminalName
	 * @return Zoop Manufacturer name (as defined in the code).
	 */
	public static String getZoopTerminalManufacturerByTerminalName(String psZoopTerminalName) {

		APIParameters ap = APIParameters.getInstance();
		String[] saTerminalManufacturersListWithRegex = ap.getParameterNamesByString("ZTM:", true);

		String sRegexPattern = null;
		for (int i = 0; i < saTerminalManufacturersListWithRegex.length; i++) {

			sRegexPattern = ap.getStringParameter(saTerminalManufacturersListWithRegex[i]);

			// matches() must cover the whole name, and the first matching parameter in array order
			// wins. For parameter "ZTM:ABC" with value "ABC-.*", terminal "ABC-12" returns "ABC".
			// An invalid pattern throws PatternSyntaxException here.
			if (psZoopTerminalName.matches(sRegexPattern)) {
				// Return the string that represents the manufacturer (the part after "ZTM:").
				return saTerminalManufacturersListWithRegex[i].substring(saTerminalManufacturersListWithRegex[i].indexOf(':') + 1);
			}

		}

		return null;
	}

	/**
	 * This function verifies if the Android Device is currently connected to a WiFi network.
	 * 
	 * <BR>
	 * Notice that the requester must have the permission "android.permission.ACCESS_NETWORK_STATE" in order to be able to access
	 * information about networks and this function.
	 * 
	 * @param applicationContext
	 *            - Android Context.
	 * @return Boolean value indicating if the Android device is connected to a WiFi network or not.
	 */
	public static boolean isConnectedViaWifi(Context applicationContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return null != mWifi && mWifi.isConnected();
	}

	/**
	 * @param sTerminalAndApplicationMessage
	 * @return The terminal message (the part before "#"), or null on failure.
	 */
	public static String getTerminalMessageFromTerminalAndApplicationZoopMessage(String sTerminalAndApplicationMessage) {
		String sTerminalMessage = null;

		try {
			// With no '#' the end index is -1, so the exception is logged and null is returned.
			// Null input also gives null.
			sTerminalMessage = sTerminalAndApplicationMessage.substring(0, sTerminalAndApplicationMessage.indexOf('#'));
		} catch (Exception e) {
			// ---------------- 677577
			ZLog.exception(677577, e);
		}
		return sTerminalMessage;
	}

	public static String getApplicationMessageFromTerminalAndApplicationZoopMessage(String sTerminalAndApplicationMessage) {
		String sApplicationMessage = null;

		try {

			// The message runs from after '#' to '|' or the end. With no '#' it starts at 0. A '|'
			// placed before '#' makes substring throw, which is logged and gives null.
			int indexOfCommentSeparator = sTerminalAndApplicationMessage.indexOf('|');

			if (indexOfCommentSeparator > -1) {
				sApplicationMessage = sTerminalAndApplicationMessage.substring(sTerminalAndApplicationMessage.indexOf('#') + 1,
						indexOfCommentSeparator);
			} else {
				sApplicationMessage = sTerminalAndApplicationMessage.substring(sTerminalAndApplicationMessage.indexOf('#') + 1);

			}

		} catch (Exception e) {
			// -------------- 677578
			ZLog.exception(677578, e);
		}
		return sApplicationMessage;
	}

	/**
	 * Get's the application comment for Zoop's Terminal Display.
	 * 
	 * @param sTerminalAndApplicationMessage
	 *            - Terminal's display message and application's comment.
	 * @return Application's comment to show on Terminal's display.
	 */
	public static String getApplicationCommentFromTerminalAndApplicationZoopMessage(String sTerminalAndApplicationMessage) {
		String sApplicationComment = null;

		try {

			// A missing '|' or an empty comment after it both give null.
			int indexOfCommentSeparator = sTerminalAndApplicationMessage.indexOf('|');

			if (indexOfCommentSeparator > -1) {
				sApplicationComment = sTerminalAndApplicationMessage.substring(indexOfCommentSeparator + 1);
				if (0 == sApplicationComment.length()) {
					sApplicationComment = null;
				}
			} else {
				sApplicationComment = null;
			}

		} catch (Exception e) {
			// -------------- 677578
			ZLog.exception(677578, e);
		}
		return sApplicationComment;
	}

	/**
	 * This function will process the terminal specified message, single or two lined, and center each displayed line
	 * based on the specified terminal number of columns for line.
	 * 
	 * @param iNumberOfColumnsPerLine
	 *            - Number of columns per line in the terminal display.
	 * @param sMessage
	 *            - String to be centered in the specified terminal columns and lines.
	 * @return String formatted to be centered in the specified terminal width.
	 */
	public static String formatTerminalMultilineCenteredStrings(int iNumberOfColumnsPerLine, String sMessage) {
		// The line has a "newline" character.
		int indexOfNewLine = sMessage.indexOf('\n');

		// Only the first newline splits. Each line is padded to the full width and joined without
		// a newline, relying on the display to wrap at the column count. At 16 columns, "CDE"
		// becomes 6 spaces, "CDE" and 7 spaces.
		if (-1 != indexOfNewLine) {
			// There are two lines of message, center each one.
			String sLine1 = sMessage.substring(0, indexOfNewLine);
			String sLine2 = sMessage.substring(indexOfNewLine + 1);
			return getCenteredString(iNumberOfColumnsPerLine, sLine1) + getCenteredString(iNumberOfColumnsPerLine, sLine2);
		} else {
			// Not two lined message. Center a single line.
			return getCenteredString(iNumberOfColumnsPerLine, sMessage);
		}
	}

	/**
	 * Get a centered line string to display on a formated width display.
	 * 
	 * @param iNumberOfColumnsPerLine
	 *            - Number of columns visible for a string.
	 * @param lineText
	 *            - String to be formatted to center it's value on the display when printing.
	 * @return A String that will fit the display centered.
	 */
	public static String getCenteredString(int iNumberOfColumnsPerLine, String lineText) {
		// An odd gap puts the extra space on the right. Width 16 and "HELLO" gives 11: 5 spaces
		// left and 6 right. A line longer than the width gives a negative count, so no padding is
		// added and the text is returned unchanged.
		int iSpacesToPadAndGetCenteredString = (iNumberOfColumnsPerLine - lineText.length());
		String sCenteredString = "";

		if (1 == (iSpacesToPadAndGetCenteredString % 2)) {
			// Pad the right side with one more char.
			int iSpaces = (iSpacesToPadAndGetCenteredString - 1) / 2;
			sCenteredString = Extras.lPadNChars(lineText, ' ', iSpaces);
			sCenteredString = Extras.rPadNChars(sCenteredString, ' ', iSpaces + 1);
		} else {
			// Pad right and left equally.
			int iSpaces = iSpacesToPadAndGetCenteredString / 2;
			sCenteredString = Extras.lPadNChars(lineText, ' ', iSpaces);
			sCenteredString = Extras.rPadNChars(sCenteredString, ' ', iSpaces);
		}
		return sCenteredString;
	}

	/**
	 * Displays the application message and explanation of a full Terminal message in the application.
	 * 
	 * @param applicationDisplayListener
	 *            - Listener interface of class that implements the actual show message interface.
	 * @param sFullMessage
	 *            - String containing [terminal message]#[application message]|[explanation].
	 * @param messageType
	 *            - Type of the message to be displayed at the application interface level.
	 */
	public static void showFullTerminalMessageInApplication(ApplicationDisplayListener applicationDisplayListener, String sFullMessage,
			TerminalMessageType messageType) {
		try {

			// Without the optional explanation the whole rest is the Application Message.
			if (-1 == sFullMessage.indexOf('|')) {
				applicationDisplayListener.showMessage(sFullMessage.substring(sFullMessage.indexOf('#') + 1), messageType);
				return;
			}

			// Extract the Application Message.
			String sMessageOnApp = sFullMessage.substring(sFullMessage.indexOf('#') + 1, sFullMessage.indexOf('|'));
			String sExplanationOnApp = sFullMessage.substring(sFullMessage.indexOf('|') + 1);

			applicationDisplayListener.showMessage(sMessageOnApp, messageType, sExplanationOnApp);

		} catch (Exception e) {
			// -------- TRACE: 677569
			ZLog.exception(677569, e);
		}
	}

	/**
	 * Performs a look up of a number on a String of numbers separated by a character, using 'indexOf'
	 * on both wrapped in the separator, so that only whole entries match.
	 * 
	 * @param sList
	 *            - String of numbers to search.
	 * @param cSeparator
	 *            - Character for numbers separation
	 * @param iLookupNumber
	 *            - Number to search on the list.
	 * @return boolean indicating if the number is on the list
	 */
	public static boolean inStringList(String sList, char cSeparator, int iLookupNumber) {
		String sNumber = Integer.toString(iLookupNumber);

		if ((cSeparator + sList + cSeparator).indexOf(cSeparator + sNumber + cSeparator) > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return an Iterable matching pattern in the specified input string.
	 * 
	 * @param p
	 *            - RegExp pattern to evaluate
	 * @param input
	 *            - Input string sample.
	 * @return Found match pattern result in an iterable.
	 */
	public static Iterable<MatchResult> allMatches(final Pattern p, final CharSequence input) {
		// Each iterator() call makes a new Matcher, so the Iterable can be walked more than once
		// and by separate iterators.
		return new Iterable<MatchResult>() {
			@Override
			public Iterator<MatchResult> iterator() {
				return new Iterator<MatchResult>() {
					// Use a matcher internally.
					final Matcher matcher = p.matcher(input);
					// Keep a match around that supports any interleaving of hasNext/next calls.
					MatchResult pending;

					@Override
					public boolean hasNext() {
						// Lazily fill pending, and avoid calling find() multiple times if the
						// clients call hasNext() repeatedly before sampling via next().
						if (pending == null && matcher.find()) {
							// toMatchResult takes a snapshot, so a later find() does not change a
							// result already handed out.
							pending = matcher.toMatchResult();
						}
						return pending != null;
					}

					@Override
					public MatchResult next() {
						// Fill pending if necessary (as when clients call next() without hasNext()),
						// throw if not possible.
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						// Consume pending so next call to hasNext() does a find().
						MatchResult next = pending;
						pending = null;
						return next;
					}

					/** Required to satisfy the interface, but unsupported. */
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
}
