package com.welvetix.zoopandroidsdk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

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

/**
 * Keeps the list of terminals found over Bluetooth and USB and reports it to the
 * DeviceSelectionListener. Each known terminal is stored as JSON under "ZTL#" plus its uri. The
 * selection is stored under "szt" as that same key, not as the JSON itself.
 */
public class TerminalListManager 
{
    Vector<JSONObject> vectorZoopTerminals = null;
    DeviceSelectionListener deviceSelectionListener;
    private Context mContext;
    /**
     * These are single-bit flags combined into masks; ALL_AVAILABLE is 1 + 2 + 4 = 7, which is the
     * same as OR-ing them.
     */
    public final static int INTERFACE_TYPE_BLUETOOTH = 1;
    public final static int INTERFACE_TYPE_USB = 2;
    public final static int INTERFACE_TYPE_WIFI = 4;
    public final static int INTERFACE_TYPE_ALL_AVAILABLE = INTERFACE_TYPE_BLUETOOTH + INTERFACE_TYPE_USB + INTERFACE_TYPE_WIFI;
    
    IntentFilter filterUSB = null;

    BroadcastReceiver mBluetoothReceiver = null;
    BroadcastReceiver mUsbReceiver = null;
    
    int iDefaultInterfaceTypes = 0;
    int iDeniedInterfaceTypes = 0;
    TimerTask timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery  = null;
    boolean bBluetoothDiscoveryIsOn = false;
    /**
     * Counts the remaining discovery restarts. It is set from configuration in the constructor and
     * decreased on each discovery start.
     */
    int iNumberOfDiscoveryOnOffAttempts = -1;
    long lMillisecondsBetweenDiscoveryOnOffAttempts;
    JSONObject joSelectedZoopDevice = null;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    
    /**
     * Migration runs before the discovery settings are read. Construction starts no discovery.
     */
    public TerminalListManager(DeviceSelectionListener pDeviceSelectionListener, Context pContext)
    {
        mContext = pContext;
        deviceSelectionListener = pDeviceSelectionListener;

        /*
         * Migrate previously stored bluetooth devices and the previous selection
         * to the current storage structure
         */
        migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters.getInstance());
        /*
         * Initialize the preferred device type for discovery. This can be changed when an instance container
         * calls startTerminalsDiscovery()
         *
         */
        iDefaultInterfaceTypes = APIParameters.getInstance().getIntParameter(878483,INTERFACE_TYPE_ALL_AVAILABLE);
        iDeniedInterfaceTypes  = APIParameters.getInstance().getIntParameter(878484,0);
        iNumberOfDiscoveryOnOffAttempts     = APIParameters.getInstance().getIntParameter(878487,15);
        // The setting is in seconds; the default of 8 gives 8000 ms.
        lMillisecondsBetweenDiscoveryOnOffAttempts = 1000 * APIParameters.getInstance().getIntParameter(878488,8); //IMS>Convert from seconds to milliseconds
    }

    /*
     * Checks whether the bluetooth name matches the accepted terminals pattern
     */
    private boolean checkIfTerminalNameIsAZoopTerminal(String sBtName)
    {
        String regexTerminalsAccepted = APIParameters.getInstance().getStringParameter("AS.regexTerminalsAccepted");
        ZLog.t("pinpad" + sBtName);
        ZLog.t("regex" + regexTerminalsAccepted);
        // String.matches needs the whole name to match the pattern, not just part of it.
        return sBtName.matches(regexTerminalsAccepted);
    }
    
    /*
     * This method is to force TerminalListManager to start discovery in during runtime.. e.g. if the factory is invoked by service 
     */
    public void startTerminalsDiscovery (int piDiscoveryInterfaceTypes)
    {
        //Check if asked device type is present in the enabled device type
        if (0 != (piDiscoveryInterfaceTypes & iDeniedInterfaceTypes))
        {
            ZLog.warning(677587,piDiscoveryInterfaceTypes);
            // This clears the denied bits from the request; for example, a request of 7 with USB
            // (2) denied becomes 5, and a denied type that was not asked for stays off.
            piDiscoveryInterfaceTypes = piDiscoveryInterfaceTypes & ~iDeniedInterfaceTypes; //IMS>Remove the non accessible device types
        }
        // This only records the mask. It takes effect on the next call to the no-argument
        // startTerminalsDiscovery.
        iDefaultInterfaceTypes = piDiscoveryInterfaceTypes;
    }
    /*
     * Starts the process of discovering the Zoop terminals
     */
    public void startTerminalsDiscovery () 
    {
        // Each start begins with a fresh list, so indexes sent to the listener refer to this run
        // only. The receivers of an earlier start are unregistered first.
        finishTerminalDiscovery();
        vectorZoopTerminals = new Vector<JSONObject>();
        //Retrieve the already known/used terminals and add them to the terminal list
        initializeArrayListWithAvailableTerminals();
        if (0 != (INTERFACE_TYPE_BLUETOOTH & iDefaultInterfaceTypes))     
        {
            mBluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        // A found device is added only if its name is non-null, matches the
                        // accepted pattern and has a MAC not already listed. It is stored before
                        // the listener hears of it.
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) { 
                            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if(null != btDevice.getName()                           // Is it a Pinpad?
                                && checkIfTerminalNameIsAZoopTerminal(btDevice.getName())
                                &&  false == isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(btDevice.getAddress()))   //Is it not already registered?
                            {
                                String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
                                JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectFromBluetoothDevice(btDevice,sDateTimeDetected);
                                APIParameters.getInstance().putGlobalStringParameter
                                (
                                    "ZTL#"+joZoopTerminal.getString("uri"),
                                    joZoopTerminal.toString()
                                );
                                vectorZoopTerminals.add(joZoopTerminal);
                                ZLog.t(677543, joZoopTerminal.toString(3));
                                deviceSelectionListener.updateDeviceListForUserSelecion
                                (
                                        joZoopTerminal
                                        ,vectorZoopTerminals
                                        ,vectorZoopTerminals.size()-1 // new index
                                );
                            }
                        }
                        else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                        {
                            // ERROR is the fallback when the extra is missing. Only STATE_ON
                            // starts discovery, which lets a user turn Bluetooth on after
                            // discovery was requested.
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                                 BluetoothAdapter.ERROR);
                            if(BluetoothAdapter.STATE_ON == state)
                            {
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      
                                mBluetoothAdapter.startDiscovery();
                                bBluetoothDiscoveryIsOn = true;
                            }
                        }
                        else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                        {
                            // Each started discovery schedules a cancel after
                            // lMillisecondsBetweenDiscoveryOnOffAttempts, and the finished handler
                            // below starts it again, so discovery runs in short cycles that report
                            // new devices sooner. With the defaults of 15 attempts and 8 s, that
                            // is up to 15 cycles of about 8 s plus the 1 s pause each, roughly 135
                            // s. After the count reaches 0 no cancel is scheduled and each
                            // discovery runs to its own end.
                            if(iNumberOfDiscoveryOnOffAttempts > 0) //IMS>Discovery is cancelled after a delay so that it restarts and new devices are reported sooner
                            {
                                iNumberOfDiscoveryOnOffAttempts--;
                                ZLog.t(300054,iNumberOfDiscoveryOnOffAttempts);
                                timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if(true == bBluetoothDiscoveryIsOn)
                                        {
                                            //IMS>The discovery will start again when BluetoothAdapter.ACTION_DISCOVERY_FINISHED event occurs
                                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      
                                            mBluetoothAdapter.cancelDiscovery();
                                            // This stops this task from running again; the restart
                                            // happens in the finished handler.
                                            cancel();
                                        }
                                    }
                                };
                                Timer timer = new Timer();
                                timer.schedule(timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery, lMillisecondsBetweenDiscoveryOnOffAttempts);                        
                            }
                        }
                        else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                        {
                            ZLog.t(300055, iNumberOfDiscoveryOnOffAttempts);
                            if(bBluetoothDiscoveryIsOn)
                            {
                                // This pause blocks the thread delivering the broadcast for one
                                // second before restarting discovery. An interruption is caught
                                // and logged by the handler's catch.
                                Thread.sleep(1000);
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      
                                mBluetoothAdapter.startDiscovery();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including a missing extra, is logged and that broadcast is
                        // dropped.
                        ZLog.exception(677537,e);
                    }
                }
            };
            IntentFilter filterBluetooth = new IntentFilter(); 
            filterBluetooth.addAction(BluetoothDevice.ACTION_FOUND);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Register the BroadcastReceiver
            mContext.registerReceiver(mBluetoothReceiver, filterBluetooth); // Don't forget to unregister during onDestroy

            //Starts bluetooth discovery
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      
            // When Bluetooth is off the receiver stays registered, so turning it on later still
            // starts discovery through STATE_ON.
            if(mBluetoothAdapter.isEnabled())
            {
                mBluetoothAdapter.startDiscovery(); 
                bBluetoothDiscoveryIsOn = true;
            }
            else
            {
                deviceSelectionListener.bluetoothIsNotEnabledNotification();
            }
        }
        // The USB receiver is made on every start, because a listed USB terminal can be selected
        // without USB discovery and its permission answer arrives here.
        {
            // Initialize a BroadcastReceiver
            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try 
                    {
                        String action = intent.getAction();
                        APIParameters ap = APIParameters.getInstance();
                        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                        {
                            ZLog.t("Zoop ACTION_USB_DEVICE_ATTACHED");
                            UsbDevice deviceUSBPinpad = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE );
                            ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents());
                            String sUSBVendorName =  getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
                            String sUSBProductName =  getProductNameForVendorIdAndProductId(deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId());
                            String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
                            // Only devices with a stored vendor name and product name become
                            // terminals; other devices are ignored.
                            if(null != sUSBProductName && null != sUSBVendorName)
                            {
                                JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForUSBPinpad(sUSBVendorName,sUSBProductName
                                                                	, deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId()
                                                                    ,sDateTimeDetected);
                                vectorZoopTerminals.add(joZoopTerminal);
                                deviceSelectionListener.updateDeviceListForUserSelecion
                                (
                                        joZoopTerminal
                                        ,vectorZoopTerminals
                                        ,vectorZoopTerminals.size()-1 // new index
                                );
                               
                                //Insert the detected USB device in the already "known" USB devices
                                ap.putGlobalStringParameter
                                (
                                    "ZTL#"+joZoopTerminal.getString("uri")
                                    ,joZoopTerminal.toString()
                                );
                            }
                        }
                        else if (ACTION_USB_PERMISSION.equals(action)) {
                        	// This action only arrives after requestZoopDeviceSelection adds it to
                        	// filterUSB and registers this receiver with it. It reads
                        	// joSelectedZoopDevice, which that method sets before asking for
                        	// permission. The selection is stored and the listener called only
                        	// when permission is granted and confirmed; a denial changes nothing.
                        	synchronized (this) {
	                        	UsbDevice usbDeviceGranted = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	
	                        	if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

	                        		UsbManager usbManagerGranted = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	                        		if(usbDeviceGranted != null && null != usbManagerGranted && usbManagerGranted.hasPermission(usbDeviceGranted)){
	                        			//Now we have our permission and we can continue
	                        			int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);
	                        			ap.putGlobalStringParameter
	                                    (
	                                        "ZTL#"+joSelectedZoopDevice.getString("uri")
	                                        ,joSelectedZoopDevice.toString()
	                                    );
	                        			
	                        			ap.putGlobalStringParameter("szt", "ZTL#"+joSelectedZoopDevice.getString("uri"));
	                                    deviceSelectionListener.deviceSelectedResult
	                                    (
	                                            joSelectedZoopDevice
	                                            ,vectorZoopTerminals,
	                                            iSelectedZoopDeviceIndex
	                                    );
	                        		}
	                            }
                        	}
                        }

                        // This is a separate check, not part of the chain above.
                        if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                        {
                            ZLog.t("Zoop ACTION_USB_DEVICE_DETACHED");
                        }
                    } 
                    catch (Exception e) 
                    {
                        ZLog.exception(677592, e);
                    }
                }
            };
            if (0 != (INTERFACE_TYPE_USB & iDefaultInterfaceTypes)) // Starts USB Terminals Discovery
            {
                // filterUSB is shared with requestZoopDeviceSelection, so an ACTION_USB_PERMISSION
                // added there stays in it.
                if(null == filterUSB)
                {
                    filterUSB = new IntentFilter();
                }
                filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); 
                filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); 
                // Register the BroadcastReceiver
                mContext.registerReceiver(mUsbReceiver, filterUSB); // Don't forget to unregister during onDestroy
            }
        }
    }
    
    /**
     * enable() returns before the adapter is on. Once it reports STATE_ON, a registered Bluetooth
     * receiver starts discovery.
     */
    public void enableDeviceBluetoothAdapter()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(false == mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.enable();
        }
    }
    public String getVendorNameForVendorId(int iVendorId)
    {
        return APIParameters.getInstance().getGlobalStringParameter("USBV"+iVendorId);
    }
    
    public String getProductNameForVendorIdAndProductId(int iVendorId, int iProductId)
    {
        // For example, vendor 1234 and product 5 read the key "USBV1234P5". A null result means
        // the device is skipped.
        return APIParameters.getInstance().getGlobalStringParameter("USBV"+iVendorId+"P"+iProductId);
    }
    /*
     * Searches the Vector whether the Bluetooth device is already known
     */
    private boolean isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(String uri) throws Exception
    {
        // Only the MAC part of each uri is compared, so the same device stored under a different
        // uri form still counts as present. The comparison is exact and case-sensitive. It needs
        // vectorZoopTerminals to be non-null, and an empty list gives false.
        Iterator<JSONObject> vectorZoopTerminalsIterator = vectorZoopTerminals.iterator();
        while(vectorZoopTerminalsIterator.hasNext())
        {
            JSONObject joZoopTerminal = vectorZoopTerminalsIterator.next();
            String sMACAddressForNewDevice = Extras.getMACAddressFromURI(uri);
            String sBTDeviceAlreadyStored = Extras.getMACAddressFromURI(joZoopTerminal.getString("uri"));
            if(0 == sBTDeviceAlreadyStored.compareTo(sMACAddressForNewDevice))
            {
                return true;
            }
        }
        return false;
    }
    /*
     * This method is used to terminate the terminal discovery process. The preferrable
     * place to invoke this method is onPause()
     */
    public void finishTerminalDiscovery()
    {   
        // mBluetoothReceiver is null when Bluetooth discovery was not requested. Unregistering a
        // receiver that is not registered throws, which is why the USB unregister is wrapped.
        if(null != mBluetoothReceiver)
        {
            mContext.unregisterReceiver(mBluetoothReceiver);    	
            mBluetoothReceiver = null;
        }        	
        //IMS>The cancelDiscovery method is invoked no matter if the SDK a) found the desired device or b) only started the discovery in background
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      
        // Discovery is cancelled even when this manager did not start it.
        mBluetoothAdapter.cancelDiscovery();
        try{
            mContext.unregisterReceiver(mUsbReceiver);
        }catch(Exception e){
            ZLog.exception(677602, e);
        }
    }    

    /*
     * Moves the terminals stored under the old "ZPTerm" keys to the "ZTL#" storage
     * and restores the previous selection
     */
    public void migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters ap)
    {
        try
        {
            // Runs once. The old keys stay, because the printer list migrates them too.
            if(false == ap.getBooleanParameter("migratedToZTL", false))
            {
                // Old entries are keyed "ZPTerm<address>" with a "<serial>#<name>" value, and the
                // serial is not used. A value without '#' makes substring throw, which ends the
                // migration for all remaining entries until the next construction.
                String[] stored_vector = ap.getParameterNamesByString("ZPTerm", true);
                for(int i =0; i< stored_vector.length;i++)
                {
                    String sDeviceDetails = ap.getStringParameter(stored_vector[i]);
                    String sbtAddress = stored_vector[i].replace("ZPTerm", "");
                    String sSerialNumber = sDeviceDetails.substring(0, sDeviceDetails.indexOf('#'));
                    String sDeviceName = sDeviceDetails.substring( sDeviceDetails.indexOf('#') + 1 );
                    String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date()); //No previous date time can be got from the old storage
                    JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForBluetoothPinpad(sDeviceName,sbtAddress,sDateTimeDetected);
                    saveZoopTerminal(joZoopTerminal);
                }
                //We check if some of the terminals have been previously selected for this seller and update the selection storage value
                String sSelectedBluetoothTerminalAddress = ap.getStringParameter("sbta" + ZoopAPI.sSellerId);
                if(null != sSelectedBluetoothTerminalAddress)
                {
                    JSONObject joCurrentlySelectedTerminal  =  new JSONObject(ap.getStringParameter("ZTL#btspp://" + sSelectedBluetoothTerminalAddress));
                    setSelectedTerminal(joCurrentlySelectedTerminal);
                    ZLog.t(677554, joCurrentlySelectedTerminal.toString(3));
                }
                ap.putBooleanParameter("migratedToZTL", true);
            }
        }
        catch(Exception e)
        {
            ZLog.exception(677539, e);
        }
            
    }
    /*
     * Returns the paired bluetooth devices whose names match the accepted terminals pattern
     */
    public static Vector<JSONObject> getAvailableZoopTerminalDevices() throws Exception
    {
        Vector<JSONObject> vectorZoopTerminalDevices = new Vector<JSONObject>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); //IMS>Only bonded devices are considered here
        // The bonded set is read before the enabled check. A disabled adapter throws
        // ZoopTerminalException instead of returning an empty list.
        if(!mBluetoothAdapter.isEnabled())
        {
            throw new ZoopTerminalException(677001, 8781022, 0, APIParameters.getInstance().getStringParameter(9659479));
        }
    
        ZLog.t(677169);
        
        for(BluetoothDevice bt : pairedDevices)
        {    
            
            ZLog.t(677170, bt.getName() + "/ " + bt.getAddress(), bt.getBondState());
            
            String regexTerminalsAccepted = APIParameters.getInstance().getStringParameter("AS.regexTerminalsAccepted");
            if(null != bt.getName() && bt.getName().matches(regexTerminalsAccepted)) 
            {                   
                ZLog.t(677276, bt.getName());
                // Bonded terminals get the current time as their detection time.
                String sDetectionDateTime = DateFormat.getDateTimeInstance().format(new Date());
                JSONObject jsZoopTerminal = Extras.getZoopTerminalJSONObjectFromBluetoothDevice(bt,sDetectionDateTime);
                vectorZoopTerminalDevices.add(jsZoopTerminal);
            }
    
        }  
        return vectorZoopTerminalDevices;
    }
    /*
     * Builds the terminal list from the paired, the already known and the attached USB terminals
     */
    private void initializeArrayListWithAvailableTerminals()
    {        
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    
       
        // The list is built when Bluetooth is enabled or not asked for; bonded terminals are read
        // only when it is enabled. Otherwise the list stays the empty vector from
        // startTerminalsDiscovery and showDeviceListForUserSelection is not called.
        Boolean blueToothSupport = mBluetoothAdapter.isEnabled();
            if(blueToothSupport || 0 == (INTERFACE_TYPE_BLUETOOTH & iDefaultInterfaceTypes))
            {
                APIParameters ap = APIParameters.getInstance();
                try {
                    //IMS>Retrieve the Bluetooth configurated devices
                    if(blueToothSupport)
                    {
                        vectorZoopTerminals = getAvailableZoopTerminalDevices();
                    }
                    //IMS>Retrieve the list of BTTerminals that are already "known"
                    String[] stored_vector1 = getKnownZoopTerminalDevices();
                    for(int i =0; i< stored_vector1.length;i++)
                    {
                        /*
                         * The storage contains a JSONObject so every entry
                         * should be parsed as a JSONObject
                         */
                        JSONObject joZoopTerminal = new JSONObject( ap.getGlobalStringParameter(stored_vector1[i]));
                        //If the already known BTTerminals are not found between the detected ones...
                        if(false == isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(joZoopTerminal.getString("uri")))
                        {
                            vectorZoopTerminals.add(joZoopTerminal);
                        }
                    }
                    
                    //IMS>USB Terminal Detection
                    //Receive an object which represents the system-level USB Service (UsbManager)
                    UsbManager mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE); 
                    //Get the HashMap
                    HashMap<String,UsbDevice> mDeviceList = mUsbManager.getDeviceList();
                    for(Iterator<UsbDevice> mDeviceIterator = mDeviceList.values().iterator(); mDeviceIterator.hasNext();)
                    {
                        UsbDevice deviceUSBPinpad = mDeviceIterator.next();
                        // Vendor and product are checked against their comma lists separately, so
                        // any listed vendor with any listed product passes.
                        if (
                                true == Extras.inStringList( ap.getStringParameter(878485), ',', deviceUSBPinpad.getVendorId() )
                                && 
                                true == Extras.inStringList( ap.getStringParameter(878486), ',', deviceUSBPinpad.getProductId() )
                            )
                        {
                            // Each device has its own try, so one failing device does not stop the
                            // loop.
                            try
                            {
                                ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents() );
                                String sUSBVendorName =  getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
                                String sUSBProductName =  getProductNameForVendorIdAndProductId(deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId());
                                String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
                                if(null != sUSBProductName && null != sUSBVendorName)
                                {
                                    JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForUSBPinpad(sUSBVendorName,sUSBProductName
                                    		                        	, deviceUSBPinpad.getVendorId(), deviceUSBPinpad.getProductId()
                                                                        ,sDateTimeDetected);
                                    if(false == isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(joZoopTerminal.getString("uri")))
                                    {
                                        vectorZoopTerminals.add(joZoopTerminal);
                                    }
                                }
                            }catch	(Exception e) {
                                ZLog.exception(677591, e);
                            }
                        }
                    }
                    // The listener gets the full list once here; later finds arrive through
                    // updateDeviceListForUserSelecion.
                    deviceSelectionListener.showDeviceListForUserSelection(vectorZoopTerminals);
                } catch (Exception e) {
                    ZLog.exception(677538, e);
                }
            }
        
    }
    /*
     * Removes the current terminal selection
     */
    public static void resetSelectedTerminal() throws Exception
    {
        APIParameters ap = APIParameters.getInstance();
        // Only the selection is removed; stored terminals remain.
        ap.deleteGlobalParameter("szt");
    }
    /*
     * Returns null if no terminal selected yet
     */
    public static JSONObject getCurrentSelectedZoopTerminal()
    {
        try
        {
            APIParameters ap = APIParameters.getInstance();
            try
            {
                // "szt" holds a storage key, so the terminal JSON needs a second lookup. No
                // selection or unreadable JSON returns null.
                String szt = ap.getGlobalStringParameter("szt");
                String sJSONSelectedZoopTerminal = ap.getGlobalStringParameter(szt);
                JSONObject joSelectedZoopTerminal  =  new JSONObject(sJSONSelectedZoopTerminal);
                return joSelectedZoopTerminal;
            }
            catch(Exception e)
            {
                ZLog.exception(677556,e);
                return null;
            }
        }
        catch(Exception e)
        {
            ZLog.exception(677485,e);
            return null;
        }
    }
    /*
     * Stores the given terminal as the selected one. Not allowed for USB terminals
     */
    @Deprecated
    public void setSelectedTerminal(JSONObject pjoZoopTerminal) throws Exception
    {
        ZLog.warning(677599,"DEPRECATED METHOD CALLED");
        APIParameters ap = APIParameters.getInstance();
        
        // The manufacturer is written into the passed object only when it is recognised; the
        // fallback stays in a local variable. Only the "szt" key is stored here, so the object
        // itself is not saved again by this method.
        String sZoopTerminalManufacturer = Extras.getZoopTerminalManufacturerByTerminalName(pjoZoopTerminal.getString("name"));
        if(null == sZoopTerminalManufacturer)
        {
            ZLog.warning(677451, pjoZoopTerminal.getString("name"));
            sZoopTerminalManufacturer = ap.getGlobalStringParameter(878218);
        }
        else
        {
            pjoZoopTerminal.put("manufacturer", sZoopTerminalManufacturer);
        }
        // USB terminals are refused after the manufacturer lookup; the match is exact on "USB".
        if(0 == pjoZoopTerminal.getString("communication").compareTo("USB"))
        {
            throw new ZoopTerminalException
            (
                677599
                , 8781033
                , 0
            );
        }
        
        ap.putGlobalStringParameter("szt", "ZTL#"+pjoZoopTerminal.getString("uri"));
    }
    /*
     * Starts the selection of the chosen device. USB devices first need the USB permission
     */
    public void requestZoopDeviceSelection(JSONObject pjoSelectedZoopDevice)
    {
    	// This is kept in a field because the permission answer arrives later and reads it.
    	joSelectedZoopDevice = pjoSelectedZoopDevice;
        try
        {
            APIParameters ap = APIParameters.getInstance();
            if(0 == joSelectedZoopDevice.getString("communication").compareTo("USB"))
            {
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE); 
                UsbDevice usbDeviceFound = Extras.getZoopUSBTerminals(mContext, usbManager,joSelectedZoopDevice);
               
                if(false == usbManager.hasPermission(usbDeviceFound))
                {
                	
                	Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION);
                	usbPermissionIntent.setPackage(mContext.getPackageName());
                	PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, usbPermissionIntent, 0);
                    if(null == filterUSB)
                    {
                        filterUSB = new IntentFilter();
                    }
                    // This adds the permission action to the shared filter and registers
                    // mUsbReceiver with it.
                    filterUSB.addAction(ACTION_USB_PERMISSION);                     
                    // Register the BroadcastReceiver
                    mContext.registerReceiver(mUsbReceiver, filterUSB);

                	
                	usbManager.requestPermission(usbDeviceFound, mPermissionIntent);
                }
                else
                {
                	// JSONObject does not override equals, so only the same instance found in
                	// vectorZoopTerminals gives an index. Any other object gives -1.
                	int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);
                	// The terminal is saved only if not yet stored, whereas the permission path
                	// always stores it again.
                	if(false == isZoopDeviceSaved(joSelectedZoopDevice))
                    {
                        saveZoopTerminal(joSelectedZoopDevice);
                    }
                	
                    
                	ap.putGlobalStringParameter("szt", "ZTL#"+joSelectedZoopDevice.getString("uri"));
                     deviceSelectionListener.deviceSelectedResult
                    (
                            joSelectedZoopDevice
                            ,vectorZoopTerminals,
                            iSelectedZoopDeviceIndex
                    );
                }
            }
            else
            {
                int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);
                if(false == isZoopDeviceSaved(joSelectedZoopDevice))
                {
                    saveZoopTerminal(joSelectedZoopDevice);
                }
            	
                
            	ap.putGlobalStringParameter("szt", "ZTL#"+joSelectedZoopDevice.getString("uri"));
                 deviceSelectionListener.deviceSelectedResult
                (
                        joSelectedZoopDevice
                        ,vectorZoopTerminals,
                        iSelectedZoopDeviceIndex
                );
            }
        } catch (Exception e) {
            ZLog.exception(677600,e);
        }
    }
    /*
     * Lists the storage keys of all known terminals
     */
    private String[] getKnownZoopTerminalDevices()
    {
        return APIParameters.getInstance().getParameterNamesByString("ZTL#", true);
    }
    
    private boolean isZoopDeviceSaved(JSONObject joZoopDevice){
    	  
    	try {
    		APIParameters ap = APIParameters.getInstance();
    		if(null == ap.getGlobalStringParameter("ZTL#"+joZoopDevice.getString("uri"))){
    			return false;
    		}else{
    			return true;
    		}
    	    		
    	}catch (Exception e){
    		// Any failure, such as a missing "uri", counts as not saved.
    		return false;
    	}
    }
    
    private int getIndexForZoopDevice(JSONObject joSelectedZoopDevice){
    	int i = 0;
    	JSONObject joZoopDevice;
    	Iterator<JSONObject> vectorZoopTerminalsIterator = vectorZoopTerminals.iterator();
        while(vectorZoopTerminalsIterator.hasNext())
        {
        	joZoopDevice = vectorZoopTerminalsIterator.next();
            if(joSelectedZoopDevice.equals(joZoopDevice)){
            	return i;
            }
            i++;
        }
        return -1;
    }
    
    /*
     * This method saves its content under the "ZTL#" prefix
     */
    public static void saveZoopTerminal(JSONObject pjoZoopTerminal) throws ZoopTerminalException
    {
        try
        {
        APIParameters ap = APIParameters.getInstance();
            ap.putGlobalStringParameter
            (
                "ZTL#"+pjoZoopTerminal.getString("uri")
                ,
                pjoZoopTerminal.toString()
            );
        }
        catch(Exception e)
        {
            // Failures are logged and not thrown, so a terminal without "uri" is silently not
            // stored.
            ZLog.exception(677546,e);
        }
    }
    /*
     * Not implemented; does nothing
     */
    public static void deleteTerminalFromList(JSONObject pjoZoopTerminal) throws Exception
    {
    }


}
