/*
 * Shows a ranking list fetched from the backend and offers tab buttons to the scan and manual
 * screens. Every resume calls loadData with an empty query, which asks /admin/list-ranking.php for
 * the list. Each element of the response's "data" array becomes a Note holding only name and ic,
 * and the new list replaces the adapter's contents.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.adapter.A06Adp;
import my.sor.eventscanner.old.model.Note;
import my.sor.eventscanner.old.service.AppBackend;

public class A06Ranking extends Activity {

    Button btn_list, btn_manual_tab, btn_scan;
    RecyclerView rv;

    A06Adp adp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a06_rank);

        // Only the Manual and Scan tabs are wired up here; btn_list stays unassigned.
        btn_manual_tab = findViewById(R.id.btn_manual);
        btn_scan = findViewById(R.id.btn_scan_tab);
        rv = findViewById(R.id.a06_rv);
        LinearLayoutManager llm = new LinearLayoutManager(rv.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);

        adp = new A06Adp();

        rv.setAdapter(adp);

        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent itn = new Intent(getApplicationContext(), A01Main.class);
                // CLEAR_TOP returns to an existing A01Main instead of stacking a new copy; the
                // Manual tab below does the same for A04Manual.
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

        // An empty qry requests the bare endpoint; unlike A05List.loadRider, nothing is
        // substituted for an empty query.
        loadData("");
    }

    /**
     * Loads the ranking list; qry, when not empty, starts with "?" and is URL-encoded, as in
     * A05List.loadRider.
     */
    void loadData(String qry){
        AppBackend.getInstance(getApplicationContext()).doGet("/admin/list-ranking.php" + qry, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // With no "data" field the current list stays as it is.
                if(response.get("data") != null){
                    ArrayList<Note> a_note = new ArrayList<>();
                    // Each element must be a JSON object, as getAsJsonObject is called on it
                    // without a check.
                    for (JsonElement el : response.get("data").getAsJsonArray()) {
                        JsonObject obj = el.getAsJsonObject();
                        Note n = new Note();
                        // Only name and ic are read from each ranking entry.
                        n.name = AppBackend.jsonStr(obj, "name");
                        n.ic = AppBackend.jsonStr(obj, "ic");
                        a_note.add(n);
                    }
                    adp.setList(a_note);
                }
            }
        });
    }
}
