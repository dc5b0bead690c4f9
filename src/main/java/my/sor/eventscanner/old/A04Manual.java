/*
 * Lets a user type a ticket number, pick a scan type and send both to the confirm service, then
 * opens a rider screen on success or shows an HTML error. onResume registers a broadcast receiver
 * and, while no scan-type list is held, posts a list-type command that fills the spinner and the
 * parallel a_scantype list. onPause unregisters the receiver. A ticket is sent either from the OK
 * button through do_checking or from the keyboard's Go action through an inline copy of the same
 * request, and both set isInVerifycationService, which gates the receiver. On success
 * AppBackend.prevScanType picks the screen: code RDM opens A02RiderSps, any other code opens
 * A02Rider.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.model.ScanType;
import my.sor.eventscanner.old.service.AppBackend;

public class A04Manual extends Activity {
    Z00App app;
    Button btn_ok, btn_manual_tab, btn_scan, btn_list;
    Button btnRanking;

    EditText txt_ticket_no;
    TextView txt_info;
    /**
     * True from the moment a ticket request is sent. The receiver ignores svc_id 20 broadcasts
     * while it is false and clears it after handling one; the HTTP listeners in this class never
     * reset it.
     */
    Boolean isInVerifycationService;
    Spinner spnr_type;
    /**
     * Scan type whose stCode goes out with each ticket. onResume sets it to the first loaded row,
     * and after that it follows the spinner's pick.
     */
    ScanType selected_type;
    /**
     * Loaded scan types, in the same order as the spinner's names, so a spinner position indexes
     * straight into it. It stays null until a list-type reply with status OK arrives.
     */
    ArrayList<ScanType> a_scantype;

    /**
     * Handles the app's Notification broadcasts, which are registered only between onResume and
     * onPause, and turns a svc_id 20 result into the same navigation or error text as the direct
     * HTTP replies.
     */
    BroadcastReceiver rcv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            btn_manual_tab.setPressed(true);
            // svc_id defaults to 0 when the extra is absent, so only broadcasts that carry 20 are
            // handled. Any other broadcast only presses the tab.
            if( intent.getIntExtra("svc_id",0) == 20) {
                // A result that arrives while no request from this screen is pending is dropped.
                if( isInVerifycationService == false) return;

                String s_status = intent.getStringExtra("status");
                app.progress_hide();
                if( s_status.equals("OK")) {
                    ArrayList<String> a_rider = intent.getStringArrayListExtra("rider");
                    // The target screen follows the static prevScanType in AppBackend, not the
                    // spinner's selection.
                    if( AppBackend.prevScanType.stCode.equals( "RDM")) {
                        Intent itn = new Intent(getApplicationContext(), A02RiderSps.class);
                        itn.putStringArrayListExtra("rider",a_rider);
                        itn.putExtra("tagCode", txt_ticket_no.getText().toString() );
                        itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(itn);
                    } else {
                        Intent itn = new Intent(getApplicationContext(), A02Rider.class);
                        itn.putStringArrayListExtra("rider", a_rider);
                        itn.putExtra("tagCode", txt_ticket_no.getText().toString());
                        itn.putExtra("step", "1");
                        ArrayList<String> a_dep = intent.getStringArrayListExtra("dep");
                        itn.putExtra("flag_tshirt", intent.getStringExtra("flag_tshirt") );
                        itn.putStringArrayListExtra("dep", a_dep);
                        itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(itn);
                    }

                } else {
                    String s_msg = intent.getStringExtra("message");
                    String s_step = intent.getStringExtra("step");
                    // Fills in an empty message by step: step "1" gives the invalid-ticket text
                    // and step "2" the goodies-bag error. With no step or any other step, an empty
                    // message falls through to the already-used text below.
                    if( s_step != null) {
                        if( s_msg.equals("") && s_step.equals("1")) s_msg = "Invalid Digital Ticket No.";
                        if( s_msg.equals("") && s_step.equals("2")) s_msg = "Error in Goodies Bag Collection.";
                    }
                    if( s_msg.equals("")) s_msg = "Digital Ticket No. <b>"+txt_ticket_no.getText().toString()+"</b> already used";
                    // These rewrites run in order and the last match wins. Example: "Unknown tag"
                    // becomes the unknown-ticket text, but a message that also contains "has been
                    // used" is replaced again by the used text.
                    if( s_msg.startsWith("Unk"))  {
                        s_msg = "Unknown Digital Ticket No.\r\n<b>" + txt_ticket_no.getText().toString() + "</b>.\r\nPlease enter new ticket no.";
                    }
                    if( s_msg.contains("has been used")) {
                        s_msg = "Digital Ticket No. #<b>"+txt_ticket_no.getText().toString()+"</b># has been used.\r\nPlease enter new ticket no.";
                    }
                    // Cleared only after the texts above have copied the typed number into them.
                    txt_ticket_no.setText("");

                    // Strips the # markers around the number, so only the b tags reach
                    // Html.fromHtml.
                    s_msg = s_msg.replace("#","");
                    txt_info.setText( Html.fromHtml(s_msg));

                    // Half a second later the field takes focus and the keyboard is raised, so the
                    // next number can be typed at once.
                    txt_ticket_no.postDelayed(new Runnable() { public void run() {
                        Log.d("DbgEventScanner", "Showing Keyboard");
                        txt_ticket_no.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(txt_ticket_no,  0);
                    }}, 500);
                }
                // Cleared on both outcomes, so a second broadcast for the same request is ignored.
                isInVerifycationService = false;
            }
        }
    };

    /**
     * Sends the typed ticket as tagCode and the spinner's scan type as stCode. selected_type stays
     * null until the scan-type list from onResume has loaded, and until then nothing is sent.
     */
    void do_checking() {
        // Read once into a final so the callback shows and forwards the number as it was sent,
        // even if the field changes while the reply is pending.
        final String digital_ticket_no = txt_ticket_no.getText().toString();
        if( selected_type == null) {
            txt_info.setText( "Scan types are not loaded yet. Please try again.");
            return;
        }
        String svc = AppBackend.CONFIRM_SVC;
        Map<String,String> param = new HashMap<>();
        param.put("tagCode", digital_ticket_no );
        param.put("stCode", selected_type.stCode );

        // The listener acts only on replies passed to it. The pending flag below is set after
        // doPost returns, and this listener never clears it.
        AppBackend.getInstance( getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(final JsonObject response) {
                // status decides the branch. On OK, rider and dep are both read as arrays of
                // objects.
                if( response.get("status").getAsString().equals("OK")) {
                    JsonArray ar = response.getAsJsonArray("rider");
                    Iterator<JsonElement> itr = ar.iterator();
                    // Each element is kept as its JSON text so the list can travel as a
                    // string-list extra.
                    ArrayList<String> a_rider = new ArrayList<>( ar.size());
                    while( itr.hasNext()) {
                        JsonObject r_obj = itr.next().getAsJsonObject();
                        a_rider.add( r_obj.toString());
                    }
                    ar = response.getAsJsonArray("dep");
                    itr = ar.iterator();
                    ArrayList<String> a_dep = new ArrayList<>( ar.size());
                    while( itr.hasNext()) {
                        JsonObject r_obj = itr.next().getAsJsonObject();
                        a_dep.add( r_obj.toString());
                    }
                    if( AppBackend.prevScanType.stCode.equals( "RDM")) {
                        Intent itn = new Intent(getApplicationContext(), A02RiderSps.class);
                        itn.putStringArrayListExtra("rider",a_rider);
                        itn.putExtra("tagCode", digital_ticket_no);

                        // Falls back to Checked In when the reply has no readable stName, because
                        // any exception from the lookup is swallowed.
                        String stName = "Checked In";
                        try {
                            stName = response.get("stName").getAsString();
                        } catch( Exception e) {}

                        itn.putExtra("stName", stName);
                        itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(itn);
                        return;
                    }
                    else {
                        Intent itn = new Intent(getApplicationContext(), A02Rider.class);
                        itn.putStringArrayListExtra("rider", a_rider);
                        itn.putExtra("tagCode", digital_ticket_no);
                        putRiderExtras(itn, response);

                        String stName = "Checked In";
                        try {
                            stName = response.get("stName").getAsString();
                        } catch( Exception e) {}

                        itn.putExtra("stName", stName);
                        itn.putExtra("step", "1");
                        itn.putStringArrayListExtra("dep", a_dep);
                        // flag_tshirt is read with no fallback, unlike stName.
                        itn.putExtra("flag_tshirt", response.get("flag_tshirt").getAsString() );
                        itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(itn);
                    }
                } else {
                    String msg = response.get("message").getAsString();
                    String s = "Unknown Digital Ticket No. # "+ digital_ticket_no + "#.<br/>" +"Please scan again.";

                    // Starts from the server's own message and replaces it when a known phrase
                    // appears. The checks run in order, so "not found" wins over "has been used".
                    // Example: "Unknown tag" sent for AB12 becomes "Unmatch :  AB12 Not found." in
                    // red.
                    String s_msg = msg;
                    if( msg.contains("has been used")) s_msg= "&nbsp;<font color=\"#d14b4f\">Ticket No. has been used.</font><br/>&nbsp;Please try different ticket.";
                    if( msg.startsWith("Unk"))  s_msg = "<font color=\"#d14b4f\">&nbsp;Unmatch :  "+digital_ticket_no+" Not found.</font><br/>&nbsp;<font color=\"#353535\">Please try again.</font>";
                    if( msg.contains("not found"))  s_msg = "<font color=\"#d14b4f\">&nbsp;Unmatch :  "+digital_ticket_no+" Not found.</font><br/>&nbsp;<font color=\"#353535\">Please try again.</font>";

                    // The text is rendered as HTML, so the font colours and the &nbsp; entities
                    // take effect.
                    txt_info.setText( Html.fromHtml(s_msg));
                    txt_ticket_no.postDelayed(new Runnable() { public void run() {
                        txt_ticket_no.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(txt_ticket_no,  0);
                    }}, 500);
                }
            }
        });
        // Marks a request as pending so the receiver will act on a svc_id 20 result.
        isInVerifycationService = true;
    }

    /**
     * What A02Rider reads: the checked type, the scan type for printing, the first rider of the
     * reply, and isManual, so that OK there confirms the typed ticket.
     */
    void putRiderExtras(Intent itn, JsonObject response) {
        // Requires a non-empty rider array; element 0 supplies name, ic, mobile and rider_no.
        JsonObject rider = response.getAsJsonArray("rider").get(0).getAsJsonObject();
        itn.putExtra("stCode", selected_type.stCode);
        // The whole prevScanType is serialised with Gson so the next screen gets the type as JSON
        // text rather than only its code.
        itn.putExtra("scanType", new Gson().toJson(AppBackend.prevScanType));
        itn.putExtra("isManual", true);
        itn.putExtra("name", AppBackend.jsonStr(rider, "name"));
        itn.putExtra("ic", AppBackend.jsonStr(rider, "ic"));
        itn.putExtra("mobile", AppBackend.jsonStr(rider, "mobile"));
        itn.putExtra("rider_no", AppBackend.jsonStr(rider, "no"));
    }

    /**
     * Wires views and listeners, then queues the keyboard to open on the ticket field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a04_manual_new);

        btn_ok = findViewById(R.id.a04_btn_ok);
        btn_manual_tab = findViewById(R.id.btn_manual);
        btn_scan = findViewById(R.id.btn_scan_tab);
        spnr_type = findViewById(R.id.a01_spinner_type);
        // A spinner position matches an index in a_scantype because both lists are filled from the
        // same rows in the same order.
        spnr_type.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected_type = a_scantype.get( position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        btn_ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input shorter than 4 characters is refused with a prompt and sends nothing.
                // Input of 4 or more goes to do_checking, which then makes its own scan-type
                // check.
                if( txt_ticket_no.getText().length() < 4 ) {
                    txt_info.setText( "Digital Ticket No. must be 8 chars. Please enter Participant ID.");
                    return;
                }
                do_checking();
            }
        });
        btn_scan.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itn = new Intent( getApplicationContext(), A01Main.class);
                // CLEAR_TOP brings an existing A01Main in the task forward and finishes the
                // screens above it, instead of stacking a new copy.
                itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(itn);
            }
        });
        btnRanking = findViewById(R.id.btn_note);
        btnRanking.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itn = new Intent( getApplicationContext(), A06Ranking.class);
                itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity( itn);
            }
        });

        txt_ticket_no = findViewById(R.id.a04_ticket_no);
        txt_ticket_no.setFocusable(true);
        txt_ticket_no.setFocusableInTouchMode(true);   // IMPORTANT
        // AllCaps upper-cases the input as it is typed, so a lowercase entry reaches the service
        // in capitals.
        txt_ticket_no.setFilters( new InputFilter[] { new InputFilter.AllCaps() } );

        txt_info = findViewById(R.id.a04_text_info);

        // The application object supplies the progress helper that the receiver and the list-type
        // reply hide.
        app = (Z00App) getApplication();
        app.setFragmentManaager(getFragmentManager());


        // The screen starts with no request pending.
        isInVerifycationService = false;
        txt_ticket_no.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME "Go" action submits. This repeats the request made by do_checking,
                // but the RDM branch here passes no stName. Short input, or no scan type loaded
                // yet, returns true to consume the action.
                if( actionId == EditorInfo.IME_ACTION_GO ) {
                    if( v.getText().length() < 4 ) {
                        txt_info.setText( "Digital Ticket No. must be 8 chars. Please enter Participant ID.");
                        return true;
                    }
                    if( selected_type == null) {
                        txt_info.setText( "Scan types are not loaded yet. Please try again.");
                        return true;
                    }
                    // Marks the manual tab as pressed, as the receiver does.
                    btn_manual_tab.setPressed(true);

                    final String digital_ticket_no = txt_ticket_no.getText().toString();
                    String svc = AppBackend.CONFIRM_SVC;
                    Map<String,String> param = new HashMap<>();
                    param.put("tagCode", digital_ticket_no );
                    param.put("stCode", selected_type.stCode );

                    AppBackend.getInstance( getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(final JsonObject response) {
                            if( response.get("status").getAsString().equals("OK")) {
                                JsonArray ar = response.getAsJsonArray("rider");
                                Iterator<JsonElement> itr = ar.iterator();
                                ArrayList<String> a_rider = new ArrayList<>( ar.size());
                                while( itr.hasNext()) {
                                    JsonObject r_obj = itr.next().getAsJsonObject();
                                    a_rider.add( r_obj.toString());
                                }
                                ar = response.getAsJsonArray("dep");
                                itr = ar.iterator();
                                ArrayList<String> a_dep = new ArrayList<>( ar.size());
                                while( itr.hasNext()) {
                                    JsonObject r_obj = itr.next().getAsJsonObject();
                                    a_dep.add( r_obj.toString());
                                }
                                if( AppBackend.prevScanType.stCode.equals( "RDM")) {
                                    Intent itn = new Intent(getApplicationContext(), A02RiderSps.class);
                                    itn.putStringArrayListExtra("rider",a_rider);
                                    itn.putExtra("tagCode", digital_ticket_no);
                                    itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(itn);
                                } else {
                                    Intent itn = new Intent(getApplicationContext(), A02Rider.class);
                                    itn.putStringArrayListExtra("rider", a_rider);
                                    itn.putExtra("tagCode", digital_ticket_no);
                                    // Same extras as the button path, so A02Rider sees isManual
                                    // and the typed ticket either way.
                                    putRiderExtras(itn, response);
                                    itn.putExtra("step", "1");
                                    itn.putStringArrayListExtra("dep", a_dep);
                                    itn.putExtra("flag_tshirt", response.get("flag_tshirt").getAsString() );
                                    itn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(itn);
                                }
                            } else {
                                String msg = response.get("message").getAsString();
                                // Default text used when the message matches none of the phrases
                                // below. Unlike do_checking, the server's own message is never
                                // shown here, and the # markers are kept.
                                String s_msg = "Unknown Digital Ticket No. # "+ digital_ticket_no + "#.<br/>" +"Please scan again.";

                                if( msg.contains("has been used")) s_msg= "&nbsp;<font color=\"#d14b4f\">Ticket No. has been used.</font><br/>&nbsp;Please try different ticket.";
                                if( msg.startsWith("Unk"))  s_msg = "<font color=\"#d14b4f\">&nbsp;Unmatch :  "+digital_ticket_no+" Not found.</font><br/>&nbsp;<font color=\"#353535\">Please try again.</font>";
                                if( msg.contains("not found"))  s_msg = "<font color=\"#d14b4f\">&nbsp;Unmatch :  "+digital_ticket_no+" Not found.</font><br/>&nbsp;<font color=\"#353535\">Please try again.</font>";

                                txt_info.setText( Html.fromHtml(s_msg));
                                txt_ticket_no.postDelayed(new Runnable() { public void run() {
                                    txt_ticket_no.requestFocus();
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(txt_ticket_no,  0);
                                }}, 500);
                            }
                        }
                    });
                    // Set after doPost returns, as in do_checking, so the receiver will accept the
                    // matching broadcast.
                    isInVerifycationService = true;
                }
                // Returns false for every action, including a submitted Go, so no action is
                // reported as consumed.
                return false;
            }
        });
        // Half a second after creation the field takes focus and the keyboard is requested, which
        // gives the window time to appear first.
        txt_ticket_no.postDelayed(new Runnable() { public void run() {
            Log.d("DbgEventScanner", "Showing Keyboard");
            txt_ticket_no.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txt_ticket_no,  0);
        }}, 500);
    }

    /**
     * Only forwards to the framework and restores none of this screen's own fields.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns true without inflating a menu, so this screen adds no items to the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the receiver on every resume and loads the scan types while none are held.
     */
    @Override
    protected void onResume() {
        super.onResume();


        // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver( rcv, new IntentFilter( "my.sor.eventScanner.Notification"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver( rcv, new IntentFilter( "my.sor.eventScanner.Notification"));
        }
        btn_manual_tab.setPressed(true);

        // Runs only while no list is held. A reply without status OK leaves a_scantype null, so
        // the next resume asks again.
        if( a_scantype == null) {
            Map<String,String> prm = new HashMap<>();
            prm.put("cmd", "list-type");

            AppBackend.getInstance( getApplicationContext() ).doPost( AppBackend.CONFIRM_SVC, prm, new Response.Listener<JsonObject>() {
                @Override
                public void onResponse(final JsonObject response) {
                    app.progress_hide();
                    if( AppBackend.jsonStr( response, "status").equals("OK")) {
                        ArrayList<String> a_type = new ArrayList<>();
                        // A fresh list replaces any earlier one before rows are added.
                        a_scantype = new ArrayList<>();

                        JsonArray rows = response.get("data").getAsJsonArray();
                        for( JsonElement el: rows) {
                            JsonObject obj = el.getAsJsonObject();
                            // a_type takes the raw stName for display, while the ScanType reads it
                            // through jsonStr. The two lists grow in step, one entry per row.
                            a_type.add( obj.get("stName").getAsString());
                            ScanType st = new ScanType();
                            st.stCode = AppBackend.jsonStr( obj, "stCode");
                            st.stName = AppBackend.jsonStr( obj, "stName");
                            a_scantype.add( st);
                            // The first row becomes the default so a ticket can be sent before the
                            // spinner is touched. Example: rows with codes X then Y give names in
                            // that order and selected_type X.
                            if( selected_type == null)  selected_type = st;
                        }

                        // The adapter is set only after both lists are complete, so any selection
                        // callback finds its index in a_scantype.
                        spnr_type.setAdapter(new ArrayAdapter( A04Manual.this, android.R.layout.simple_spinner_dropdown_item, a_type ));
                    }
                }
            });
        }
    }

    /**
     * Unregisters the receiver from onResume. The two calls pair one-to-one across each resume and
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver( rcv );
    }
}
