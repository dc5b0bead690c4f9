/*
 * Shows a confirmation screen whose OK button opens A01Main. It also inflates an options menu in
 * which the settings item is handled with no action.
 */
package my.sor.eventscanner.old;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import my.sor.eventscanner.R;

public class A03GoodiesConf extends Activity {
    Z00App app;
    Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a03_goodies_conf);
        btn_ok = findViewById(R.id.btn_goodies_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No flags or stCode extra are added, unlike A02Walkin, and this screen is not
                // finished.
                Intent itn = new Intent(getApplicationContext(), A01Main.class);
                startActivity(itn);
            }
        });

        // The cast assumes the application object is a Z00App; otherwise it throws
        // ClassCastException.
        app = (Z00App) getApplication();
        RelativeLayout layout = findViewById(R.id.a03_activity_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.a03_goodies_conf, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks the settings item as handled; any other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
