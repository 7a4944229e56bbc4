/*
 * Holds app-wide state: a static reference to the running Application, set in onCreate, and one
 * Volley queue created on the first addToRequestQueue call and reused after that. The login token
 * lives in the private "session" preferences under "jwt", and saveJwt writes it in the background
 * with apply.
 */
package com.quavitra.multichannel;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: one Volley queue for every request, and the saved login token.
 */
public class ApplicationController extends Application {

    private static ApplicationController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized ApplicationController getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            // Built from the application context, so the queue is not tied to the activity that
            // queued the first request.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    private SharedPreferences preferences() {
        return getSharedPreferences("session", MODE_PRIVATE);
    }

    /**
     * The saved token, "" when none is saved.
     */
    public String jwt() {
        return preferences().getString("jwt", "");
    }

    public void saveJwt(String jwt) {
        preferences().edit().putString("jwt", jwt).apply();
    }
}
