/*
 * Runs a check-in screen where a code typed into a text field and ended with Enter is posted to
 * the backend for confirmation, and the reply is shown in coloured pop-up dialogs. processQrCode
 * builds the request from the scan type held in AppBackend.prevScanType, shows a progress dialog
 * and, in the response listener, picks a green or maroon dialog depending on the returned status.
 * On success it also fills a rider panel and may start a ticket print. One progress dialog and two
 * alert dialogs are created on first use, kept in fields and reused on later scans. A delayed task
 * hides them again and returns focus to the input field.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.service.AppBackend;

public class CustomScannerExt extends Activity {

    Button btnHome;
    EditText text_as_qrcode;
    LinearLayout ll_as_info;
    TextView text_as_name; TextView text_as_ic;

    public CustomScannerExt(){}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner_ext);

        btnHome=findViewById(R.id.custom_btn_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        text_as_qrcode=findViewById(R.id.text_as_qrcode);

        // The keyboard is hidden on every key event, both down and up. Only Enter on key-down is
        // handled: a non-empty text starts a check, and Enter is consumed even when the field is
        // empty.
        text_as_qrcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                hideKeyboard();
                if ( (keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction()==KeyEvent.ACTION_DOWN ) ) {
                    String val = ((EditText) view).getText().toString();
                    if(!val.equals("")) {
                        processQrCode(val);
                    }
                    return true;
                }else {
                    return false;
                }
            }
        });
        ll_as_info=findViewById(R.id.ll_as_info);
        text_as_name=findViewById(R.id.text_as_name);
        text_as_ic=findViewById(R.id.text_as_ic);
        // The rider panel starts hidden and is shown only by showInfo after a successful check.
        ll_as_info.setVisibility(View.GONE);
    }

    /**
     * Shows the rider panel for 3000 ms. Each call posts its own hide task and none is cancelled,
     * so a task left from an earlier scan still runs on its own schedule.
     */
    private void showInfo(){
        ll_as_info.setVisibility(View.VISIBLE);
        Handler hdl=new Handler();
        hdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                ll_as_info.setVisibility(View.GONE);
            }
        },3000);
    }
    /**
     * Masks all but four characters. Example: "123456789012" gives "XXXXXX-XX-8901" (chars 7 to
     * 10), and "ABCDEF" gives "XX-BCDE". Strings of length 4 or less, including "", come back
     * unchanged.
     */
    String formatIc(String inp){
        Integer l=inp.length();
        String rst=inp;
        if(l>4){
            // For length l the four kept characters are indices l-5 to l-2, so the last character
            // is not part of the result.
            rst=inp.substring(l-5,l-1);
        }
        if(l>4){
            if(l<=6){
                rst=new String(new char[l-4]).replace("\0", "X")+"-"+rst;
            }else{
                rst=new String(new char[l-6]).replace("\0", "X")+"-"+"XX"+"-"+rst;
            }
        }
        return rst;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The field may be null if onCreate did not reach findViewById; focusing it here lets
        // typed input go straight into it when the screen returns.
        if(text_as_qrcode!=null){ text_as_qrcode.requestFocus(); }
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm= (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view=getCurrentFocus();
        // With nothing focused, a new detached View is used so the hide call still gets a view to
        // take a window token from.
        if(view==null) view=new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * One progress dialog is reused across scans. It is hidden, not dismissed, so later calls can
     * show it again; onDestroy dismisses it.
     */
    ProgressDialog pd;
    private void processQrCode(String result){

        if (result == null || result.equals("")) return;

        //check if valid code exist in backend
        String tagCode = result;
        // prevScanType is read through the class, so it must be set before a scan. Its stCode goes
        // into the request, stDisplayName becomes the progress text and stIsPrintTicket decides
        // printing.
        String stCode = AppBackend.prevScanType.stCode;
        String svc=AppBackend.CONFIRM_SVC;
        final Map<String, String> param = new HashMap<>();
        param.put("stCode", stCode);
        param.put("confirm", "Y");
        param.put("tagCode", tagCode);

        // pd is made on the first request and reused after that.
        if(pd==null) pd = new ProgressDialog(CustomScannerExt.this);
        pd.setMessage(AppBackend.prevScanType.stDisplayName);
        pd.setIndeterminate(true);
        pd.show();

        // The previous rider panel is hidden while the new request runs, so old details are not
        // shown next to a new result.
        ll_as_info.setVisibility(View.GONE);

        // Only a response listener is passed here, and all screen updates below happen inside it.
        AppBackend.getInstance(getApplicationContext()).doPost(svc, param, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // Clearing the field first lets the next code be entered without old text in front
                // of it.
                text_as_qrcode.setText("");
                if (pd != null && pd.isShowing()) {
                    pd.hide();
                }
                String status = AppBackend.jsonStr(response, "status");

                if (status.equals("OK")) {
                    String stName = AppBackend.jsonStr(response, "stName");
                    String stDisplayName = AppBackend.jsonStr(response, "stDisplayName");
                    String event_title = AppBackend.jsonStr(response, "event_title");

                    String event_date = AppBackend.jsonStr(response, "checkin_time");
                    String name = AppBackend.jsonStr(response, "rider_name");
                    String rider_no = AppBackend.jsonStr(response, "rider_no");
                    String ticket = AppBackend.jsonStr(response, "tagCode");
                    String ic="";
                    // If reading rider_ic throws, ic stays "" and formatIc returns it unchanged,
                    // so the IC line is left blank.
                    try {
                        ic = AppBackend.jsonStr(response, "rider_ic");
                    }catch (Exception ex){
                    }

                    text_as_name.setText(name);
                    text_as_ic.setText(formatIc(ic));

                    showInfo();

                    // When printing is set, the same progress dialog is shown again with the
                    // print-delay message. The delayed task below hides it after
                    // TIME_DELAY_AFTER_PRINT.
                    if (AppBackend.prevScanType.stIsPrintTicket.equals("Y")) {
                        if(pd==null) pd = new ProgressDialog(CustomScannerExt.this);
                        pd.setIndeterminate(true);
                        pd.setMessage(AppBackend.MSG_DELAY_AFTER_PRINT);
                        pd.show();

                        Z00App.getInstance().btPrinter.doPrintTemplateV2( AppBackend.prevScanType.stCode, name, rider_no, ticket, event_date,response);
                    }
                    String in_msg = stName + "\n" + name + "\nRider Pass No. : " + rider_no + "\nTicket No. : " + ticket;
                    // A non-empty "message" from the server replaces the built text completely.
                    if(!AppBackend.jsonStr(response, "message").equals("")) in_msg=AppBackend.jsonStr(response, "message");
                    Spanned msg = Html.fromHtml("<font color='#ffffff'>" + in_msg + "</font>");
                    if (alertDialogGreen == null) {
                        createGreenDialog();
                    }
                    alertDialogGreen.setMessage(msg);

                    // Dismissing the maroon dialog first means only the dialog for the latest
                    // result is on screen.
                    if(alertDialogMaroon!=null){ alertDialogMaroon.dismiss();  }

                    alertDialogGreen.show();
                    // After TIME_DELAY_AFTER_PRINT the progress and green dialogs are hidden, not
                    // dismissed, so they can be reused. Focus then goes back to the input field
                    // for the next code.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (pd != null && pd.isShowing())
                                pd.hide();
                            if (alertDialogGreen != null && alertDialogGreen.isShowing())
                                alertDialogGreen.hide();
                            text_as_qrcode.requestFocus();

                        }
                    }, AppBackend.TIME_DELAY_AFTER_PRINT);

                } else {
                    // Any status other than "OK" lands here and shows the server's "message" in
                    // the maroon dialog.
                    String in_msg = AppBackend.jsonStr(response, "message");
                    Spanned msg = Html.fromHtml("<font color='#ffffff'>" + in_msg + "</font>");
                    if (alertDialogMaroon == null) {
                        createMaroonDialog();
                    }
                    alertDialogMaroon.setMessage(msg);

                    if(alertDialogGreen!=null){ alertDialogGreen.dismiss(); }

                    alertDialogMaroon.show();

                    // On failure the progress dialog is shown again with the fixed text
                    // "Checked-in" next to the maroon dialog. Both are hidden by the delayed task
                    // below.
                    if(pd==null) pd = new ProgressDialog(CustomScannerExt.this);
                    pd.setIndeterminate(true);
                    pd.setMessage("Checked-in");
                    pd.show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (pd != null && pd.isShowing())
                                pd.hide();
                            if (alertDialogMaroon != null && alertDialogMaroon.isShowing())
                                alertDialogMaroon.hide();
                            text_as_qrcode.requestFocus();

                        }
                    }, AppBackend.TIME_DELAY_AFTER_PRINT);

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialogs are only hidden between scans, so their windows are closed with the screen.
        if (pd != null) pd.dismiss();
        if (alertDialogGreen != null) alertDialogGreen.dismiss();
        if (alertDialogMaroon != null) alertDialogMaroon.dismiss();
        super.onDestroy();
    }

    AlertDialog alertDialogMaroon;
    /**
     * Builds the failure dialog with the maroon theme. It is placed at the top centre, 50 px down,
     * with no dimming behind it, so the input screen stays visible.
     */
    void createMaroonDialog() {
        alertDialogMaroon = new AlertDialog.Builder(this, R.style.MyMaroonDialog).create();
        WindowManager.LayoutParams wmlpm = alertDialogMaroon.getWindow().getAttributes();
        wmlpm.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlpm.y = 50;
        alertDialogMaroon.getWindow().setAttributes(wmlpm);
        alertDialogMaroon.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    AlertDialog alertDialogGreen;
    /**
     * Builds the success dialog the same way as the maroon one, but with the green theme.
     */
    void createGreenDialog() {
        alertDialogGreen = new AlertDialog.Builder(this, R.style.MyGreenDialog).create();
        WindowManager.LayoutParams wmlp = alertDialogGreen.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.y = 50;
        alertDialogGreen.getWindow().setAttributes(wmlp);
        alertDialogGreen.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
