/*
 * Fetches the scan types into the spinner, and the type picked there is kept in the static
 * AppBackend.prevScanType, which the other screens read. The scan button opens the walk-in screen
 * or starts the barcode scanner. The scanner's result comes back through onActivityResult to
 * lookUp, which queries the server and opens A02Rider with the reply as extras. loadScanTypes also
 * fills AppBackend.map_templatePrint, so the print templates come from this screen's load.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.model.ScanType;
import my.sor.eventscanner.old.model.TemplatePrint;
import my.sor.eventscanner.old.service.AppBackend;

/**
 * The hub: the scan type is chosen here, and every other old screen returns here with the extra
 * stCode, which selects that type again. A scanned ticket is looked up and opens A02Rider in the
 * scanner flow; a walk-in type opens A02Walkin instead of the camera.
 */
public class A01Main extends Activity {
    Z00App app;
    Spinner spnr_type;
    /**
     * The loaded types in spinner order, so a spinner position indexes this list directly.
     */
    ArrayList<ScanType> a_scantype = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a01_main);
        app = (Z00App) getApplication();
        // From here on, Z00App shows its progress dialogs through this screen's fragment manager.
        app.setFragmentManaager(getFragmentManager());

        spnr_type = findViewById(R.id.a01_spinner_type);
        spnr_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Kept in a static field rather than on this screen, so the later screens see the
                // same choice after this one is gone.
                AppBackend.prevScanType = a_scantype.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btn_scan_tab).setPressed(true);
        openOnClick(R.id.btn_manual, A04Manual.class);
        openOnClick(R.id.btn_list, A05List.class);
        openOnClick(R.id.btn_note, A06Ranking.class);
        openOnClick(R.id.a01_btn_ext, CustomScannerExt.class);
        findViewById(R.id.a01_btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no type has been selected yet in this process, the tap is ignored.
                if (AppBackend.prevScanType == null) return;
                // Calling equals on the literal keeps a null flag from throwing; such a type goes
                // to the scanner.
                if ("Y".equals(AppBackend.prevScanType.stIsWalkin)) {
                    startActivity(new Intent(getApplicationContext(), A02Walkin.class));
                } else {
                    // The orientation is left unlocked so the capture screen turns with the
                    // device; the code read comes back in onActivityResult.
                    new IntentIntegrator(A01Main.this).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();
                }
            }
        });

        loadScanTypes();
    }

    void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itn = new Intent(getApplicationContext(), screen);
                // With CLEAR_TOP, a screen of that class already in the stack is brought forward
                // and the screens above it are closed, instead of a second copy being stacked.
                itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itn);
            }
        });
    }

    /**
     * Fills the spinner with the server's scan types and keeps each type's print template. The
     * type named by the stCode extra, or else the one chosen before, is selected again.
     */
    void loadScanTypes() {
        Map<String, String> prm = new HashMap<>();
        prm.put("cmd", "list-type");
        AppBackend.getInstance(getApplicationContext()).doPost(AppBackend.CONFIRM_SVC, prm, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // A failed request also arrives here, as AppBackend's ERROR reply, so network
                // errors are shown too; the spinner then stays empty.
                if (!AppBackend.jsonStr(response, "status").equals("OK")) {
                    showMessage(AppBackend.jsonStr(response, "message"));
                    return;
                }
                String stCode = getIntent().getStringExtra("stCode");
                // When there is neither an extra nor an earlier choice, no code matches and index
                // 0 is selected.
                if (stCode == null && AppBackend.prevScanType != null) stCode = AppBackend.prevScanType.stCode;
                ArrayList<String> a_type = new ArrayList<>();
                int selected = 0;
                for (JsonElement el : response.getAsJsonArray("data")) {
                    JsonObject obj = el.getAsJsonObject();
                    ScanType st = new Gson().fromJson(obj, ScanType.class);
                    TemplatePrint tpl = new TemplatePrint();
                    // Each template row adds one entry to all five lists, so index i across them
                    // describes row i.
                    for (JsonElement row_el : obj.getAsJsonArray("template")) {
                        JsonObject row = row_el.getAsJsonObject();
                        tpl.alignment.add(AppBackend.jsonStr(row, "alignment"));
                        tpl.type.add(AppBackend.jsonStr(row, "type"));
                        tpl.text.add(AppBackend.jsonStr(row, "text"));
                        tpl.size.add(AppBackend.jsonStr(row, "size"));
                        tpl.nl.add(AppBackend.jsonStr(row, "nl"));
                    }
                    // A later type with the same stCode replaces the earlier template.
                    AppBackend.map_templatePrint.put(st.stCode, tpl);
                    // size() before the add is this type's position: for types A, B, C and stCode
                    // B, selected becomes 1. With duplicate codes the last match wins.
                    if (st.stCode.equals(stCode)) selected = a_scantype.size();
                    a_scantype.add(st);
                    a_type.add(st.stName);
                }
                spnr_type.setAdapter(new ArrayAdapter<>(A01Main.this, android.R.layout.simple_spinner_dropdown_item, a_type));
                // Selecting fires onItemSelected, which stores that type in prevScanType.
                spnr_type.setSelection(selected);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for a result that is not the scanner's, and that result
        // goes to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (result.getContents() != null) {
            // Upper-cased, so a scanned abc123 is looked up as ABC123.
            lookUp(result.getContents().toUpperCase());
        }
    }

    /**
     * Asks the server for the ticket's rider without confirming anything, as A02Rider does, and
     * opens A02Rider with what it reads.
     */
    void lookUp(final String ticket) {
        // Read once, so the callback sends A02Rider the same type that the request used.
        final ScanType type = AppBackend.prevScanType;
        Map<String, String> param = new HashMap<>();
        param.put("stCode", type.stCode);
        param.put("stName", type.stName);
        param.put("info_only", "Y");
        param.put("tagCode", ticket);
        AppBackend.getInstance(getApplicationContext()).doPost(AppBackend.CONFIRM_SVC, param, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (!AppBackend.jsonStr(response, "status").equals("OK")) {
                    showMessage(AppBackend.jsonStr(response, "message"));
                    return;
                }
                Intent itn = new Intent(getApplicationContext(), A02Rider.class);
                // Each pair is the extra's name, then the reply key: the reply's rider_name goes
                // out as name, and checkin_time as event_date. A missing key gives an empty
                // string.
                String[][] extras = {{"tagCode", "tagCode"}, {"stCode", "stCode"}, {"category", "category"},
                        {"jabatan", "jabatan"}, {"name", "rider_name"}, {"ic", "rider_ic"}, {"mobile", "rider_mobile"},
                        {"rider_no", "rider_no"}, {"event_title", "event_title"}, {"event_date", "checkin_time"},
                        {"emergency", "emergencyName"}, {"contact", "emergencyPhone"}};
                for (String[] extra : extras) {
                    itn.putExtra(extra[0], AppBackend.jsonStr(response, extra[1]));
                }
                // The display name is shown, although the request above sent stName.
                itn.putExtra("stName", type.stDisplayName);
                itn.putExtra("participant_id", AppBackend.jsonInt(response, "participant_id"));
                itn.putExtra("tot_reprint", AppBackend.jsonInt(response, "tot_reprint"));
                // Serialised with Gson so A02Rider can rebuild the ScanType from the same field
                // names.
                itn.putExtra("scanType", new Gson().toJson(type));
                itn.putExtra("isManual", true);
                itn.putExtra("is_from_scanner", true);
                // list_code is read only when list_point is present, so a reply with list_point
                // must also carry list_code.
                if (response.has("list_point")) {
                    itn.putStringArrayListExtra("list_point", stringList(response, "list_point"));
                    itn.putStringArrayListExtra("list_code", stringList(response, "list_code"));
                }
                startActivity(itn);
            }
        });
    }

    static ArrayList<String> stringList(JsonObject obj, String name) {
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement el : obj.getAsJsonArray(name)) list.add(el.getAsString());
        return list;
    }

    void showMessage(String message) {
        // The server's message is rendered as HTML, so any markup in it is displayed, not shown as
        // text.
        new AlertDialog.Builder(this).setMessage(Html.fromHtml(message)).setPositiveButton("OK", null).show();
    }
}
