/*
 * Builds and maintains a list of candidate printer devices, each a JSONObject with at least "uri"
 * and "communication", from bonded Bluetooth devices, stored "ZPL#" entries, attached USB devices
 * and live Bluetooth discovery, and records the user's choice. The constructor migrates older
 * "ZPTerm" storage and reads the interface masks and retry settings. startPrintersDiscovery() then
 * seeds the list, registers the Bluetooth and USB receivers and starts discovery, pushing each new
 * device to the DeviceSelectionListener. requestZoopDeviceSelection() stores the chosen device
 * under "ZPL#"+uri and writes that key into "szp", which getCurrentSelectedZoopTerminal() follows
 * back to the stored JSON. Callers need startPrintersDiscovery() before selection, since both the
 * list and the USB receiver are created there.
 */
package com.welvetix.zoopandroidsdk.printer;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class PrinterListManager {
    private Context mContext;
    /**
     * Stays null until startPrintersDiscovery() and is replaced on every start. Both receivers,
     * the seeding step and getIndexForZoopDevice() read and append to this same vector, and the
     * listener gets this instance rather than a copy.
     */
    Vector<JSONObject> vectorZoopPrinters         = null;
    DeviceSelectionListener deviceSelectionListener;

    /**
     *
     * @param pDeviceSelectionListener receives the device list updates and the selection result
     * @param pContext context used to register the receivers and access the USB service
     */
    public PrinterListManager( DeviceSelectionListener pDeviceSelectionListener, Context pContext)
    {
        mContext                = pContext;
        deviceSelectionListener = pDeviceSelectionListener;
        // Migration runs before the masks below are read; it only touches stored parameters and
        // "szp", so the order between the two does not matter.
        migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters.getInstance());

        // With no stored value the mask is 0x01|0x02|0x04 = 7, so all three interface types are
        // allowed.
        iDefaultInterfaceTypes     = APIParameters.getInstance().getIntParameter( 878483, (INTERFACE_TYPE_BLUETOOTH | INTERFACE_TYPE_USB | INTERFACE_TYPE_WIFI));
        iDeniedInterfaceTypes      = APIParameters.getInstance().getIntParameter( 878484, 0);

        iNumberOfDiscoveryOnOffAttempts                 = APIParameters.getInstance().getIntParameter(878487, 15);
        // The stored value is in seconds; the default 8 becomes 8000 ms between forced discovery
        // restarts.
        lMillisecondsBetweenDiscoveryOnOffAttempts      = 1000 * APIParameters.getInstance().getIntParameter(878488, 8);
    }

    /**
     * Bit flags, combined with | and tested with &, so one int can carry any set of interfaces.
     */
    public static final int INTERFACE_TYPE_BLUETOOTH    = 0x01;
    public static final int INTERFACE_TYPE_USB          = 0x02;
    public static final int INTERFACE_TYPE_WIFI         = 0x04;
    public static final int INTERFACE_TYPE_ALL_AVAILABLE= INTERFACE_TYPE_BLUETOOTH | INTERFACE_TYPE_USB | INTERFACE_TYPE_WIFI;

    /**
     * String.matches needs the whole name to match the stored regex, not just a part of it.
     */
    private boolean checkIfTerminalNameIsAZoopTerminal( String sBtName ) {
        String regexTerminalsAccepted = APIParameters.getInstance().getStringParameter("AS.regexTerminalsAccepted");
        return sBtName.matches(regexTerminalsAccepted);
    }

    /**
     * Only stores the mask; nothing restarts here, so the new mask takes effect at the next
     * startPrintersDiscovery(). Example: request 0x03 with denied 0x02 logs a warning and keeps
     * 0x03 & ~0x02 = 0x01, Bluetooth only.
     */
    public void startPrintersDiscovery(int piDiscoveryInterfaceTypes) {

        if ( 0 != (piDiscoveryInterfaceTypes & iDeniedInterfaceTypes) ) {
            ZLog.warning(677587, piDiscoveryInterfaceTypes);
            piDiscoveryInterfaceTypes = piDiscoveryInterfaceTypes & ~iDeniedInterfaceTypes;
        }
        iDefaultInterfaceTypes = piDiscoveryInterfaceTypes;
    }

    IntentFilter  filterUSB                     = null;
    BroadcastReceiver mBluetoothReceiver        = null;
    BroadcastReceiver mUsbReceiver              = null;
    int iDefaultInterfaceTypes                  = 0;
    int iDeniedInterfaceTypes                   = 0;

    /**
     * Holds only the most recently scheduled task; each DISCOVERY_STARTED broadcast replaces it.
     */
    TimerTask timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery       = null;
    /**
     * Set true wherever discovery is started; nothing in this class sets it back to false, so the
     * timer cancel and the finished-restart stay armed for as long as the Bluetooth receiver is
     * registered.
     */
    boolean bBluetoothDiscoveryIsOn                                         = false;

    /**
     * Field initializers run before the constructor body, so this -1 and the 0 masks above are
     * always overwritten by the constructor. The counter is never reset, so the attempts are
     * shared by all discovery starts of one instance.
     */
    int iNumberOfDiscoveryOnOffAttempts = -1;
    long lMillisecondsBetweenDiscoveryOnOffAttempts;

    public void startPrintersDiscovery() {

        // The receivers of an earlier start are unregistered first.
        finishTerminalDiscovery();
        // A fresh vector per start, so devices found by an earlier run are not carried over except
        // through their stored "ZPL#" entries.
        vectorZoopPrinters = new Vector<JSONObject>();

        // Seeding comes before the receivers are registered so the listener gets the full list
        // before any single-device update arrives.
        initializeArrayListWithAvailableTerminals();
        if ( 0 != (INTERFACE_TYPE_BLUETOOTH & iDefaultInterfaceTypes) ) {
            mBluetoothReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent)
                {
                    try {
                        String action = intent.getAction();
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            // Discovery results skip names that match the accepted regex, the
                            // reverse of getAvailableZoopTerminalDevices(), which keeps only
                            // bonded devices whose names match.
                            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            //Only named devices which are not Zoop terminals and are not listed yet get added
                            if ((null != btDevice.getName()) && //Bluetooth devices have at times no names (!!!)
                                    (false == checkIfTerminalNameIsAZoopTerminal(btDevice.getName())) &&
                                    (false == isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(btDevice.getAddress()))) {
                                String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
                                JSONObject joZoopPrinter = Extras.getZoopTerminalJSONObjectFromBluetoothDevice(btDevice, sDateTimeDetected);

                                // Persisting here makes the device reappear as a stored entry in
                                // the next start's seeding, even if it is not found again.
                                APIParameters.getInstance().putGlobalStringParameter("ZPL#" + joZoopPrinter.getString("uri"), joZoopPrinter.toString());
                                vectorZoopPrinters.add(joZoopPrinter);
                                ZLog.t(677543, joZoopPrinter.toString(3));
                                // The index passed is that of the device just appended, i.e. the
                                // last position.
                                deviceSelectionListener.updateDeviceListForUserSelecion(joZoopPrinter, vectorZoopPrinters, vectorZoopPrinters.size()-1);
                            }
                        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.ERROR);

                            // The adapter-state extra is compared with
                            // BluetoothDevice.BOND_BONDED; on a match discovery starts and the
                            // flag is set.
                            if (BluetoothDevice.BOND_BONDED == state) {
                                BluetoothAdapter mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
                                mBluetoothAdapter.startDiscovery();
                                
                                bBluetoothDiscoveryIsOn = true;
                            }
                        }

                        else  if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                            // Each start spends one attempt and schedules a cancel after
                            // lMillisecondsBetweenDiscoveryOnOffAttempts. The cancel causes
                            // DISCOVERY_FINISHED, which restarts discovery, which arrives here
                            // again. With the defaults that is up to 15 cycles of 8 s; once the
                            // counter reaches 0 discovery runs to its own end and is still
                            // restarted by the finished branch.
                            if( iNumberOfDiscoveryOnOffAttempts > 0)
                            {
                                iNumberOfDiscoveryOnOffAttempts--;
                                ZLog.t(300054, iNumberOfDiscoveryOnOffAttempts);
                                timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery = new TimerTask() {
                                    public void run()
                                    {
                                        if (true == bBluetoothDiscoveryIsOn)
                                        {
                                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            mBluetoothAdapter.cancelDiscovery();
                                            // Cancels this task only; the Timer's thread is left
                                            // as it is.
                                            cancel();
                                        }
                                    }
                                };
                            
                                // A new Timer is created for every attempt rather than reusing
                                // one.
                                Timer timer = new Timer();
                                timer.schedule(timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery, lMillisecondsBetweenDiscoveryOnOffAttempts);
                            }
                        }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                            ZLog.t(300055, iNumberOfDiscoveryOnOffAttempts);

                            // Restarts discovery whenever it ends, whether by the timer cancel or
                            // on its own, so discovery keeps looping until
                            // finishTerminalDiscovery() unregisters this receiver.
                            if (true == bBluetoothDiscoveryIsOn) {
                                //Restart the discovery after a short pause
                                Thread.sleep(1000);
                                
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                mBluetoothAdapter.startDiscovery();
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any failure, such as a device JSON without "uri", is logged and that
                        // broadcast is dropped; the receiver stays registered.
                        ZLog.exception(677537, e);
                    }
                }
            };


            IntentFilter filterBluetooth = new IntentFilter();
            filterBluetooth.addAction(BluetoothDevice.ACTION_FOUND);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothReceiver, filterBluetooth);

            BluetoothAdapter mBluetoothAdapter          = BluetoothAdapter.getDefaultAdapter();
            // When Bluetooth is off, discovery is not started and the listener is told instead;
            // the registered receiver can still start it later from the state-changed branch.
            if ( mBluetoothAdapter.isEnabled() ) {
                mBluetoothAdapter.startDiscovery();
                
                bBluetoothDiscoveryIsOn = true;
            }
            else
                deviceSelectionListener.bluetoothIsNotEnabledNotification();
        }

        // The USB receiver is made on every start, because a listed USB printer can be selected
        // without USB discovery and its permission answer arrives here.
        {
            mUsbReceiver = new BroadcastReceiver() {
                public void onReceive (Context context, Intent intent)
                {
                    try {
                        String action = intent.getAction();

                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            ZLog.t("Zoop ACTION_USB_DEVICE_ATTACHED");

                            // Get the USB device from the attached intent
                            UsbDevice deviceUSBPinpad = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents());

                            // Names come from stored global parameters: vendor 1234 with product 5
                            // looks up "USBV1234" and "USBV1234P5".
                            String sUSBVendorName = getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
                            String sUSBProductName = getProductNameForVendorIdAndProductId(deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId());

                            String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());

                            // Both names must be stored or the device is ignored. Unlike the
                            // seeding scan, this path checks no vendor or product id list and no
                            // duplicates in the vector.
                            if ((null != sUSBProductName) && (null != sUSBVendorName)) {
                                JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForUSBPinpad(sUSBVendorName, sUSBProductName,
                                        deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId(), sDateTimeDetected);

                                vectorZoopPrinters.add(joZoopTerminal);
                                deviceSelectionListener.updateDeviceListForUserSelecion(joZoopTerminal, vectorZoopPrinters, vectorZoopPrinters.size()-1);

                                // Here the listener is notified before the entry is persisted, the
                                // reverse of the Bluetooth path.
                                APIParameters.getInstance().putGlobalStringParameter("ZPL#" + joZoopTerminal.getString("uri"), joZoopTerminal.toString());
                            }
                        } else
                            if (ACTION_USB_PERMISSION.equals(action)) {
                                // Locks the receiver object itself, so permission broadcasts are
                                // handled one at a time.
                                synchronized (this) {

                                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                        if (device != null) {

                                            // The device selected earlier in the field is used,
                                            // not the intent's device, which only has to be
                                            // non-null. A denied permission produces no callback
                                            // at all.
                                            int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);
                                            APIParameters.getInstance().putGlobalStringParameter("ZPL#" + joSelectedZoopDevice.getString("uri"), joSelectedZoopDevice.toString());

                                            APIParameters.getInstance().putGlobalStringParameter("szp", "ZPL#" + (joSelectedZoopDevice.getString("uri")));
                                            deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice, vectorZoopPrinters, iSelectedZoopDeviceIndex);
                                        }
                                    }
                                }
                            }

                        // A separate if, so it is tested for every action; only logging happens on
                        // detach.
                        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            ZLog.t("Zoop ACTION_USB_DEVICE_DETACHED");
                        }
                    }
                    catch (Exception e) {
                        ZLog.exception(677592, e);
                    }
                }
            };

            // The receiver exists even when USB is masked out, but it is registered for
            // attach/detach only when the USB bit is set. filterUSB survives across calls, so a
            // permission action added earlier by requestZoopDeviceSelection() stays in it.
            if ( 0 != ( INTERFACE_TYPE_USB & iDefaultInterfaceTypes ) ) {
                if (null == filterUSB)
                    filterUSB = new IntentFilter();


                filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                mContext.registerReceiver(mUsbReceiver, filterUSB);
            }
        }
    }

    public void enableDeviceBluetoothAdapter() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only asks the adapter to turn on; the new state arrives later as
        // ACTION_STATE_CHANGED to a registered Bluetooth receiver.
        if ( false == mBluetoothAdapter.isEnabled() )
            mBluetoothAdapter.enable();
    }

    /**
     * Callers treat a null result as an unknown vendor and skip the device.
     */
    public String getVendorNameForVendorId(int iVendorId) {
        return APIParameters.getInstance().getGlobalStringParameter("USBV" + iVendorId);
    }

    public String getProductNameForVendorIdAndProductId(int iVendorId, int iProductId) {
        return APIParameters.getInstance().getGlobalStringParameter("USBV" + iVendorId + "P" + iProductId);
    }
    
    /**
     * A linear scan with MAC addresses taken by Extras.getMACAddressFromURI from both sides; an
     * empty vector gives false, and a null vector or an entry without "uri" throws to the caller.
     */
    private boolean isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(String uri) throws Exception {
        for (JSONObject joZoopTerminal : vectorZoopPrinters) {
            String sMACAddressForNewDevice = Extras.getMACAddressFromURI(uri);
            String sBTDeviceAlreadyStored = Extras.getMACAddressFromURI(joZoopTerminal.getString("uri"));
            if (0 == sBTDeviceAlreadyStored.compareTo(sMACAddressForNewDevice))
                return true;                
        }
        return false;
    }

    public void finishTerminalDiscovery()
    {
        // Safe to call before any start: the Bluetooth receiver is unregistered only when present
        // and then cleared.
        if ( null != mBluetoothReceiver ) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }

        BluetoothAdapter mBluetoothAdapter          = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled even when this object did not start it.
        mBluetoothAdapter.cancelDiscovery();

        try {
            // mUsbReceiver is never cleared, so the first start (receiver still null) and any
            // repeated call land in the catch and are only logged.
            mContext.unregisterReceiver(mUsbReceiver);
        }
        catch( Exception e ) {
            ZLog.exception(677602, e);
        }
    }
    public void migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters ap)
    {
        try {
            // Runs once. The old keys stay, because the terminal list migrates them too.
            if ( ap.getBooleanParameter("migratedToZPL", false) )
                return;

            // Old entries are parameter names found by "ZPTerm"; each value holds text before and
            // after a '#'.
            String[] terminalParameterKeys = ap.getParameterNamesByString("ZPTerm", true);

            for (int i = 0; i < terminalParameterKeys.length; i++) {
                String sDeviceDetails = ap.getStringParameter(terminalParameterKeys[i]);

                // The address is the key without "ZPTerm" and the name is everything after the
                // first '#'. A value without '#' makes substring(0, -1) throw, which aborts the
                // loop before the flag is set, so migration retries on the next construction.
                String sbtAddress = terminalParameterKeys[i].replace("ZPTerm","");
                String sPairState = sDeviceDetails.substring(0, sDeviceDetails.indexOf('#'));
                String sDeviceName = sDeviceDetails.substring(sDeviceDetails.indexOf('#') + 1);

                String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
                JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForBluetoothPinpad(sDeviceName, sbtAddress, sDateTimeDetected);
                saveZoopTerminal(joZoopTerminal);
            }

            // The old selection is stored per seller; when present, the matching migrated entry is
            // looked up and set as "szp" through setSelectedTerminal().
            String sSelectedBluetoothTerminalAddress = ap.getStringParameter("sbta" + ZoopAPI.sSellerId);

            if (null != sSelectedBluetoothTerminalAddress) {
                JSONObject joCurrentlySelectedTerminal = new JSONObject(ap.getStringParameter("ZPL#btspp://" + sSelectedBluetoothTerminalAddress));
                setSelectedTerminal(joCurrentlySelectedTerminal);
                ZLog.t(677554, joCurrentlySelectedTerminal.toString(3));
            }
            // Set only after every step succeeded, since any exception jumps straight to the
            // catch.
            ap.putBooleanParameter("migratedToZPL", true);
        } catch ( Exception e ) {
            ZLog.exception(677539, e);
        }
    }

    /**
     * Returns a new vector, independent of vectorZoopPrinters, each entry stamped with the current
     * date and time.
     */
    public static Vector<JSONObject> getAvailableZoopTerminalDevices() throws Exception {

        Vector<JSONObject> vectorZoopTerminalDevices = new Vector<>();
        //Check if there are available devices to configure
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices are read before the enabled check; a disabled adapter then throws
        // ZoopTerminalException instead of returning a list.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if ( ! mBluetoothAdapter.isEnabled() ) {
            throw new ZoopTerminalException(677001, 8781022, 0, APIParameters.getInstance().getStringParameter(9659479));
        }

        ZLog.t(677169);
        for (BluetoothDevice bt : pairedDevices)
        {
            ZLog.t( 677170, bt.getName() + "/ "+ bt.getAddress(), bt.getBondState() );
            String regexTerminalsAccepted   = APIParameters.getInstance().getStringParameter("AS.regexTerminalsAccepted");

            // Unnamed devices are skipped, and only names fully matching the regex are kept.
            if( null == bt.getName() || !bt.getName().matches(regexTerminalsAccepted)) {
                continue;
            }

            ZLog.t(677276, bt.getName());
            String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());

            vectorZoopTerminalDevices.add(Extras.getZoopTerminalJSONObjectFromBluetoothDevice(bt, sDateTimeDetected));
        }

        return vectorZoopTerminalDevices;
    }

    /**
     * When Bluetooth is off and asked for, this returns before USB devices are scanned and before
     * the listener receives any list. Bonded devices are read only when Bluetooth is on.
     */
    private void initializeArrayListWithAvailableTerminals() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ( ! mBluetoothAdapter.isEnabled() && 0 != (INTERFACE_TYPE_BLUETOOTH & iDefaultInterfaceTypes) )
            return;

        APIParameters ap = APIParameters.getInstance();

        try {
            // When enabled, the bonded list replaces the empty vector made by
            // startPrintersDiscovery(); otherwise that empty vector is appended to.
            if ( mBluetoothAdapter.isEnabled() )
                vectorZoopPrinters = getAvailableZoopTerminalDevices();

            String[] terminalParameterKeys = getKnownZoopTerminalDevices();

            for (int i = 0; i < terminalParameterKeys.length; i++) {
                //Check that we don't have any sort of duplicate here
                JSONObject joZoopTerminal = new JSONObject(ap.getGlobalStringParameter(terminalParameterKeys[i]));

                // Stored entries are skipped when their MAC already appears, so a bonded device
                // that was also stored is listed once.
                if ( true == isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(joZoopTerminal.getString("uri")))
                    continue;

                //If the device is not duplicated in the list
                vectorZoopPrinters.add(joZoopTerminal);
            }

            //Try getting  list of USB POS devices connected to the phone
            UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            // The USB scan runs whatever the interface mask says.
            HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> mDeviceIterator = mDeviceList.values().iterator();
            while (mDeviceIterator.hasNext()) {
                UsbDevice deviceUSBPinpad = mDeviceIterator.next();
                // Vendor and product ids must each appear in their stored comma-separated lists;
                // either miss skips the device.
                if ( false == Extras.inStringList(ap.getStringParameter(878485), ',', deviceUSBPinpad.getVendorId()) )
                    continue;
                if ( false == Extras.inStringList(ap.getStringParameter(878486), ',', deviceUSBPinpad.getProductId()) )
                    continue;

                try {
                    ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents());

                    String sUSBVendorName = getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
                    String sUSBProductName = getProductNameForVendorIdAndProductId(deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId());

                    String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());

                    // Devices without stored vendor and product names are left out silently.
                    if ((null != sUSBProductName) && (null != sUSBVendorName)) {
                        JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForUSBPinpad(sUSBVendorName, sUSBProductName,
                                                                                                 deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId(), sDateTimeDetected);
                        vectorZoopPrinters.add(joZoopTerminal);
                    }
                }
                catch (Exception e) {
                    ZLog.exception(677591, e);
                }
            }

            // Reached only when the whole seeding succeeded; an earlier exception logs and leaves
            // the listener without a list.
            deviceSelectionListener.showDeviceListForUserSelection(vectorZoopPrinters);
        } catch (Exception e) {
            ZLog.exception(677538, e);
        }

    }

    /**
     * allows de-selection of the terminal (thus forcing new selection)
     * @throws Exception
     */

    public static void resetSelectedTerminal() throws Exception {
        APIParameters ap = APIParameters.getInstance();
        // Only the selection pointer is removed; the stored "ZPL#" device entries stay.
        ap.deleteGlobalParameter("szp");
    }

    /**
     * returns the device previously selected by the user to be used for printing
     * @return  JSONObject containing all the useful details about the device to be used
     */
    public static JSONObject getCurrentSelectedZoopTerminal() {

        try {
            APIParameters ap = APIParameters.getInstance();
            JSONObject joSelectedZoopTerminal = null;
            try {
                // Two lookups: "szp" yields a key such as "ZPL#"+uri, and that key yields the
                // device JSON. When either step fails, the inner catch logs and null is returned.
                String szp = ap.getGlobalStringParameter("szp");
                String sJSONSelectedZoopTerminal = ap.getGlobalStringParameter(szp);
                joSelectedZoopTerminal = new JSONObject(sJSONSelectedZoopTerminal);
            } catch( Exception e2 )
            {
                ZLog.exception(677556, e2);
            }

            return joSelectedZoopTerminal;
        }
        catch (Exception e) {
            ZLog.exception(677485, e);
        }
        return null;
    }

    /**
     * Performs device configuration in the API in order to allow printing to the selected device
     * @param pjoZoopTerminal
     * @throws Exception
     */
    @Deprecated
    public void setSelectedTerminal(JSONObject pjoZoopTerminal) throws Exception {

        ZLog.warning(677599, "DEPRECATED METHOD CALLED");
        APIParameters ap = APIParameters.getInstance();

        //Resolve the manufacturer from the terminal name
        String sZoopTerminalManufacturer = Extras.getZoopTerminalManufacturerByTerminalName(pjoZoopTerminal.getString("name"));
        if (null == sZoopTerminalManufacturer) {
            ZLog.warning(677451, pjoZoopTerminal.getString("name"));
            sZoopTerminalManufacturer = ap.getGlobalStringParameter(878218);
        }
        else
            pjoZoopTerminal.put("manufacturer",sZoopTerminalManufacturer);


        //USB devices cannot be selected through this method
        if ( 0 == pjoZoopTerminal.getString("communication").compareTo("USB"))
            throw new ZoopTerminalException(677599,8781033,0);
        
        // Only the pointer is stored; the "ZPL#" entry it names has to be saved separately, as the
        // migration does first.
        ap.putGlobalStringParameter("szp", "ZPL#" + (pjoZoopTerminal.getString("uri")));
    }

    /**
     * Stores the device details in the API parameters
     * @param pjoZoopPrinter
     * @throws ZoopTerminalException
     */
    public static void saveZoopTerminal(JSONObject pjoZoopPrinter) throws ZoopTerminalException {

        try {
            // An existing entry with the same uri is overwritten; errors are logged and not thrown
            // despite the declared exception.
            APIParameters.getInstance().putGlobalStringParameter("ZPL#" + pjoZoopPrinter.getString("uri"), pjoZoopPrinter.toString());
        } catch (Exception e) {
            ZLog.exception(677546, e);
        }
    }

    /**
     * Currently does nothing
     * @param pjoZoopTerminal
     * @throws Exception
     */
    public static void deleteTerminalFromList(JSONObject pjoZoopTerminal) throws Exception {
    }

    /**
     * The device whose USB permission answer is pending; a later selection overwrites it, so the
     * receiver completes whichever device was chosen last.
     */
    JSONObject joSelectedZoopDevice                 = null;

    /**
     * For USB without permission, this only registers for the permission broadcast and requests
     * it. Selection then finishes in mUsbReceiver, which every discovery start creates.
     * Every other path saves the device if it is new, sets "szp" and notifies the listener at
     * once.
     */
    public void requestZoopDeviceSelection( JSONObject pjoSelectedZoopDevice) {

        // Stored before the try so the permission receiver can read it even if this call fails
        // later.
        joSelectedZoopDevice = pjoSelectedZoopDevice;

        try {
            APIParameters ap = APIParameters.getInstance();

            if (0 == joSelectedZoopDevice.getString("communication").compareTo("USB"))
            { //USB devices need the user's permission before they can be selected
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                UsbDevice usbDeviceFound = Extras.getZoopUSBTerminals(mContext, usbManager, joSelectedZoopDevice);

                // Without permission nothing is saved or reported here; the selection finishes in
                // the receiver only if the user grants it.
                if (false == usbManager.hasPermission(usbDeviceFound)) {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

                    if (null == filterUSB)
                        filterUSB = new IntentFilter();

                    // The action string must equal the one in the PendingIntent or the receiver
                    // never sees the answer.
                    filterUSB.addAction(ACTION_USB_PERMISSION);
                    mContext.registerReceiver(mUsbReceiver, filterUSB);
                    usbManager.requestPermission(usbDeviceFound, mPermissionIntent);
                }
                else {
                    // The index is -1 when the object is not in the current vector.
                    int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);

                    if (false == isZoopDeviceSaved(joSelectedZoopDevice))
                        saveZoopTerminal(joSelectedZoopDevice);

                    ap.putGlobalStringParameter("szp", "ZPL#" + (joSelectedZoopDevice.getString("uri")));
                    deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice, vectorZoopPrinters, iSelectedZoopDeviceIndex);
                }
            } else
            {
                int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);

                if (false == isZoopDeviceSaved(joSelectedZoopDevice))
                    saveZoopTerminal(joSelectedZoopDevice);

                ap.putGlobalStringParameter("szp", "ZPL#" + (joSelectedZoopDevice.getString("uri")));
                deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice, vectorZoopPrinters, iSelectedZoopDeviceIndex);
            }
        } catch (Exception e) {
            ZLog.exception(677600, e);
        }
    }

    private String[] getKnownZoopTerminalDevices() {
        // Parameter names found by "ZPL#", i.e. keys written by saveZoopTerminal() and the
        // receivers.
        return APIParameters.getInstance().getParameterNamesByString("ZPL#", true);
    }

    private boolean isZoopDeviceSaved(JSONObject joZoopDevice) {
        try {
            // Any failure, such as a missing "uri", counts as not saved, so the caller saves
            // again.
            if (null == APIParameters.getInstance().getGlobalStringParameter("ZPL#" + joZoopDevice.getString("uri")))
                return false;
            else
                return true;
        } catch (Exception e) {
        }

        return false;
    }

    private int getIndexForZoopDevice(JSONObject joSelectedZoopDevice) {

        // org.json's JSONObject does not override equals, so only the very same instance matches;
        // an equal but rebuilt object gives -1.
        for (int i = 0; i < vectorZoopPrinters.size(); i++) {
            JSONObject joZoopDevice = vectorZoopPrinters.get(i);

            if (joSelectedZoopDevice.equals(joZoopDevice))
                return i;
        }
        return -1;
    }

    /**
     * Shared by the PendingIntent and the filter so the system's permission broadcast reaches
     * mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

}
