/*
 * Shows the event's rider list, filtered by check-in status and a search box, and prints a rider's
 * ticket as a QR code on a paired Bluetooth printer. Both filters build a query string for
 * loadRider, which fetches riders from the backend and hands them to A05Adp. onResume loads the
 * full list, starts or restarts BluetoothService with mHandler, and connects to any paired device
 * named "Richtech" ignoring case. mHandler tracks the link state the service reports, and onPrint
 * sends the printer command bytes only while the service state is 3. Scan and Manual buttons
 * switch to the other screens.
 */
package my.sor.eventscanner.old;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.adapter.A05Adp;
import my.sor.eventscanner.old.model.Rider;
import my.sor.eventscanner.old.service.AppBackend;
import my.sor.eventscanner.old.service.BluetoothService;

/**
 * Implements A05Adp.A05Listener so the list adapter can call onPrint with the rider of a row.
 */
public class A05List extends Activity implements A05Adp.A05Listener{

    Button btn_list, btn_manual_tab, btn_scan;
    RecyclerView rv;
    EditText et_search;
    Spinner sp_status;

    A05Adp adp;

    @Override
    protected void onStart() {
        super.onStart();
        // Prompts only when a Bluetooth adapter exists but is off.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // The action string is the literal value of BluetoothAdapter.ACTION_REQUEST_ENABLE;
            // REQUEST_ENABLE_BT tags the result that comes back.
            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a05_list);

        btn_list = findViewById(R.id.btn_list);
        btn_manual_tab = findViewById(R.id.btn_manual);
        btn_scan = findViewById(R.id.btn_scan_tab);
        rv = findViewById(R.id.a05_rv);
        LinearLayoutManager llm = new LinearLayoutManager(rv.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);

        adp = new A05Adp();

        // A null default adapter means the device has no Bluetooth, so the list adapter is told
        // printing is not possible.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            adp.setPrintable(false);
        }else{
            adp.setPrintable(true);
        }

        // Routes each row's print action back to onPrint.
        adp.setListener(this);

        // Marks the List tab as current; the same call is repeated on spinner focus, on resume and
        // after every load.
        btn_list.setPressed(true);
        rv.setAdapter(adp);

        et_search = findViewById(R.id.a05_filter_search);
        sp_status = findViewById(R.id.a05_filter_status);
        sp_status.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                btn_list.setPressed(true);
            }
        });

        // Both listeners compare the selected item against these exact labels, so a renamed label
        // must be changed in all three places.
        ArrayList<String> a_status = new ArrayList<>();
        a_status.add("All");
        a_status.add("Checked In");
        a_status.add("Not Checked In");

        final ArrayAdapter<String> adp_status = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, a_status);
        adp_status.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_status.setAdapter(adp_status);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                // user is typing: reset already started timer (if existing)
                timer.cancel();
                // A cancelled java.util.Timer rejects further tasks, so each keystroke needs a new
                // Timer; the cancel drops the pending search, so only the last change within DELAY
                // ms triggers a load.
                timer = new Timer();

                final String query = charSequence.toString();
                // The task runs on the Timer's own thread, not the main thread, so loadRider is
                // called from there.
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                String qry;

                                // Checked In adds t=c and Not Checked In adds t=i, with the text
                                // encoded as UTF-8; typing "Ali Bin" under Checked In gives
                                // "?t=c&query=Ali+Bin".
                                if(sp_status.getSelectedItem().equals("Checked In")) {
                                    qry = "?t=c";
                                    try{
                                        String e_q = URLEncoder.encode(query, "utf-8");
                                        loadRider(qry + "&query=" + e_q);
                                    }catch (Exception ignored){
                                    }
                                }else if(sp_status.getSelectedItem().equals("Not Checked In")){
                                    qry = "?t=i";
                                    try{
                                        String e_q = URLEncoder.encode(query, "utf-8");
                                        loadRider(qry + "&query=" + e_q);
                                    }catch (Exception ignored){
                                    }
                                }else{
                                    try{
                                        // Even empty text gives "?query=", which is not empty, so
                                        // loadRider sends it as is rather than falling back to
                                        // "?t=a".
                                        loadRider("?query=" + URLEncoder.encode(query, "utf-8"));
                                    }catch (Exception ignored){
                                    }
                                }
                            }
                        },
                        DELAY
                );
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            // Held by the watcher itself, so the same Timer reference is shared across keystrokes
            // and can be cancelled by the next one.
            private Timer timer = new Timer();
            private final long DELAY = 500;

        });

        // Unlike the text watcher, this adds the query only when the search box has text, so "All"
        // with an empty box passes "" and loadRider substitutes "?t=a".
        sp_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String status = adp_status.getItem(position);

                if(status.equals("All")){
                    String qry = "";
                    if(!et_search.getText().toString().equals("")) {
                        try{
                            qry = qry + "?query=" + URLEncoder.encode(et_search.getText().toString(), "utf-8");
                        }catch (Exception ignored){
                        }
                    }
                    loadRider(qry);
                }else if(status.equals("Checked In")){
                    String qry = "?t=c";
                    if(!et_search.getText().toString().equals("")) {
                        try{
                            qry = qry + "&query=" + URLEncoder.encode(et_search.getText().toString(), "utf-8");
                        }catch (Exception ignored){
                        }
                    }
                    loadRider(qry);
                }else if(status.equals("Not Checked In")){
                    String qry = "?t=i";
                    if(!et_search.getText().toString().equals("")) {
                        try{
                            qry = qry + "&query=" + URLEncoder.encode(et_search.getText().toString(), "utf-8");
                        }catch (Exception ignored){
                        }
                    }
                    loadRider(qry);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent itn = new Intent(getApplicationContext(), A01Main.class);
                // CLEAR_TOP brings an existing A01Main to the front and finishes the activities
                // above it instead of stacking a new copy.
                itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itn);
            }
        });

        btn_manual_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent itn = new Intent(getApplicationContext(), A04Manual.class);
                itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itn);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        btn_list.setPressed(true);
        // An empty query loads the full list ("?t=a") each time the screen returns, ignoring
        // whatever filter the spinner and search box still show.
        loadRider("");

        // State 0 means the service is idle, so it is restarted; if there is no service yet, one
        // is created to report to mHandler.
        if (mService != null) {
            if (mService.getState() == 0) {
                mService.start();
            }
        } else {
            mService = new BluetoothService(getApplicationContext(), mHandler);
            mService.start();
        }

        // reconnect printer
        try {
            // Every paired device whose name matches is passed to connect; any exception in the
            // loop is reported as a short Toast and stops the scan.
            Set<BluetoothDevice> a_dev = mService.getPairedDev();

            for (BluetoothDevice dev : a_dev) {
                if (dev.getName().toUpperCase().equals("Richtech".toUpperCase())) {
                    Toast.makeText(getApplicationContext(), "Found : " + dev.getName(), Toast.LENGTH_LONG).show();
                    mService.connect(dev);
                }
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Error : " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The printer link and its threads end with the screen; the next one starts its own.
        if (mService != null) mService.stop();
        super.onDestroy();
    }

    /**
     * Same paired-device scan as in onResume, but without the try, so an exception propagates to
     * the caller.
     */
    void reconnectPrinter(){
        Set<BluetoothDevice> a_dev = mService.getPairedDev();

        for (BluetoothDevice dev : a_dev) {
            if (dev.getName().toUpperCase().equals("Richtech".toUpperCase())) {
                Toast.makeText(getApplicationContext(), "Found : " + dev.getName(), Toast.LENGTH_LONG).show();
                mService.connect(dev);
            }
        }
    }

    /**
     * A non-empty query is appended unchanged, so it must begin with "?" and carry already-encoded
     * values.
     */
    void loadRider(String query){
        String svc = "/admin/list-rider.php";
        if(query.equals(""))
            svc += "?t=a";
        else
            svc += query;

        AppBackend.getInstance(getApplicationContext()).doGet(svc, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // A response without "data" leaves the current list on screen; each array element
                // becomes a Rider built from id, no, name, ic and ticket.
                if(response.get("data") != null){
                    ArrayList<Rider> a_rider = new ArrayList<>();
                    JsonArray ja = response.get("data").getAsJsonArray();

                    for (JsonElement el : ja) {
                        JsonObject obj = el.getAsJsonObject();
                        Rider r = new Rider();
                        r.id = AppBackend.jsonInt(obj, "id");
                        r.no = AppBackend.jsonInt(obj, "no");
                        r.name = AppBackend.jsonStr(obj, "name");
                        r.ic = AppBackend.jsonStr(obj, "ic");
                        r.ticket = AppBackend.jsonStr(obj, "ticket");

                        a_rider.add(r);
                    }

                    adp.setList(a_rider);
                }

                // Runs after every response, whether or not it carried data.
                btn_list.setPressed(true);
            }
        });
    }

    /////////////////////////////////////////////////////////
    // Print
    ////////////////////////////////////////////////////////

    private static final int QR_WIDTH = 350;
    private static final int QR_HEIGHT = 350;
    /**
     * msg.what codes that mHandler switches on.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;
    /**
     * Bundle keys mHandler reads for the connected device name and the toast text.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CHOSE_BMP = 3;
    private static final int REQUEST_CAMER = 4;
    private BluetoothService mService = null;
    private boolean isPrinterBluetoothConnected = false;
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // arg1 holds the service state: 3 connected, 2 connecting, 1 listening, 0 none
                    switch (msg.arg1) {
                        case 3:
                            isPrinterBluetoothConnected = true;
                            break;
                        case 2:
                            isPrinterBluetoothConnected = false;
                            break;
                        // Case 1 continues into case 0; both leave the flag false.
                        case 1:
                            isPrinterBluetoothConnected = false;
                        case 0:
                            isPrinterBluetoothConnected = false;
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    break;
                case MESSAGE_DEVICE_NAME:
                    String mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
                // Only a lost connection clears the flag here; MESSAGE_UNABLE_CONNECT just shows a
                // Toast.
                case MESSAGE_CONNECTION_LOST:
                    Toast.makeText(getApplicationContext(), "Device connection was lost",
                            Toast.LENGTH_SHORT).show();
                    isPrinterBluetoothConnected = false;
                    break;
                case MESSAGE_UNABLE_CONNECT:
                    Toast.makeText(getApplicationContext(),
                            "Unable to connect device", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    BluetoothAdapter mBluetoothAdapter;
    private void SendDataByte(byte[] data) {
        mService.write(data);
    }

    /**
     * Builds one printer command: two header bytes, then version, error correction level and
     * magnification, then the data length as two bytes (low byte first), then the GBK bytes of
     * str. Returns null if GBK is not supported.
     */
    private byte[] getQRCommand(String str) {
        int nVersion = 1;
        int nErrorCorrectionLevel = 3;
        int nMagnification = 6;

        byte[] bCodeData = null;
        try {
            bCodeData = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        int nDataLength_s = 7;
        int nDataLength = bCodeData.length;
        // The 7 fixed bytes come first, so a 10-byte ticket gives a 17-byte array with the data
        // starting at index 7.
        int nDLength = nDataLength + nDataLength_s;
        byte[] sendByteCommand = new byte[nDLength];

        sendByteCommand[0] = 0x1B;
        sendByteCommand[1] = 0x5A;

        sendByteCommand[2] = (byte) nVersion;
        sendByteCommand[3] = (byte) nErrorCorrectionLevel;
        sendByteCommand[4] = (byte) nMagnification;

        // A length of 300 (0x012C) is stored as 0x2C in byte 5 and 0x01 in byte 6; only the low 16
        // bits of the length are kept.
        sendByteCommand[5] = (byte) (0x00ff & nDataLength);
        sendByteCommand[6] = (byte) ((0xff00 & nDataLength) >> 8);

        System.arraycopy(bCodeData, 0, sendByteCommand, 7, nDataLength);

        return sendByteCommand;
    }

    @Override
    public void onPrint(Rider r) {

        // Service state 3 is the connected state (see mHandler), so nothing is written while
        // connecting, listening or idle.
        if (mService.getState() != 3) {
            Toast.makeText(this, "Bluetooh Printer Not Connected", Toast.LENGTH_SHORT).show();
            return;
        }

        // Two fixed command sequences go out before the QR command, in this order, each as a
        // separate write.
        SendDataByte(new byte[]{0x1B, 0x40});
        SendDataByte(new byte[]{0x1B, 0x61, 0x00});

        // The rider's ticket text becomes the QR payload.
        byte[] cmd = getQRCommand(r.ticket);
        SendDataByte(cmd);

        Toast.makeText(getApplicationContext(), "Print : " + r.ticket, Toast.LENGTH_SHORT).show();
    }
}
