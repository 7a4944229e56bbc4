/*
 * Fetches a terms page over HTTP and shows it as styled text in a single TextView. onCreate shows
 * a non-cancelable spinner, then queues a GET through the shared ApplicationController queue. The
 * response and error callbacks both close the spinner. On success the body has its style blocks
 * removed and is rendered through Html.fromHtml.
 */
package com.quavitra.multichannel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class TextViewActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_view);

        final TextView textView = findViewById(R.id.tcView);

        // The data Uri of the launching intent is only logged; its host has no effect on which
        // page is loaded.
        Uri info = getIntent().getData();
        Log.i("LOG", "HOST: " + info.getHost());

        final ProgressDialog progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // Not cancelable, so the user stays behind the spinner until one of the callbacks
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        String url = "https://m.dating.example"+"/ws/cgu/index";

        StringRequest myReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // Dismissing first means the spinner closes even if the regex or the
                            // HTML parsing below throws.
                            progressDialog.dismiss();
                            // Strip embedded style blocks before rendering the terms as HTML
                            String result = response.replaceAll("<style((.|\\n|\\r)*?)<\\/style>", "");
                            textView.setText(Html.fromHtml(result));

                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("MY BAD :", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                // Replaces Volley's default headers with only a User-Agent made of the package
                // name plus "/1.0".
                params.put("User-Agent", getApplicationContext().getPackageName()+"/1.0");
                return params;
            }
        };
        // The request runs asynchronously, so onCreate returns while the spinner is still showing.
        ApplicationController.getInstance().addToRequestQueue(myReq);

    }
}
