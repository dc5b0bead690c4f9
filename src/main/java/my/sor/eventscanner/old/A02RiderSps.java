/*
 * Shows the riders of one ticket and redeems the ticket for the rider tapped. The riders arrive in
 * the rider extra, as one Rider JSON string each. A successful redeem returns to A01Main with the
 * current stCode, so the same type stays selected. A refused redeem shows the server's message and
 * stays here.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.adapter.A01RiderAdapter;
import my.sor.eventscanner.old.model.Rider;
import my.sor.eventscanner.old.service.AppBackend;

/**
 * Redemption (scan type RDM): lists the ticket's riders, and the rider picked redeems the ticket.
 */
public class A02RiderSps extends Activity implements A01RiderAdapter.RiderListener {
    String tagCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a02_rider_sps);
        tagCode = getIntent().getStringExtra("tagCode");
        ((TextView) findViewById(R.id.a02s_title)).setText(getIntent().getStringExtra("stName") + " : " + tagCode);

        ArrayList<Rider> a_rider = new ArrayList<>();
        // Each string is a Rider in Gson's JSON form, and the extra has to be present.
        for (String json : getIntent().getStringArrayListExtra("rider")) {
            a_rider.add(new Gson().fromJson(json, Rider.class));
        }
        A01RiderAdapter adp = new A01RiderAdapter();
        adp.setData(a_rider);
        // The adapter calls onClickRider back on this screen.
        adp.setmListener(this);
        RecyclerView rv = findViewById(R.id.a02s_rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adp);
    }

    @Override
    public void onClickRider(Rider rider) {
        Map<String, String> param = new HashMap<>();
        // Needs the type chosen on A01Main. The request confirms with Y and names the rider by id,
        // along with the ticket.
        param.put("stCode", AppBackend.prevScanType.stCode);
        param.put("confirm", "Y");
        param.put("tagCode", tagCode);
        param.put("rider_id", String.valueOf(rider.id));
        AppBackend.getInstance(getApplicationContext()).doPost(AppBackend.CONFIRM_SVC, param, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // Any other status, including AppBackend's ERROR for a failed request, shows the
                // message and leaves the list open for another tap.
                if (AppBackend.jsonStr(response, "status").equals("OK")) {
                    Intent itn = new Intent(getApplicationContext(), A01Main.class);
                    // CLEAR_TOP closes this screen and any others above A01Main, so Back does not
                    // return to the redeemed ticket.
                    itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    itn.putExtra("stCode", AppBackend.prevScanType.stCode);
                    startActivity(itn);
                } else {
                    new AlertDialog.Builder(A02RiderSps.this)
                            .setMessage(Html.fromHtml(AppBackend.jsonStr(response, "message")))
                            .setPositiveButton("OK", null).show();
                }
            }
        });
    }
}
