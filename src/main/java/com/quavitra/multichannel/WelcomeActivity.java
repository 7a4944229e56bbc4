/*
 * Drives a combined sign-in and sign-up screen. onCreate wires the field actions and the terms
 * checkbox that gates the register button. For channel 7 it builds gender-dependent orientation
 * and age pickers at runtime with fixed view ids; other channels get one default age spinner.
 * Login posts credentials as JSON, stores the returned token through ApplicationController and
 * turns it into a redirect URL. Register encodes the form as query parameters of a GET whose JSON
 * reply holds either error messages or a location carrying the token. Both paths end in next,
 * which opens MainActivity with that URL as data, and a token already stored skips the form
 * entirely.
 */
package com.quavitra.multichannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Keys 1 and 2 select the female and male orientation maps, each mapping a radio-button id to
     * its label. It is filled only for channel 7, and orientationLine, which reads it, is only
     * reached from the channel 7 branch.
     */
    HashMap<Integer, HashMap<Integer, String>> genderOrientationMap;
    /**
     * Parsed from the channel_id string resource in onCreate; every choice between the default
     * layout and the runtime-built gender pickers tests it against 7.
     */
    int channelId = 0;
    /**
     * The first five values serve as view ids for runtime-created groups and spinners, so register
     * can later find them with findViewById. radioOrientation is the orientation given to every
     * orientation group built afterwards.
     */
    int maleOrientation = 45, femaleOrientation = 47, maleAgeId = 48, femaleAgeId = 49, defaultAgeId = 50, radioOrientation = RadioGroup.HORIZONTAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_welcome);
        final WelcomeActivity context = this;

        // Must be read before the branches below; a non-numeric resource value makes parseInt
        // throw here.
        channelId = Integer.parseInt(getResources().getString(R.string.channel_id));
        final Button register = findViewById(R.id.register);
        final RadioGroup genders = findViewById(R.id.gender);
        final TextView checkDisclaimer = findViewById(R.id.check_disclaimer);

        // The button is dimmed to 70% while disabled; in this class only the checkbox listener
        // below enables it.
        register.setAlpha(register.isEnabled() ? 1.0f : 0.7f);

        EditText usernameField = findViewById(R.id.username);
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the username field only closes the keyboard; it does not submit
                // anything.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard(context);
                    return true;
                }
                return false;
            }
        });

        final EditText passwordField = findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Done on the password field submits the login form; the field is passed only
                    // to satisfy login(View), which ignores its argument.
                    login(passwordField);
                    return true;
                }
                return false;
            }
        });

        TextView optin = findViewById(R.id.optin);
        // The optin text resource is a format string whose placeholder receives the app name.
        optin.setText(String.format(optin.getText().toString(), getResources().getString(R.string.app_name)));

        // The link targets a custom-scheme URI built from the package name; LinkMovementMethod
        // below is what makes a tap on it open that URI.
        checkDisclaimer.setText(Html.fromHtml("Je suis majeur(e) et j'accepte <a href='com.quavitra://"+getApplicationContext().getPackageName()+"/textview.activity'>les CGU</a>."));
        checkDisclaimer.setClickable(true);
        checkDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Screens narrower than 500 pixels stack the gender radios vertically. Storing the choice
        // in radioOrientation also makes the groups later created by orientationLine vertical, so
        // this must run before any gender is picked.
        if (width < 500) {
            radioOrientation = RadioGroup.VERTICAL;
            genders.setOrientation(radioOrientation);
        }

        ((CheckBox) findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox is the gate for registration: unchecking disables the button and
                // dims it to 70% again.
                register.setEnabled(isChecked);
                register.setAlpha(isChecked ? 1.0f : 0.7f);
            }
        });

        // Outside channel 7 the couple option is hidden and a single age spinner with id
        // defaultAgeId is appended to the gender group. Channel 7 instead builds the label maps
        // here and creates its pickers only once a gender is picked.
        if (channelId != 7) {
            findViewById(R.id.couple).setVisibility(View.GONE);
            genders.addView(ageDropdown(defaultAgeId));
        } else {
            // Female and male maps share labels but use distinct ids, 988 to 990 and 991 to 993.
            // The checked id itself becomes the value register sends.
            HashMap<Integer, String> femaleOrientations = new HashMap<Integer, String>();
            femaleOrientations.put(988, getResources().getString(R.string.hetero));
            femaleOrientations.put(989, getResources().getString(R.string.bi));
            femaleOrientations.put(990, getResources().getString(R.string.homo));

            HashMap<Integer, String> maleOrientations = new HashMap<Integer, String>();
            maleOrientations.put(991, getResources().getString(R.string.hetero));
            maleOrientations.put(992, getResources().getString(R.string.bi));
            maleOrientations.put(993, getResources().getString(R.string.homo));

            genderOrientationMap = new HashMap<Integer, HashMap<Integer, String>>();
            genderOrientationMap.put(1, femaleOrientations);
            genderOrientationMap.put(2, maleOrientations);
        }

        genders.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (channelId == 7) {
                    // Rebuild the orientation and age pickers for the selected gender
                    LinearLayout line = findViewById(R.id.gender_layout);
                    // Clearing first means switching gender replaces the previous pickers instead
                    // of stacking new ones. Views with the fixed ids leave with them, so register
                    // finds only the pickers for the current choice.
                    line.removeAllViews();
                    switch (checkedId) {
                        case R.id.man:
                        case R.id.woman:
                            // Man and woman share one path. Picking man, for example, builds a
                            // group with id maleOrientation from the male map, plus a spinner with
                            // id maleAgeId placed inside that group.
                            RadioGroup orientationRadio = orientationLine(checkedId == R.id.man ? maleOrientation : femaleOrientation);
                            Spinner dropdown = ageDropdown(checkedId == R.id.man ? maleAgeId : femaleAgeId);

                            orientationRadio.addView(dropdown);

                            line.addView(orientationRadio);

                            break;
                        // A couple gets two labelled rows, female first, each with its own
                        // orientation group and age spinner, so both maleAgeId and femaleAgeId
                        // exist afterwards.
                        case R.id.couple:
                            TextView femme = new TextView(context);
                            femme.setText("Femme");
                            line.addView(femme);

                            RadioGroup femaleRadio = orientationLine(femaleOrientation);
                            Spinner femaleDropdown = ageDropdown(femaleAgeId);

                            femaleRadio.addView(femaleDropdown);

                            line.addView(femaleRadio);

                            TextView homme = new TextView(context);
                            homme.setText("Homme");
                            line.addView(homme);

                            RadioGroup maleRadio = orientationLine(maleOrientation);
                            Spinner maleDropdown = ageDropdown(maleAgeId);

                            maleRadio.addView(maleDropdown);

                            line.addView(maleRadio);
                            break;
                    }
                }
            }
        });

        // A token saved by an earlier login or registration bypasses the form; a length above 1
        // counts as a stored value.
        String jwt = ApplicationController.getInstance().jwt();
        if(jwt.length() > 1){
            login(jwt);
        }
    }

    /**
     * Builds an age spinner from the ages array resource and gives it the caller's id. register
     * converts the selected position to an age by adding 18, so position 0 means 18.
     */
    private Spinner ageDropdown(int spinnerId) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.ages, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // The id is what lets register fetch this spinner after it has been added to the layout.
        spinner.setId(spinnerId);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 with wrap width lets the spinner share the row's spare space with its siblings.
        params.weight = 1;

        spinner.setLayoutParams(params);

        return spinner;
    }

    /**
     * Returns a radio group whose id is the given value and whose buttons come from one
     * orientation map. Any value other than femaleOrientation selects the male map (key 2), and
     * each button's id is the orientation id that register later sends.
     */
    private RadioGroup orientationLine(int subGender) {
        RadioButton radio;
        RadioGroup orientationRadio = new RadioGroup(this);
        orientationRadio.setId(subGender);
        orientationRadio.setOrientation(radioOrientation);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        HashMap<Integer, String> orientations = genderOrientationMap.get(subGender == femaleOrientation ? 1 : 2);
        // HashMap iteration order is unspecified, so the on-screen button order need not follow
        // the id order.
        for (Integer id : orientations.keySet()) {
            radio = new RadioButton(this);
            radio.setId(id);
            // One params object is shared by all buttons, and weight 1 makes them split the row
            // width evenly.
            radio.setLayoutParams(params);
            radio.setText(orientations.get(id));
            orientationRadio.addView(radio);
        }

        return orientationRadio;
    }

    // Hide the keyboard when a touch lands outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Acts only on releases and moves while an EditText has focus, and skips WebView-owned
        // editors by class name.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the touch into the focused view's parent coordinates. Raw position minus
            // the view's screen origin gives an offset inside the view, and adding left or top
            // moves it into the frame of getLeft and getRight. For example, rawX 300, screen x 100
            // and left 20 give x 220, which lies outside a view whose right edge is 200.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                hideKeyboard(this);
        }
        // The event is always forwarded, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(ev);
    }

    public static void hideKeyboard(Activity activity) {
        // The null checks make this a no-op when there is no window to take a token from.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Hands the redirect URL to MainActivity as intent data; this activity does not finish itself.
     */
    private void next(Uri location){
        Intent myIntent = new Intent(WelcomeActivity.this, MainActivity.class);
        myIntent.setData(location);
        startActivity(myIntent);
    }

    /**
     * Creates and shows a non-cancelable spinner; callers keep the returned dialog and dismiss it
     * on every outcome.
     */
    private ProgressDialog showProgress() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Reads username2 and password, hides the keyboard, then posts both as JSON along with the
     * channel id. A reply with success true carries a jwt that is saved and then opened through
     * login(String). A reply with success false is only logged, while an AuthFailureError shows
     * the invalid-credentials dialog.
     */
    public void login(View v){
        EditText password = findViewById(R.id.password);
        EditText username = findViewById(R.id.username2);

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);

        final ProgressDialog progressDialog = showProgress();

        try {
            JSONObject postParam = new JSONObject();
            postParam.put("password", password.getText().toString());
            postParam.put("login", username.getText().toString());
            // The channel is sent as the raw resource string, not as the parsed channelId.
            postParam.put("channel", getResources().getString(R.string.channel_id));

            String url = "https://m.dating.example" + "/ws/public/auth";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (
                    Request.Method.POST,
                    url,
                    postParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                progressDialog.dismiss();
                                boolean success = response.getBoolean("success");
                                // Saving before redirecting means the next onCreate finds the
                                // token and skips the form.
                                if(success){
                                    String jwt = response.getString("jwt");
                                    ApplicationController.getInstance().saveJwt(jwt);
                                    login(jwt);
                                }else{
                                    Log.e("Got response:", response.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            // Volley reports 401 and 403 responses as AuthFailureError; every
                            // other failure is only logged.
                            if( error instanceof AuthFailureError ){
                                invalidCredentials();
                            }
                            Log.e("MY BAD :", error.toString());
                        }
                    }
            ){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("User-Agent", getApplicationContext().getPackageName()+"/1.0");
                    return params;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
            Log.e("error", e.getMessage());
        }
    }

    /**
     * Wraps the token in a redirect URL on the mb_host resource host, with the token as the jwt
     * query parameter, URL-encoded by Uri.Builder.
     */
    private void login(String jwt){
        Uri.Builder builder = Uri.parse("https://" + getResources().getString(R.string.mb_host) + "/f/logingateway/redirect/").buildUpon();
        builder.appendQueryParameter("jwt", jwt);
        next(builder.build());
    }

    private void invalidCredentials(){
        new AlertDialog.Builder(this)
                .setTitle("Attention")
                .setMessage("Identifiants incorrects")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Collects the form into a GET URL. Gender maps to gender-select 2 for man, 1 for woman, 3 for
     * couple and 0 when none is checked. The birth date sent is derived from an age spinner chosen
     * per gender.
     */
    public void register(View v) {

        EditText email = findViewById(R.id.email);
        EditText username = findViewById(R.id.username);
        RadioGroup rg = findViewById(R.id.gender);

        Uri.Builder builder = Uri.parse("https://f.register.example/tool-register-form/register").buildUpon();

        // These lookups return null unless channel 7 created the groups; they are dereferenced
        // only inside channel 7 branches.
        RadioGroup maleOrientationRadio = findViewById(maleOrientation);
        RadioGroup femaleOrientationRadio = findViewById(femaleOrientation);


        // The default spinner exists only outside channel 7. In channel 7 it is null unless a
        // gender branch below replaces it, so with no gender checked no bornDate is sent.
        Spinner age = findViewById(defaultAgeId);
        int subGender;
        switch (rg.getCheckedRadioButtonId()) {
            case R.id.man:
                subGender = 2;
                if (channelId == 7) {
                    age = findViewById(maleAgeId);
                    // c-113-main carries the checked orientation radio id, or -1 when none is
                    // checked.
                    builder.appendQueryParameter("c-113-main", "" + maleOrientationRadio.getCheckedRadioButtonId());
                }
                break;
            case R.id.woman:
                subGender = 1;
                if (channelId == 7) {
                    age = findViewById(femaleAgeId);
                    builder.appendQueryParameter("c-113-main", "" + femaleOrientationRadio.getCheckedRadioButtonId());
                }
                break;
            case R.id.couple:
                subGender = 3;
                // For a couple, the male picker supplies the main orientation and age, and the
                // female picker supplies the relationship values.
                if (channelId == 7) {
                    age = findViewById(maleAgeId);
                    builder.appendQueryParameter("c-113-main", "" + maleOrientationRadio.getCheckedRadioButtonId());
                    builder.appendQueryParameter("c-113-relationship", "" + femaleOrientationRadio.getCheckedRadioButtonId());
                }
                // The couple option is visible only in channel 7, where the femaleAgeId spinner
                // exists. Position 4, for example, gives age 22 and a date 22 years before today.
                builder.appendQueryParameter("params[bornDateRelationship]", getDob(((Spinner) findViewById(femaleAgeId)).getSelectedItemPosition() + 18));
                break;
            default:
                subGender = 0;
        }
        // The millisecond timestamp differs between calls, so each register URL is distinct.
        builder
                .appendQueryParameter("siteid", getResources().getString(R.string.site_id))
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .appendQueryParameter("_", System.currentTimeMillis() + "")
                .appendQueryParameter("params[displayName]", username.getText().toString())
                .appendQueryParameter("params[email]", email.getText().toString())
                .appendQueryParameter("params[channel_id]", channelId + "")
                .appendQueryParameter("params[cgu]", "1")
                .appendQueryParameter("params[gender-select]", subGender + "");

        if(age != null)
            builder.appendQueryParameter("params[bornDate]", getDob(age.getSelectedItemPosition() + 18));

        // Uri.Builder has already URL-encoded every query value before the string is produced.
        registerRequest(builder.build().toString());


    }

    /**
     * Sends the built URL as a GET with no body. A reply containing errors shows all its messages
     * in one dialog, one per line. Otherwise its location holds the redirect, whose jwt parameter
     * is saved before next opens it.
     */
    private void registerRequest(String uri) {
        Log.e("REGISTER", uri);
        final ProgressDialog progressDialog = showProgress();
        final WelcomeActivity context = this;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (
                Request.Method.GET,
                uri,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            progressDialog.dismiss();
                            if (response.has("errors")) {
                                JSONObject errors = response.getJSONObject("errors");
                               String messages = "";
                                for (Iterator<String> iter = errors.keys(); iter.hasNext();) {
                                    // Only the values are shown; the field names under errors are
                                    // dropped.
                                    messages += errors.getString(iter.next()) + "\n";
                                }
                                new AlertDialog.Builder(context)
                                        .setTitle("Attention")
                                        .setMessage(messages)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            } else {
                                Uri location = Uri.parse(response.getString("location"));
                                String jwt = location.getQueryParameter("jwt");
                                // A location without a jwt parameter makes this line throw, and
                                // the catch below logs it without navigating.
                                Log.e("REGISTER_RESULT", "jwt length " + jwt.length());
                                ApplicationController.getInstance().saveJwt(jwt);
                                context.next(location);
                            }
                        } catch (Exception e) {
                            Log.e("REGISTER_RESULT", e.toString());
                            progressDialog.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("REGISTER", error.toString());
                        // networkResponse is present only when the server answered, so the status
                        // and body are logged only then.
                        if (error.networkResponse != null) {
                            Log.e("REGISTER", error.networkResponse.statusCode+" code");
                            try {
                                Log.e("REGISTER", new String(error.networkResponse.data,"UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Unlike the login and terms requests, this User-Agent has no "/1.0" suffix.
                params.put("User-Agent", getApplicationContext().getPackageName());
                return params;
            }
        };

        ApplicationController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Returns today's date moved back by the given number of whole years, as yyyy-MM-dd; age 18,
     * for example, gives the date 18 years ago. On any exception it returns an empty string.
     */
    private String getDob(int age) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date currDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(currDate);
            // Calendar clamps the day, so when today is 29 February a non-leap target year yields
            // 28 February.
            c.add(Calendar.YEAR, -age);

            return formatter.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


}
