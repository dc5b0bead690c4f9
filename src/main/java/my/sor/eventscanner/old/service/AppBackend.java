/*
 * Sends requests on one Volley queue and always answers the listener with a JsonObject. The answer
 * is either the parsed reply or an ERROR reply built here, for a failed request or for a body that
 * is not a JSON object. Callers therefore only check status and message. The static fields carry
 * state between screens: the chosen scan type and the print templates that A01Main loads.
 */
package my.sor.eventscanner.old.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.sor.eventscanner.old.model.ScanType;
import my.sor.eventscanner.old.model.TemplatePrint;
import my.sor.eventscanner.v2.ApiConfirmKt;

/**
 * The event server as the old screens see it: form POSTs and GETs on one Volley queue, each reply
 * handed on as a JsonObject. The server's address is the setting that ApiConfirm reads too.
 */
public class AppBackend {
    /**
     * The path added to the base address for every old screen's request.
     */
    public static final String CONFIRM_SVC = "/confirm.php";
    public static final int TIME_DELAY_AFTER_PRINT = 3000;
    public static final String MSG_DELAY_AFTER_PRINT = "Printing ...";
    /** Printing needs the printer; true lets the print code run without one. */
    public static final boolean TEST_WITHOUT_PRINTER = false;

    /** The scan type chosen on A01Main; the other screens read it. */
    public static ScanType prevScanType;
    /** Each scan type's print template, by stCode, from the list-type reply. */
    public static HashMap<String, TemplatePrint> map_templatePrint = new HashMap<>();
    public static ArrayList<Bitmap> bmp_templatePrint = new ArrayList<>();
    public static ArrayList<String> bmp_templateName = new ArrayList<>();

    private static AppBackend instance;
    private final RequestQueue queue;

    private AppBackend(Context ctx) {
        // The application context keeps the queue from holding on to a screen that has closed.
        queue = Volley.newRequestQueue(ctx.getApplicationContext());
    }

    /**
     * synchronized so that two first calls cannot build two queues.
     */
    public static synchronized AppBackend getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppBackend(ctx);
        }
        return instance;
    }

    public void doPost(String svc, Map<String, String> param, Response.Listener<JsonObject> listener) {
        send(Request.Method.POST, svc, param, listener);
    }

    public void doGet(String svc, Response.Listener<JsonObject> listener) {
        send(Request.Method.GET, svc, null, listener);
    }

    /**
     * A failed request, or a reply that is no JSON object, reaches the listener as a reply with
     * status "ERROR" and a message that says why.
     */
    private void send(int method, String svc, final Map<String, String> param, final Response.Listener<JsonObject> listener) {
        String url = ApiConfirmKt.getBASE_URL().replaceAll("/+$", "") + svc;
        StringRequest req = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                JsonObject reply;
                try {
                    // A JSON array or a plain-text page also throws here, so any body that is not
                    // an object becomes an ERROR reply that quotes it.
                    reply = JsonParser.parseString(body).getAsJsonObject();
                } catch (Exception e) {
                    reply = error("Bad reply from server: " + body);
                }
                listener.onResponse(reply);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // An HTTP error status is reported as, for example, HTTP 500. With no response at
                // all, such as a timeout or a refused connection, the cause or the error itself is
                // shown.
                String why = e.networkResponse != null ? "HTTP " + e.networkResponse.statusCode : String.valueOf(e.getCause() != null ? e.getCause() : e);
                listener.onResponse(error("Server not reached: " + why));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // For doGet this map is null, and Volley then sends no form body.
                return param;
            }
        };
        queue.add(req);
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ERROR");
        reply.addProperty("message", message);
        return reply;
    }

    /** The field as text, or "" when it is missing or null. */
    public static String jsonStr(JsonObject obj, String name) {
        JsonElement el = obj.get(name);
        // getAsString also turns a number into text, so 12 gives "12".
        return el == null || el.isJsonNull() ? "" : el.getAsString();
    }

    /** The field as a number, or 0 when it is missing or null. */
    public static int jsonInt(JsonObject obj, String name) {
        JsonElement el = obj.get(name);
        // A numeric string also works here, so "7" gives 7.
        return el == null || el.isJsonNull() ? 0 : el.getAsInt();
    }
}
