/*
 * Shows one rider's details for the current scan type and lets the operator confirm, fail or
 * reprint that rider through the confirm service. Data comes either from intent extras at launch,
 * which onCreate and onResume put into the views and, for point scans, into the point and code
 * lists, or from a QR scan result, where doSubmitQrCode posts an info-only lookup and refills the
 * same views. The OK button posts a confirm, then either returns to scanning or waits in
 * doPrintWithCheck for the Bluetooth printer before printing. Layout and most branches depend on
 * the shared AppBackend.prevScanType, while fields such as tagCode, stCode, a_point, a_code and
 * is_from_scanner carry state between the lifecycle callbacks and the network replies.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.model.ScanType;
import my.sor.eventscanner.old.service.AppBackend;

/**
 * Fields are shared between onCreate, the scanner result and several network callbacks, so each
 * callback reads whatever the last one wrote.
 */
public class A02Rider extends Activity {

    /**
     * Application object, set in onCreate before any progress overlay or font change uses it.
     */
    Z00App app;

	Button btnOK;
    Button btnCancel;
    Button btnFailed;
    Button btnPrint;

    /**
     * Shows the scan type name, from the intent at launch or from the scan type's display name
     * after a QR lookup.
     */
    TextView t_title;

    // checkin , rider info
    TextView t_name1, t_ic1, t_mobile1; // for checkin etc
    TextView t_rider_no, t_ticket_no;
    TextView t_category, t_jabatan, t_children, t_children_1,
            t_children_2, t_children_3, t_children_4, t_children_5;
    ImageView imgIconTshirt;
    // emergency contact
    TextView sch_t_emergency, sch_t_contact;

    /**
     * Point spinner; it is found in every layout, but onResume checks it for null before filling
     * it, since layouts without it give null.
     */
    Spinner e_point;
    ArrayAdapter<String> spinnerAdp;

    /**
     * Built on the first printer wait and reused by later waits, so its listeners are attached
     * only once.
     */
    AlertDialog printAlertDialog;
    AlertDialog alertDialog;
    Dialog dlgFailed;
    ProgressDialog pdb;
    Handler printerTimerHandler;

    // points
    // same code and point must in the same index
    ArrayList<String> a_point;
    /**
     * Whole lists are replaced, never edited in place, whenever new point data arrives from the
     * intent or a lookup reply.
     */
    ArrayList<String> a_code;
    String selected_point;

    // data
    String tagCode, stCode, stName, category, jabatan, name, rider_no, ticket, event_date,
            event_title;
    /**
     * Read from the launch extras and overwritten by each reprint reply.
     */
    int tot_reprint;
    boolean is_from_main;
    /**
     * When true the OK button posts a confirm; when false it only returns to the main screen.
     */
    boolean isManual;
    /**
     * Decides where doBackToScan goes and whether the OK confirm sends the scanned ticket or the
     * launch tagCode.
     */
    boolean is_from_scanner = false;
    int pointTypeID;
    int participant_id;
    /**
     * Parsed from the scanType JSON extra; doPrintWithCheck and doRePrint read its print flags,
     * while other branches read AppBackend.prevScanType instead.
     */
    ScanType scanType;

    /**
     * Set to false before each print wait and to true when the connecting dialog is dismissed;
     * each retry checks it first.
     */
    Boolean cancelWaitingPrint;

    // Added for QR Scanner
    String digital_ticket_no;
    /**
     * Handles the result of the ZXing scan started by doBackToScan. Any parsed result marks the
     * screen as scanner-driven, even a cancelled scan, but only scanned content starts a lookup.
     * Clearing is_from_main here matters because Android calls onActivityResult before onResume,
     * so onResume then skips reloading the launch intent's point lists over data from the lookup.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode,  Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            is_from_scanner = true;
            if (result.getContents() != null) {
                digital_ticket_no = result.getContents();
                // Scanned tickets always go through the confirm post when OK is pressed, not the
                // return-to-main branch.
                isManual = true;
                doSubmitQrCode(digital_ticket_no);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        is_from_main = false;
        a_code = new ArrayList<String>();
        a_point = new ArrayList<String>();
    }

    /**
     * Looks up a ticket without confirming it (info_only is Y) and fills the views from the reply.
     * On a non-OK status it still shows whatever rider fields came back, shows the message, and
     * returns to scanning once the message is dismissed.
     */
    void doSubmitQrCode(String ticket) {
        // submit qr code
        ticket = ticket.toUpperCase();
        ScanType selected_type = AppBackend.prevScanType;

        String svc = AppBackend.CONFIRM_SVC;
        Map<String, String> param = new HashMap<String, String>();
        // With no previous scan type the lookup falls back to the check-in code C01 and its name.
        if (selected_type==null) {
            param.put( "stCode", "C01" );
            param.put( "stName", "Check In" );
        }  else {
            param.put("stCode", selected_type.stCode);
            param.put("stName", selected_type.stName);
        }

        param.put( "info_only", "Y" );
        param.put( "tagCode", ticket );

        // A failure showing the progress overlay is swallowed so the request is still sent.
        try {
            app.progress_show("Checking : " + ticket, true);
        } catch (Exception e) {
        }

        AppBackend.getInstance(getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                try {
                    app.progress_hide();
                } catch (Exception e) {
                }

                // The reply must carry a status; only the exact string OK takes the success
                // branch.
                String st = response.get("status").getAsString();
                if (st.equals("OK")) {
                    try {
                        st = response.get("stName").getAsString();
                    } catch (Exception e) {
                    }
                    Gson gson = new Gson();
                    pointTypeID = AppBackend.jsonInt(response, "pointTypeID");

                    name = AppBackend.jsonStr(response, "rider_name");
                    String ic = AppBackend.jsonStr(response, "rider_ic");
                    rider_no = AppBackend.jsonStr(response, "rider_no");
                    String rider_mobile = AppBackend.jsonStr(response, "rider_mobile");
                    // stCode and tagCode from the reply replace the launch values, so the next OK
                    // confirm uses what the server returned.
                    stCode = AppBackend.jsonStr(response, "stCode");
                    category = AppBackend.jsonStr(response, "category");
                    jabatan = AppBackend.jsonStr(response, "jabatan");
                    tot_reprint = AppBackend.jsonInt(response, "tot_reprint");

                    tagCode = AppBackend.jsonStr(response, "tagCode");
                    event_title = AppBackend.jsonStr(response, "event_title");
                    event_date = AppBackend.jsonStr(response, "checkin_time");

                    // Point lists are only read for point scans; other types leave a_point and
                    // a_code as cleared by onActivityResult.
                    if (AppBackend.prevScanType.stCode.equals("PNT")) {
                        JsonArray ja_point = response.getAsJsonArray("list_point");
                        a_point = new ArrayList<String>();
                        for (JsonElement ja_el : ja_point) {
                            String spoint = ja_el.getAsString();
                            a_point.add(spoint);
                        }

                        // list code
                        JsonArray ja_code = response.getAsJsonArray("list_code");
                        a_code = new ArrayList<String>();
                        for (JsonElement ja_el : ja_code) {
                            String scode = ja_el.getAsString();
                            a_code.add(scode);
                        }

                        // With no points the spinner is empty, so the OK handler finds no position
                        // and blocks the confirm with its toast.
                        selected_point = "";
                        if (a_point.size() > 0) { //then point spinner otherwise normal box
                            selected_point = a_point.get(0);
                        }

                        spinnerAdp = new ArrayAdapter<String>(A02Rider.this, android.R.layout.simple_spinner_item, a_point);
                        e_point.setAdapter(spinnerAdp);
                    }

                    AppBackend.jsonInt(response, "participant_id");
                    t_title.setAllCaps(true);
                    t_title.setText(selected_type.stDisplayName);
                    // A failing setText skips the remaining ones in this block; the catch keeps
                    // the callback from crashing.
                    try {
                        t_name1.setText(name.toUpperCase());
                        t_ic1.setText(ic);
                        t_mobile1.setText(rider_mobile);
                        t_rider_no.setText(rider_no);
                        // The ticket field shows the scanned ticket, except for point scans, where
                        // the next lines replace it with the category.
                        t_ticket_no.setText(digital_ticket_no);
                        if (AppBackend.prevScanType.stCode.equals("PNT")) {
                            t_ticket_no.setText(AppBackend.jsonStr(response, "category"));
                        }
                        t_category.setText(category);
                        t_jabatan.setText(jabatan);

                        // Emergency fields exist only for school scan types, which use the school
                        // layout.
                        if (AppBackend.prevScanType.stIsSchool.equals("Y")) {
                            String s_emergency = AppBackend.jsonStr(response, "emergencyName");
                            String s_contact = AppBackend.jsonStr(response, "emergencyPhone");

                            sch_t_emergency.setText(s_emergency);
                            sch_t_contact.setText(s_contact);
                        }
                    } catch (Exception e) {
                    }
                } else {

                    // still show the rider info along with the error
                    name = "";
                    // Blank defaults keep an earlier rider's details from showing if the reply
                    // lacks them; rider_no is not reset and keeps its old value if its read fails.
                    String ic = "";
                    String rider_mobile = "";
                    category = "";
                    jabatan = "";

                    try {
                        name = AppBackend.jsonStr(response, "rider_name");
                        ic = AppBackend.jsonStr(response, "rider_ic");
                        rider_no = AppBackend.jsonStr(response, "rider_no");
                        rider_mobile = AppBackend.jsonStr(response, "rider_mobile");
                        category = AppBackend.jsonStr(response, "category");
                        jabatan = AppBackend.jsonStr(response, "jabatan");
                    } catch (Exception e) {
                    }

                    try {
                        t_name1.setText(name.toUpperCase());
                        t_ic1.setText(ic);
                        t_mobile1.setText(rider_mobile);
                        t_rider_no.setText(rider_no);
                        t_ticket_no.setText(digital_ticket_no);
                        t_category.setText(category);
                        t_jabatan.setText(jabatan);

                        if (AppBackend.prevScanType.stIsSchool.equals("Y")) {
                            String s_emergency = AppBackend.jsonStr(response, "emergencyName");
                            String s_contact = AppBackend.jsonStr(response, "emergencyPhone");

                            sch_t_emergency.setText(s_emergency);
                            sch_t_contact.setText(s_contact);
                        }
                    } catch (Exception e) {

                    }

                    // show failed msg
                    alertDialog = new AlertDialog.Builder(A02Rider.this).create();
                    String in_msg = AppBackend.jsonStr(response, "message");
                    // The server message is wrapped in a fixed font color unless it already
                    // contains the text font, in which case its own markup is used; so "Not
                    // registered" is wrapped, while "<font color=...>Late</font>" is shown as
                    // given.
                    Spanned msg = Html.fromHtml("<font color='#a02415'>" + in_msg + "</font>");
                    if (in_msg.indexOf("font") >= 0) {
                        msg = Html.fromHtml(in_msg);
                    }
                    alertDialog.setMessage(msg);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertDialog.dismiss();
                        }
                    });

                    // Button colors are set in the show listener because AlertDialog.getButton
                    // only returns buttons once the dialog has been shown.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_bg_green));
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.button_white));
                        }
                    });

                    alertDialog.show();

                    // Dismissal by the OK button or by any other route leads back to scanning.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            doBackToScan(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a confirm recording which safety checks failed. When neither box is ticked nothing is
     * sent and the screen stays. With only the helmet ticked, helmet is Y and brake N. Whatever
     * the reply, the screen returns to scanning, after a toast on a non-OK status.
     */
    void doSubmitFailed( Boolean helmet,  Boolean brake) {
        if (!helmet && !brake) {

        } else {
            String svc = AppBackend.CONFIRM_SVC;
            Map<String, String> param = new HashMap<String, String>();
            param.put( "cmd", "" );
            param.put( "confirm", "Y" );
            param.put( "stCode", stCode );
            param.put( "tagCode", tagCode );
            param.put( "helmet", helmet ? "Y" : "N" );
            param.put( "brake", brake ? "Y" : "N" );

            AppBackend.getInstance(getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
                @Override
                public void onResponse(JsonObject response) {
                    if (!AppBackend.jsonStr(response, "status").equals("OK")) {
                        Toast.makeText(A02Rider.this, "Error " + AppBackend.jsonStr(response, "message"), Toast.LENGTH_SHORT).show();
                    }
                    doBackToScan(true);
                }
            });
        }
    }

    /**
     * Opens the safety check dialog; its OK dismisses the dialog first and then submits both
     * checkbox states, so the dialog is gone before the post.
     */
    void doFailed() {
        // safety failed page
        dlgFailed = new Dialog( this );
        dlgFailed.setTitle( "Failed Option" );

        dlgFailed.setContentView( R.layout.dlg_safety_check );
        Button btnOk = dlgFailed.findViewById( R.id.dlg_failed_btnOK );
        Button btnCancel = dlgFailed.findViewById( R.id.dlg_failed_btnCancel );

        final CheckBox chk_hlm = dlgFailed.findViewById( R.id.chk_failed_helmet );
        final CheckBox chk_brk = dlgFailed.findViewById( R.id.chk_failed_break );

        btnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dlgFailed.dismiss();
            }
        } );

        btnOk.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                dlgFailed.dismiss();
                doSubmitFailed( chk_hlm.isChecked(), chk_brk.isChecked() );
            }
        } );
        dlgFailed.show();
    }

    /**
     * Requires AppBackend.prevScanType to be set before this screen starts, since the layout
     * choice reads it: point scans (PNT) get the point layout, school types the school layout, and
     * all others the default one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppBackend.prevScanType.stCode.equals("PNT")) {
            setContentView(R.layout.a02_rider_point);
        } else if (AppBackend.prevScanType.stIsSchool.equals("Y")) {
            setContentView(R.layout.a02_rider_sch);
        } else {
            setContentView(R.layout.a02_rider_new);
        }

        // Lets onResume load the point lists from the launch intent; a scanner result clears it.
        is_from_main = true;

        // point
        e_point = findViewById(R.id.a02_txt_point);

        t_name1 = findViewById(R.id.a02_txt_name1);
        t_ic1 = findViewById(R.id.a02_txt_ic1);
        t_mobile1 = findViewById(R.id.a02_txt_mobile1);
        t_rider_no = findViewById(R.id.a02_txt_riderno);
        t_ticket_no = findViewById(R.id.a02_txt_ticketno);

        t_title = findViewById( R.id.txt_rider_title );

        t_category = findViewById(R.id.a02_txt_category);
        t_jabatan = findViewById(R.id.a02_txt_jabatan);

     // action replace on failed
     btnFailed = findViewById( R.id.btnFailed );

        // Only layouts that include the failed button get a click handler.
        if (btnFailed != null)
            btnFailed.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    doFailed();
                }
            } );

        sch_t_emergency = findViewById(R.id.a02_txt_emergency);
        sch_t_contact = findViewById(R.id.a02_txt_contact);

        btnOK = findViewById( R.id.btnOK );
        // The ATD type labels the confirm button Pass instead of OK.
        if (AppBackend.prevScanType.stCode.equals("ATD"))
            btnOK.setText("Pass");
        else
            btnOK.setText("OK");

        btnCancel = findViewById( R.id.btnCancel );

        tagCode = getIntent().getStringExtra("tagCode");
        stCode = getIntent().getStringExtra("stCode");
        stName = getIntent().getStringExtra("stName");
        category = getIntent().getStringExtra("category");
        jabatan = getIntent().getStringExtra("jabatan");
        participant_id = getIntent().getIntExtra("participant_id", 0);
        isManual = getIntent().getBooleanExtra("isManual", false);
        is_from_scanner = getIntent().getBooleanExtra("is_from_scanner", false);

        // normal scan
        if (isManual) {
            // scan no name
            // manual
            btnCancel.setVisibility(View.VISIBLE);
            btnOK.setEnabled(true);
        } else {
            // scan with name
            btnCancel.setVisibility(View.GONE);
            //if checkin disable checkin
            if (stCode.equals("C01")) {
                btnOK.setEnabled(false);
            }

        }

        // Must come before the title and font calls below, which go through app.
        app = (Z00App) getApplication();
        app.setFragmentManaager( getFragmentManager() );

        t_title.setAllCaps(true);
        t_title.setText(getIntent().getStringExtra("stName"));
        // A missing name extra throws on toUpperCase and skips every later line in this block,
        // including name, rider_no, ticket and the event fields used for printing.
        try {
            t_name1.setText(getIntent().getStringExtra("name").toUpperCase());
            t_ic1.setText(getIntent().getStringExtra("ic"));
            t_mobile1.setText(getIntent().getStringExtra("mobile"));
            t_rider_no.setText(getIntent().getStringExtra("rider_no"));
            // The ticket field shows the tag code, or the category for point scans.
            t_ticket_no.setText(getIntent().getStringExtra("tagCode"));
            if (AppBackend.prevScanType.stCode.equals("PNT")) {
                t_ticket_no.setText(getIntent().getStringExtra("category"));
            }
            name = getIntent().getStringExtra("name").toUpperCase();
            rider_no = getIntent().getStringExtra("rider_no");
            ticket = getIntent().getStringExtra("tagCode");
            event_title = getIntent().getStringExtra("event_title");
            event_date = getIntent().getStringExtra("event_date");
            t_category.setText(category);
            t_jabatan.setText(jabatan);

            String s_emergency = "";
            String s_contact = "";

            if (AppBackend.prevScanType.stIsSchool.equals("Y")) {
                s_emergency = getIntent().getStringExtra("emergency");
                s_contact = getIntent().getStringExtra("contact");

                sch_t_emergency.setText(s_emergency);
                sch_t_contact.setText(s_contact);
            }

        } catch (Exception e) {
        }

        // reprint uses this value
        try {
            // Defaults to 0 when the extra is absent.
            tot_reprint = getIntent().getIntExtra("tot_reprint", 0);
        } catch (Exception e) {
        }
        // If the extra is missing or the JSON does not parse, scanType stays null.
        try {
            // get scan type info from json
            Gson gson = new Gson();
            String s_type = getIntent().getStringExtra("scanType");
            scanType = gson.fromJson(s_type, ScanType.class);
        } catch (Exception e) {
        }


        btnCancel.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                doBackToScan(true);
            }
        } );

        btnOK.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                // Manual and scanned tickets are confirmed against the server here; other launches
                // only go back to the main screen.
                if (isManual) {

               String msg = t_title.getText().toString();
                    app.progress_show("Confirm " + msg, true);

                    final String svc = AppBackend.CONFIRM_SVC;
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("stCode", stCode);
                    param.put("confirm", "Y");

                    // A scanner-driven confirm sends the scanned ticket, falling back to tagCode
                    // when nothing was scanned in this activity.
                    if (is_from_scanner) {
                        // if this from scanner use digital_ticket_no
                        if (digital_ticket_no == null)
                            digital_ticket_no = tagCode;
                        param.put("tagCode", digital_ticket_no);
                    } else {
                        param.put("tagCode", tagCode);
                    }

                    // Point scans must send a point code; other types send only stCode, confirm
                    // and tagCode.
                    if (AppBackend.prevScanType.stCode.equals("PNT")) {
                        // point
                        selected_point = (String) e_point.getSelectedItem();

                        // The spinner position indexes a_code directly. A position past the end of
                        // a_code, or none when the list is empty, gives an empty value, which stops
                        // the submit. For example, with 3 points but 2 codes, picking the third
                        // point shows "Please Fill in Point".
                        int sel_idx = e_point.getSelectedItemPosition();
                        String point_value = "";
                        if (sel_idx>=0 && sel_idx<a_code.size()) {
                            point_value = a_code.get(sel_idx);
                        }

                        if (point_value.equals("")) {
                            Toast.makeText(getApplicationContext(),"Please Fill in Point",Toast.LENGTH_LONG).show();
                            return;
                        }

                        try {
                            // The point code is URL-encoded before being added, so "A 1" is sent
                            // as "A+1"; if encoding throws, the request goes out without a point.
                            point_value = URLEncoder.encode(point_value, "UTF-8");
                            param.put("point", point_value);
                        } catch (Exception e) {

                        }
                    } else {
                        // none
                    }

                    // On OK the reply's check-in time becomes the event date, and the reply
                    // decides whether to print; on failure its message is shown and dismissal
                    // returns to scanning.
                    AppBackend.getInstance(getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            app.progress_hide();
                            String st = AppBackend.jsonStr(response, "status");
                            if (st.equals("OK")) {
                                event_date = AppBackend.jsonStr(response, "checkin_time");
                                // Held in a local that shadows the field, so the field keeps its
                                // launch value while this count goes to printing.
                                int tot_reprint = AppBackend.jsonInt(response, "tot_reprint");

                                // proper name
                                name = firstCap(name);

                                // Null if the asset cannot be opened.
                                Bitmap bmp = getImageFromAssetsFile("dotted.bmp");

                                // Cleared before every wait so a cancel from an earlier print does
                                // not end this one at once.
                                cancelWaitingPrint = false;

                                String n_ticket = AppBackend.jsonStr(response, "tagCode");
                                // The reply goes to printing if any one of the print-ticket,
                                // walk-in, reprint or check-in flags is Y; with all four set to N
                                // the screen goes straight back to scanning.
                                if (!AppBackend.prevScanType.stIsPrintTicket.equals("Y") && !AppBackend.prevScanType.stIsWalkin.equals("Y") &&
                                        !AppBackend.prevScanType.stIsReprint.equals("Y") && !AppBackend.prevScanType.stIsCheckin.equals("Y")) {
                                    doBackToScan(true);
                                } else {
                                    doPrintWithCheck(event_title, event_date, name, rider_no, n_ticket, bmp, tot_reprint, response);
                                }
                            } else {

                                alertDialog = new AlertDialog.Builder(A02Rider.this).create();
                                String in_msg = AppBackend.jsonStr(response, "message");
                                Spanned msg = Html.fromHtml("<font color='#a02415'>" + in_msg + "</font>");
                                if (in_msg.indexOf("font") >= 0) {
                                    msg = Html.fromHtml(in_msg);
                                }
                                alertDialog.setMessage(msg);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_bg_green));
                                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.button_white));
                                    }
                                });

                                alertDialog.show();

                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        doBackToScan(true);
                                    }
                                });
                            }
                        }
                    });

                } else {
                    // Non-manual confirms only return to the main screen with the scan code,
                    // clearing the screens above it.
                    Intent itn = new Intent( getApplicationContext(), A01Main.class );
                    itn.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    itn.putExtra( "stCode", stCode );
                    startActivity( itn );
                }
            }
        } );

        // btnPrint has no null check, so every one of the three layouts must contain it.
        btnPrint = findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                doRePrint();
            }
        } );

        // font override
        LinearLayout rl = findViewById( R.id.a02_activity_layout );

        // The font is applied from the layout root, so views added to it later are not covered by
        // this call.
        app.changeFont( rl );

    }

    /**
     * Waits for the Bluetooth printer by calling itself every 500 ms until the printer is
     * connected or the wait is cancelled. Each retry passes the same arguments on.
     */
    void doPrintWithCheck(String i_event_title, String i_event_date,String i_name, String i_rider_no, String i_ticket, Bitmap i_bmp,int i_tot_reprint, JsonObject response) {

        // Dismissing the connecting dialog sets the cancel flag, so the next retry lands here and
        // returns to scanning without printing.
        if (cancelWaitingPrint) {
            doBackToScan(true);
            return;
        }

        // TEST_WITHOUT_PRINTER skips the connection check and goes straight to the printing
        // branch.
        if (!AppBackend.TEST_WITHOUT_PRINTER  && !Z00App.getInstance().btPrinter.isPrinterBluetoothConnected) {
            // printer not connected yet, wait and retry
            if (printAlertDialog == null) {
                printAlertDialog = new AlertDialog.Builder(this).create();
                printAlertDialog.setMessage("Connecting to Bluetooth Printer.\nPlease Wait");
                printAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        printAlertDialog.dismiss();
                    }
                });

                printAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        printAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_bg_maroon));
                        printAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.button_white));
                    }
                });


                printAlertDialog.show();

                printAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelWaitingPrint = true;
                    }
                });
            } else if (!printAlertDialog.isShowing()) {
                // A dialog cancelled or hidden by an earlier print is shown again for this wait.
                printAlertDialog.show();
            }

            // Each retry posts one new delayed call, so a printer that takes 3 seconds to connect
            // costs about 6 retries.
            printerTimerHandler = new Handler();
            printerTimerHandler.postDelayed(new Runnable(){
                public void run(){
                    doPrintWithCheck(i_event_title, i_event_date,i_name, i_rider_no, i_ticket, i_bmp,i_tot_reprint,response);
                }
            }, 500);
        } else {
            // Printing happens only when scanType has the print-ticket or reprint flag set;
            // walk-in or check-in types that reach here go back to scanning without printing.
            if (scanType.stIsPrintTicket.equals("Y")) {
                Z00App.getInstance().btPrinter.doPrintTemplateV2(scanType.stCode, i_name, i_rider_no, i_ticket, i_event_date, response);
            } else if (scanType.stIsReprint.equals("Y")) {
                Z00App.getInstance().btPrinter.doPrintTemplateV2(scanType.stCode, i_name, i_rider_no, i_ticket, i_event_date, response);
            }
            // hide is used rather than dismiss, so the dismiss listener does not fire and the
            // cancel flag stays false for the next print.
            if (printAlertDialog != null) {
                if (printAlertDialog.isShowing())
                    printAlertDialog.hide();
            }
            // The argument is not read by doBackToScan; where it goes depends only on
            // is_from_scanner.
            doBackToScan(false);

        }
    }

    /**
     * Scanner-driven screens start a new ZXing scan with the custom capture activity, whose result
     * comes back to onActivityResult; all others reopen the main screen with stCode, clearing the
     * screens above it.
     */
    void doBackToScan(Boolean without_print ) {

        if (is_from_scanner) {
            new IntentIntegrator(this).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();
        } else {
            Intent itn = new Intent(getApplicationContext(), A01Main.class);
            itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            itn.putExtra("stCode", stCode);
            startActivity(itn);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, waits TIME_DELAY_AFTER_PRINT, then posts a confirm and prints from
     * the reply using the name, rider_no, ticket and event_date fields. For the RPR code, OK is
     * enabled again after any reply.
     */
    void doRePrint() {
        // One progress dialog is created on the first reprint and reused by later ones.
        if (pdb == null) {
            pdb = new ProgressDialog(this);
        }
        pdb.setMessage(AppBackend.MSG_DELAY_AFTER_PRINT); // Setting Message
        pdb.setIndeterminate(true);
        pdb.show(); // Display Progress Dialog
        Handler timerHandler = new Handler();

        timerHandler.postDelayed(new Runnable() {
            public void run() {
                final String svc = AppBackend.CONFIRM_SVC;
                Map<String, String> param = new HashMap<String, String>();

                param.put("stCode", stCode);
                param.put("confirm", "Y");
                param.put("tagCode", tagCode);

                AppBackend.getInstance(getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        if (pdb.isShowing()) {
                            // hide keeps the dialog for the next reprint.
                            pdb.hide();
                        }
                        String st = AppBackend.jsonStr(response, "status");
                        if (st.equals("OK")) {
                            tot_reprint = AppBackend.jsonInt(response, "tot_reprint");
                            Z00App.getInstance().btPrinter.doPrintTemplateV2(scanType.stCode, name, rider_no, ticket, event_date, response);
                            if (stCode != null && stCode.equals("RPR")) {
                                btnOK.setEnabled(true);
                            }
                        } else {
                            if (stCode != null && stCode.equals("RPR")) {
                                btnOK.setEnabled(true);
                            }
                            Toast.makeText(A02Rider.this, "Error " + AppBackend.jsonStr(response, "message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, AppBackend.TIME_DELAY_AFTER_PRINT);
    }

    /**
     * Returns its argument as is, including null.
     */
    String firstCap(String source) {
        return source;
    }

    /**
     * Posts the same confirm as the OK handler, with the same point check, but neither prints nor
     * navigates; it only enables OK again and shows a toast on a non-OK status.
     */
    void doLogOnly() {
        final String svc = AppBackend.CONFIRM_SVC;
        Map<String, String> param = new HashMap<String, String>();

        param.put("stCode", stCode);
        param.put("confirm", "Y");
        param.put("tagCode", tagCode);
        if (AppBackend.prevScanType.stCode.equals("PNT")) {
            // point
            selected_point = (String) e_point.getSelectedItem();

            int sel_idx = e_point.getSelectedItemPosition();
            String point_value = "";
            if (sel_idx>=0 && sel_idx<a_code.size()) {
                point_value = a_code.get(sel_idx);
            }

            if (point_value.equals("")) {
                Toast.makeText(getApplicationContext(),"Please Fill in Point",Toast.LENGTH_LONG).show();
                return;
            }

            try {
                point_value = URLEncoder.encode(point_value, "UTF-8");
                param.put("point", point_value);
            } catch (Exception e) {

            }
        } else {
            // none
        }



        AppBackend.getInstance(getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                String st = AppBackend.jsonStr(response, "status");
                if (st.equals("OK")) {
                    name = firstCap(name);
                    btnOK.setEnabled(true);
                } else {
                    btnOK.setEnabled(true);
                    Toast.makeText(A02Rider.this, "Error " + AppBackend.jsonStr(response, "message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Only the first back press is handled, not key repeats, and only above the ECLAIR level:
        // a scanner-driven screen reopens the scanner, any other closes.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            if (is_from_scanner)
                doBackToScan(true);
            else
                finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Emergency fields are refilled from the launch intent on every resume.
        if (AppBackend.prevScanType.stIsSchool.equals("Y")) {
            String s_emergency = getIntent().getStringExtra("emergency");
            String s_contact = getIntent().getStringExtra("contact");

            sch_t_emergency.setText(s_emergency);
            sch_t_contact.setText(s_contact);
        }

        if (AppBackend.prevScanType.stCode.equals("PNT")) {
            try {
                if (e_point != null) {
                    // Point lists load from the launch intent only while is_from_main is true, so
                    // a scanner lookup's lists are not replaced. If the extras are absent the
                    // exception is caught and logged and the spinner keeps its earlier adapter.
                    if (is_from_main) {
                        a_point = getIntent().getStringArrayListExtra("list_point");
                        a_code = getIntent().getStringArrayListExtra("list_code");
                        selected_point = "";
                        if (a_point.size() > 0) {
                            selected_point = a_point.get(0);
                        }

                        spinnerAdp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, a_point);
                        e_point.setAdapter(spinnerAdp);
                    }
                } else {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onPause() {
        super.onPause();

    }

    /**
     * Returns null when the asset cannot be opened or read, and whatever decodeStream gives, which
     * can also be null.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }
}
