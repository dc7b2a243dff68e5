/*
 * Holds the listeners and the active Connection used by terminal operations, and supplies the
 * steps a charge relies on. These steps open the serial port for the selected terminal, wrap it in
 * a protocol channel, send card data typed by the user, upload a cardholder signature and abort.
 * The port lives in a static field, so opening, closing and aborting act on the same port across
 * all instances. The card-data methods and abort need conn, which a subclass's charge sets after
 * connecting. Each listener setter runs the API check first and throws when it fails.
 */
package com.welvetix.zoopandroidsdk;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.URLReplacer;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.BluetoothSPPIOConnection;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.devices.USBIOConnection;
import com.welvetix.zoopandroidsdk.model.Signature;
import com.welvetix.zoopandroidsdk.sessions.RequestInterface;
import com.welvetix.zoopandroidsdk.sessions.Retrofit;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ExtraCardInformationListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZoopTerminalTransaction {

    protected ApplicationDisplayListener applicationDisplayListener = null;
    protected ExtraCardInformationListener extraCardInformationListener = null;
    protected DeviceSelectionListener deviceSelectionListener = null;

    protected volatile Connection conn;
    /**
     * Static and package-visible, so the last opened port is shared by every instance;
     * openSerialPort overwrites it and closeSerialPort closes it.
     */
    static IOConnection serialPort;

    public void setApplicationDisplayListener(ApplicationDisplayListener pApplicationDisplayListener) throws Exception {
        ZoopAPI.check();
        this.applicationDisplayListener = pApplicationDisplayListener;
    }

    public void setExtraCardInformationListener(ExtraCardInformationListener pExtraCardInformationListener) throws Exception {
        ZoopAPI.check();
        this.extraCardInformationListener = pExtraCardInformationListener;
    }

    public void setDeviceSelectionListener(DeviceSelectionListener pDeviceSelectionListener) throws Exception {
        ZoopAPI.check();
        this.deviceSelectionListener = pDeviceSelectionListener;
    }

    /**
     * applicationDisplayListener must be set first, since it is called outside the try. The
     * "communication" value must equal "Bluetooth" or "USB" exactly, case included; any other
     * value opens nothing and returns whatever the static field already holds. Any error,
     * including a missing key or no selected terminal, returns null.
     */
    protected IOConnection openSerialPort() {
        applicationDisplayListener.showMessage("Conectando ao terminal. Aguarde.", TerminalMessageType.WAIT_INITIALIZING);

        try {
            JSONObject comPort = TerminalListManager.getCurrentSelectedZoopTerminal();
            if(0 == comPort.getString("communication").compareTo("Bluetooth")){
                serialPort = new BluetoothSPPIOConnection();
                serialPort.openConnection(comPort, applicationDisplayListener);
            } else if(0 == comPort.getString("communication").compareTo("USB")){
                serialPort = new USBIOConnection(ZoopAPI.getApplicationContext());
                serialPort.openConnection(comPort, applicationDisplayListener);
            }
            return serialPort;
        } catch (IOException e) {
            applicationDisplayListener.showMessage("Terminal não encontrado. Tente selecionar novamente, por favor.", TerminalMessageType.WAIT_INITIALIZING);

            ZLog.error("Pinpad not found. Error {0}. " +
                    "call startterminaldiscovery " +
                    "and set another one ", e);

            return null;
        } catch (Exception e) {
            ZLog.error("exception ", e);

            return null;
        }
    }

    public void closeSerialPort() {
        if (null != serialPort) {
            serialPort.cancelConnection();
        }
    }

    /**
     * Opens the terminal session, then shows a message on both the terminal and the app. Errors
     * from either step reach the caller, where charge reports them as a connection failure.
     */
    public TerminalProtocolChannel openTerminalProtocolChannel(IOConnection serialPort) throws Exception {
        TerminalProtocolChannel tpc = new TerminalProtocolChannel(serialPort);
        tpc.terminalOpen();
        tpc.terminalDisplay("Conectando...");

        applicationDisplayListener.showMessage("Conectando...", TerminalMessageType.WAIT_INITIALIZING);

        return tpc;
    }

    /**
     * The bytes sent are a zero byte followed by the digits: "1234" goes out as 00 31 32 33 34,
     * because the "S" only reserves the first position. On failure the connection is closed and
     * the exception is not passed on.
     */
    public void addCardLast4Digits(String sLast4Digits) throws Exception {
        ZoopAPI.check();
        try {
            byte[] last4Digits = ("S" + sLast4Digits).getBytes();
            last4Digits[0] = 0x00;
            this.conn.sendData(ByteString.of(last4Digits));
        } catch (Exception e) {
            ZLog.error("error addCardLast4Digits method ", e);
            this.conn.closeConnection();
        }
    }

    /**
     * Same framing as addCardLast4Digits: a zero byte, then the date's bytes.
     */
    public void addCardExpirationDate(String sCardExpirationDate) throws Exception {
        ZoopAPI.check();
        try {
            byte[] expirationDate = ("S" + sCardExpirationDate).getBytes();
            expirationDate[0] = 0x00;
            this.conn.sendData(ByteString.of(expirationDate));
        } catch (Exception e) {
            ZLog.error("error addCardExpirationDate method ", e);
            this.conn.closeConnection();
        }
    }

    /**
     * Same framing, so a value such as "-1" goes out as a zero byte followed by the two
     * characters.
     */
    public void addCardCVC(String sCardCVC) throws Exception {
        ZoopAPI.check();
        try {
            byte[] CVC = ("S" + sCardCVC).getBytes();
            CVC[0] = 0x00;
            this.conn.sendData(ByteString.of(CVC));
        } catch (Exception e) {
            ZLog.error("error addCardCVC method ", e);
            this.conn.closeConnection();
        }
    }

    /**
     * Requires "sales_receipt" and "id" in the transaction response, or a JSONException reaches
     * the caller before any request. The signature is saved under the transaction id plus "SD"
     * before sending. The upload is asynchronous: the method returns at once, success is ignored
     * and failure is only logged.
     */
    public void addCardholderSignature(String signatureData, JSONObject joTransactionResponse) throws Exception {

        String URLEndpoint = Extras.getURL("zoopAddSignatureToReceiptEndpoint");
        URLEndpoint = URLEndpoint.replace("MARKETPLACE_ID", APIParameters.getInstance().getStringParameter("marketplaceId"));
        String sReceiptId = joTransactionResponse.getString("sales_receipt");
        URLEndpoint = URLEndpoint.replace("RECEIPT_ID", sReceiptId);

        Signature signature = new Signature();
        signature.setSignature(signatureData);

        String transactionId = joTransactionResponse.getString("id");
        APIParameters.getInstance().putStringParameter(transactionId + "SD", signatureData);

        String baseUrl = URLReplacer.replaceBaseURL("https://api.gateway.example");
        Gson gson = new GsonBuilder().setLenient().create();
        OkHttpClient client = Retrofit.getInstance().getNewHttpClient();

        retrofit2.Retrofit retrofit = new retrofit2.Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        RequestInterface request = retrofit.create(RequestInterface.class);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("signature", signatureData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = jsonObject.toString();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);

        // The publishable key is the user name and the password is empty: the string "key:" is
        // Base64-encoded without line breaks.
        String basicAuth = "Basic " + Base64.encodeToString(String.format("%s:", APIParameters.getInstance().getStringParameter("publishableKey")).getBytes(), Base64.NO_WRAP);

        // The marketplace id is read from the parameter store, where charge writes it.
        Call<JsonElement> call = request.putJSONt(basicAuth, APIParameters.getInstance().getStringParameter("marketplaceId"), sReceiptId, signature.getSignature());

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if(response.isSuccessful()) {
                    call.toString();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Returns at once, and the closing happens on a new thread. When connectBluetooth is true,
     * only cancelConnection is called and closeSerialPort is not; null counts as false.
     */
    public void abort(final Boolean connectBluetooth, final Connection conn) throws Exception {

        try{
            Thread thread = new Thread() {
                public void run() {
                    if (Boolean.TRUE.equals(connectBluetooth)) {
                        try {
                            conn.cancelConnection();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (conn != null) {
                            // checkConnection picks between cancelling the Connection's websocket
                            // and closing the Connection together with the static serial port;
                            // with no Connection only the port is closed.
                            if (conn.checkConnection) {
                                conn.cancelConnectionWebsocket();
                            } else {
                                conn.closeConnection();
                                closeSerialPort();

                            }
                        } else {
                            closeSerialPort();
                        }
                    }
                }
            };
            // Exceptions inside the thread are not seen here; the surrounding catch only covers
            // creating and starting it.
            thread.start();

        } catch (Exception e ){}


    }

}
