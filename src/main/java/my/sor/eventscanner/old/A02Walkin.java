/*
 * Shows the walk-in screen for the previous scan type. On each resume it asks the confirm service
 * for quota text and shows the returned HTML. Print asks the same service to confirm and, on OK,
 * sends the returned rider fields to the shared Bluetooth printer. If the printer is not
 * connected, it tries once more after 500 ms. Cancel raises cancelWaitingPrint and returns to the
 * main screen, which also stops refusal dialogs and delayed prints that are still pending. Both
 * requests share one progress dialog and one alert dialog, and read the scan code from
 * AppBackend.prevScanType.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;

import java.util.HashMap;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.model.ScanType;
import my.sor.eventscanner.old.service.AppBackend;

public class A02Walkin extends Activity {
    Button btnPrint, btnCancel;
    /**
     * Set true once an OK confirm reply has started a print; doBackToScan resets it.
     */
    boolean isPrinting;

    ScanType selected_type;
    /**
     * One dialog created once and reused for every refusal message; each reply replaces its
     * message, neutral button and show listener before showing it.
     */
    AlertDialog walkinDialog;

    /**
     * Created lazily by the first request, then only hidden between uses so the same window can be
     * shown again.
     */
    ProgressDialog pdb;
    TextView t_info;
    TextView t_title;

    /**
     * Set by Cancel. doPrintWithCheck reads it so that a quota reply arriving after the user
     * cancelled goes back to scan instead of printing, and a refusal then shows no dialog.
     */
    boolean cancelWaitingPrint;
    /**
     * Holds the handler of the latest reconnect wait; each wait creates a new one.
     */
    Handler printerTimerHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a02_walkin);

        btnPrint = findViewById(R.id.a02w_print);
        btnCancel = findViewById(R.id.a02w_cancel);
        isPrinting = false;

        selected_type = new ScanType();
        selected_type.stCode = "WLK";
        selected_type.stDisplayName = "Walk-In";
        selected_type.stName = "Walk-In";

        walkinDialog = new AlertDialog.Builder(this).create();

        t_info = findViewById(R.id.a02w_msg_info);
        t_title = findViewById(R.id.a02_txt_rider_title);
        // onResume, which runs after onCreate, sets the title from prevScanType again for every
        // code.
        if (AppBackend.prevScanType.stCode.equals("VIP")) {
            t_title.setText(AppBackend.prevScanType.stDisplayName);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is raised before leaving so that a confirm reply or delayed print still
                // in flight sees it.
                cancelWaitingPrint = true;
                doBackToScan();
            }
        });
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doWalkin();
            }
        });

        cancelWaitingPrint = false;
    }

    /**
     * Posts the current scan type's code to the confirm service. On "OK" it prints the returned
     * rider details; otherwise it shows the server message in a dialog, unless the screen was
     * left. It reuses pdb when one exists.
     */
    void doWalkin() {
        if (pdb == null) {
            pdb = new ProgressDialog(this);
        }
        pdb.setIndeterminate(true);
        pdb.setMessage("Checking Walkin Quota");
        // A VIP code changes only the wording; the request sent is the same.
        if (AppBackend.prevScanType.stCode.equals("VIP")) {
            pdb.setMessage("Checking Medini Riders Quota");
        }
        pdb.show();

        HashMap<String, String> prm = new HashMap<>();
        // Only stCode is sent; with no cmd entry this is the confirm request, while doWalkinInfo
        // adds cmd=walkin-info to the same service.
        prm.put("stCode", AppBackend.prevScanType.stCode);
        AppBackend.getInstance(getApplicationContext()).doPost(AppBackend.CONFIRM_SVC, prm, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // Hidden, not dismissed, so the next request can show the same dialog again.
                if (pdb != null) {
                    if (pdb.isShowing()) {
                        pdb.hide();
                    }
                }

                // Only the exact text OK counts as success; any other status value goes to the
                // refusal branch.
                if (AppBackend.jsonStr(response, "status").equals("OK")) {
                    // The print is started before isPrinting and the message are set; if Cancel
                    // was pressed meanwhile, doPrintWithCheck navigates back instead.
                    doPrintWithCheck(AppBackend.prevScanType.stCode,
                            AppBackend.jsonStr(response, "rider_name"),
                            AppBackend.jsonStr(response, "rider_no"),
                            AppBackend.jsonStr(response, "tagCode"),
                            AppBackend.jsonStr(response, "checkin_time"));

                    isPrinting = true;
                    t_info.setText(Html.fromHtml(AppBackend.jsonStr(response, "message")));
                } else if (!cancelWaitingPrint && !isFinishing()) {
                    String s_msg = AppBackend.jsonStr(response, "message");

                    walkinDialog.setMessage(s_msg);
                    walkinDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            walkinDialog.dismiss();
                        }
                    });
                    // Colours are applied in onShow because getButton only returns the button once
                    // the dialog has been created and shown.
                    walkinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            walkinDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                                    .setBackgroundColor(
                                            ContextCompat.getColor(
                                                    getApplicationContext(),
                                                    R.color.button_bg_maroon));
                            walkinDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                                    .setTextColor(ContextCompat.getColor(
                                            getApplicationContext(),
                                            R.color.button_white)
                                    );
                        }
                    });
                    walkinDialog.show();

                }
            }
        });
    }

    /**
     * Prints at once when the printer reports a Bluetooth connection; otherwise it shows a
     * reconnect message and schedules one print 500 ms later, unless Cancel is pressed in between.
     */
    void doPrintWithCheck(final String iStCode, final String i_name, final String i_rider_no, final String i_ticket, final String i_checkin_time) {
        if (cancelWaitingPrint) {
            doBackToScan();
        } else {
            if (Z00App.getInstance().btPrinter.isPrinterBluetoothConnected) {
                // The progress dialog is hidden so no overlay stays up while printing.
                if (pdb != null) {
                    if (pdb.isShowing()) {
                        pdb.hide();
                    }
                }
                Z00App.getInstance().btPrinter.doPrintTemplate(iStCode, i_name, i_rider_no, i_ticket, i_checkin_time);

            } else {
                // pdb is normally set here, since doWalkin creates it before calling this; if it
                // were null, the wait would show no message.
                if (pdb != null) {
                    pdb.setMessage("Re Connecting to Printer ...");
                    if (!pdb.isShowing()) {
                        pdb.show();
                    }
                }
                // Main-thread Handler. The delayed run reads cancelWaitingPrint again and prints
                // with the values captured here; doPrintTemplate itself checks the connection.
                printerTimerHandler = new Handler();
                printerTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelWaitingPrint)
                            Z00App.getInstance().btPrinter.doPrintTemplate(iStCode, i_name, i_rider_no, i_ticket, i_checkin_time);
                    }
                }, 500L);
            }
        }
    }

    /**
     * Sends the same request as doWalkin with cmd=walkin-info added. On OK it only shows the
     * returned HTML message and never prints; a refusal gets the same dialog handling.
     */
    void doWalkinInfo() {
        if (pdb == null) {
            pdb = new ProgressDialog(this);
        }
        pdb.setIndeterminate(true);
        pdb.setMessage("Checking Walkin Info");
        if (AppBackend.prevScanType.stCode.equals("VIP")) {
            pdb.setMessage("Checking Medini Riders Info");
        }
        pdb.show();

        HashMap<String, String> prm = new HashMap<>();
        prm.put("cmd", "walkin-info");
        prm.put("stCode", AppBackend.prevScanType.stCode);
        AppBackend.getInstance(getApplicationContext()).doPost(AppBackend.CONFIRM_SVC, prm, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (pdb != null) {
                    if (pdb.isShowing()) {
                        pdb.hide();
                    }
                }

                if (AppBackend.jsonStr(response, "status").equals("OK")) {
                    // The message is rendered as HTML, so markup from the server shows as
                    // formatted text.
                    t_info.setText(Html.fromHtml(AppBackend.jsonStr(response, "message")));
                } else if (!cancelWaitingPrint && !isFinishing()) {
                    String s_msg = AppBackend.jsonStr(response, "message");

                    walkinDialog.setMessage(s_msg);
                    walkinDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            walkinDialog.dismiss();
                        }
                    });
                    walkinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            walkinDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                                    .setBackgroundColor(
                                            ContextCompat.getColor(
                                                    getApplicationContext(),
                                                    R.color.button_bg_maroon));
                            walkinDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                                    .setTextColor(ContextCompat.getColor(
                                            getApplicationContext(),
                                            R.color.button_white)
                                    );
                        }
                    });
                    walkinDialog.show();

                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // pdb is only hidden between requests, so its window is closed with the screen.
        if (pdb != null) pdb.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen refreshes the quota text.
        doWalkinInfo();
        // The title is set at once from prevScanType, before the info reply arrives.
        t_title.setText(AppBackend.prevScanType.stDisplayName);
    }

    /**
     * Returns to A01Main with the current scan code in the stCode extra; the delayed branch would
     * first show MSG_DELAY_AFTER_PRINT for TIME_DELAY_AFTER_PRINT.
     */
    void doBackToScan() {
        isPrinting = false;
        if (isPrinting) {
            if (pdb == null) {
                pdb = new ProgressDialog(this);
            }
            pdb.setMessage(AppBackend.MSG_DELAY_AFTER_PRINT);
            pdb.setIndeterminate(true);
            pdb.show();

            Handler timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pdb != null) {
                        if (pdb.isShowing()) {
                            pdb.hide();
                        }
                    }
                    Intent itn = new Intent(getApplicationContext(), A01Main.class);
                    // CLEAR_TOP closes the activities above an A01Main already in the task,
                    // including this screen, instead of stacking another copy on top.
                    itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    itn.putExtra("stCode", AppBackend.prevScanType.stCode);
                    startActivity(itn);
                }
            }, AppBackend.TIME_DELAY_AFTER_PRINT);
        } else {
            Intent itn = new Intent(getApplicationContext(), A01Main.class);
            itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            itn.putExtra("stCode", AppBackend.prevScanType.stCode);
            startActivity(itn);
        }
    }
}
